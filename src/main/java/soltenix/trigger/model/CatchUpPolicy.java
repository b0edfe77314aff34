/*
 * Decides whether a trigger's newest fire, once finished and skipped for a catchable cause, may be
 * replayed as one catch-up fire. decide() runs an ordered series of checks and returns a Decision
 * that holds either a CatchUp or the first Declined reason hit. candidate() applies the 12-hour
 * window and 2-minute margin and returns only the CatchUp or null. A due CatchUp carries the
 * source fireId, its slot and any inherited wait deadline, and note() builds the new fire's note
 * from them.
 */
package soltenix.trigger.model;

import java.time.Duration;
import java.time.Instant;

/**
 * The catch-up rule: a trigger whose missed policy is catch-up-once may recover its newest missed
 * fire once, within a window, in the same plan generation, when the fire's note shows a catchable
 * cause.
 */
public final class CatchUpPolicy {

    /** How long after the missed slot a catch-up may still be due. */
    public static final Duration DEFAULT_WINDOW = Duration.ofHours(12);

    /** Margin before the next regular slot within which no catch-up is due. */
    public static final Duration DEFAULT_NEXT_SLOT_MARGIN = Duration.ofMinutes(2);

    /** Why catch-up declined. */
    public enum Declined {
        POLICY_NOT_CATCH_UP,
        TRIGGER_NOT_EFFECTIVE,
        NO_FIRE,
        /** The newest fire has not finished yet. */
        FIRE_NOT_FINISHED,
        NO_NOTE,
        /** The fire's finish is not a cause catch-up honors. */
        NOT_CATCHABLE,
        /** The newest fire is itself a catch-up. */
        IS_CATCH_UP,
        /** The newest fire already has a catch-up. */
        ALREADY_CAUGHT_UP,
        /** The newest fire's note belongs to another plan generation than the current one. */
        OTHER_PLAN_GENERATION,
        OUTSIDE_WINDOW,
        /** Too close to the next regular slot. */
        NEXT_SLOT_TOO_CLOSE,
        HOST_NOT_READY,
        /** The inherited wait deadline already passed. */
        WAIT_ENDED
    }

    /** One due catch-up: which fire it replays, its slot, and the wait it inherits. */
    public static final class CatchUp {

        private final String of;
        private final Instant slotAt;
        private final Instant inheritedWaitUntil;

        CatchUp(String of, Instant slotAt, Instant inheritedWaitUntil) {
            this.of = of;
            this.slotAt = slotAt;
            this.inheritedWaitUntil = inheritedWaitUntil;
        }

        /** The fireId of the missed fire being caught up. */
        public String of() {
            return of;
        }

        /** The missed slot this catch-up replays. */
        public Instant slotAt() {
            return slotAt;
        }

        /** The inherited wait deadline, or null when the source had none. */
        public Instant inheritedWaitUntil() {
            return inheritedWaitUntil;
        }

        /** The note for the new catch-up fire, recording this catch-up. */
        public FireNote note(String newFireId, String triggerId, String currentPlanGeneration,
                             Instant writtenAt) {
            // The new note's catchUp entry makes a later decide() on the new fire decline, with
            // IS_CATCH_UP at the latest, so a catch-up fire is never caught up again.
            return FireNote.builder(newFireId, triggerId, currentPlanGeneration, writtenAt)
                    .catchUp(new FireNote.CatchUp(of, slotAt, inheritedWaitUntil))
                    .build();
        }
    }

    /** A catch-up decision: either a due catch-up or the reason it declined. */
    public static final class Decision {

        private final CatchUp catchUp;
        private final Declined declined;

        /**
         * Exactly one field is set: declined() builds the form with a null catchUp, and decide
         * builds the form with a null declined, so due() alone tells them apart.
         */
        private Decision(CatchUp catchUp, Declined declined) {
            this.catchUp = catchUp;
            this.declined = declined;
        }

        public CatchUp catchUp() {
            return catchUp;
        }

        public Declined declined() {
            return declined;
        }

        public boolean due() {
            return catchUp != null;
        }

        @Override
        public String toString() {
            return catchUp != null ? "CatchUp{of=" + catchUp.of + ", slotAt=" + catchUp.slotAt + "}"
                    : "Declined{" + declined + "}";
        }
    }

    private CatchUpPolicy() {
    }

    /**
     * Whether the trigger's newest fire may be due again as a catch-up.
     *
     * @param hasCatchUpFor true when a catch-up of the newest fire is already recorded
     * @param newestNote the note of the newest fire, or null when there is none
     */
    public static Decision decide(TriggerDefinition trigger, boolean triggerEffective,
                                  FireAggregate newestFire, FireNote newestNote, boolean hasCatchUpFor,
                                  String currentPlanGeneration, Instant nextRegularSlot,
                                  boolean hostAllowsRun, Instant now, Duration window,
                                  Duration nextSlotMargin) {
        if (trigger == null || currentPlanGeneration == null || now == null
                || window == null || nextSlotMargin == null) {
            throw new IllegalArgumentException("trigger, currentPlanGeneration, now, window and "
                    + "nextSlotMargin are required");
        }
        // A note and a fire with different fireIds is a caller error, not a decline.
        if (newestFire != null && newestNote != null
                && !newestNote.fireId().equals(newestFire.fireId())) {
            throw new IllegalArgumentException("the note of " + newestNote.fireId()
                    + " is not the note of " + newestFire.fireId());
        }
        // The checks run in a fixed order and the first failure is reported, so a fire failing
        // several checks shows only the earliest reason.
        if (!"catch_up_once".equals(trigger.missedPolicy())) {
            return declined(Declined.POLICY_NOT_CATCH_UP);
        }
        if (!triggerEffective) {
            return declined(Declined.TRIGGER_NOT_EFFECTIVE);
        }
        if (newestFire == null) {
            return declined(Declined.NO_FIRE);
        }
        if (newestFire.state() != FireState.FINISHED) {
            return declined(Declined.FIRE_NOT_FINISHED);
        }
        if (newestNote == null) {
            return declined(Declined.NO_NOTE);
        }
        if (!catchable(newestFire, newestNote)) {
            return declined(Declined.NOT_CATCHABLE);
        }
        // Catchability is checked first, so a catch-up fire whose own finish is not catchable
        // reports NOT_CATCHABLE rather than IS_CATCH_UP.
        if (newestNote.catchUp() != null) {
            return declined(Declined.IS_CATCH_UP);
        }
        if (hasCatchUpFor) {
            return declined(Declined.ALREADY_CAUGHT_UP);
        }
        if (!currentPlanGeneration.equals(newestNote.planGeneration())) {
            return declined(Declined.OTHER_PLAN_GENERATION);
        }
        Instant slot = newestFire.scheduledAt();
        // Example with the 12-hour default: a slot at 08:00 is in window from 08:00 through
        // exactly 20:00. At 20:00:01, or at 07:59 before the slot, it declines.
        if (now.isBefore(slot) || Duration.between(slot, now).compareTo(window) > 0) {
            return declined(Declined.OUTSIDE_WINDOW);
        }
        // With the 2-minute margin and now at 10:00, a next slot at 10:02 or earlier declines,
        // while 10:02:01 passes; a null next slot sets no limit.
        if (nextRegularSlot != null && !nextRegularSlot.isAfter(now.plus(nextSlotMargin))) {
            return declined(Declined.NEXT_SLOT_TOO_CLOSE);
        }
        if (!hostAllowsRun) {
            return declined(Declined.HOST_NOT_READY);
        }
        FireNote.Wait wait = newestNote.waitWindow();
        // The inherited deadline is exclusive, so at now equal to its until the catch-up declines.
        // A source with no wait window passes, and its catch-up inherits null.
        if (wait != null && !now.isBefore(wait.until())) {
            return declined(Declined.WAIT_ENDED);
        }
        return new Decision(new CatchUp(newestFire.fireId(), slot,
                wait == null ? null : wait.until()), null);
    }

    /** A catch-up candidate under the default windows when one is due, null otherwise. */
    public static CatchUp candidate(TriggerDefinition trigger, boolean triggerEffective,
                                    FireAggregate newestFire, FireNote newestNote,
                                    boolean hasCatchUpFor, String currentPlanGeneration,
                                    Instant nextRegularSlot, boolean hostAllowsRun, Instant now) {
        // The Declined reason is dropped here; null means not due, for any reason.
        return decide(trigger, triggerEffective, newestFire, newestNote, hasCatchUpFor,
                currentPlanGeneration, nextRegularSlot, hostAllowsRun, now,
                DEFAULT_WINDOW, DEFAULT_NEXT_SLOT_MARGIN).catchUp();
    }

    /**
     * Whether the fire's finish is catchable: a fire with no deliveries needs a missed skip caused by
     * not running or sleep; a single-delivery fire needs a skipped delivery that was locked, or
     * missed while not running.
     */
    static boolean catchable(FireAggregate fire, FireNote note) {
        // A note without a missed entry leaves cause null, which fails both cause tests, though a
        // LOCKED delivery skip still qualifies.
        FireNote.MissedCause cause = note.missed() == null ? null : note.missed().cause();
        if (fire.deliveries().isEmpty()) {
            return fire.skipReason() == SkipReason.MISSED
                    && (cause == FireNote.MissedCause.NOT_RUNNING || cause == FireNote.MissedCause.ASLEEP);
        }
        // A fire with two or more deliveries is never catchable.
        if (fire.deliveries().size() != 1) {
            return false;
        }
        DeliveryRecord delivery = fire.deliveries().get(0);
        if (delivery.state() != DeliveryState.SKIPPED) {
            return false;
        }
        // A locked delivery skip counts whatever the missed cause. A missed delivery skip needs
        // NOT_RUNNING, so ASLEEP counts only for fires with no deliveries.
        if (delivery.skipReason() == SkipReason.LOCKED) {
            return true;
        }
        return delivery.skipReason() == SkipReason.MISSED
                && cause == FireNote.MissedCause.NOT_RUNNING;
    }

    private static Decision declined(Declined reason) {
        return new Decision(null, reason);
    }
}
