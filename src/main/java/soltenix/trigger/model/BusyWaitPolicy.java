/*
 * Decides, tick by tick, what a planned fire blocked by a busy host does next. until() computes
 * the deadline from the slot, the wait limit and optional caps. decide() then weighs that
 * deadline, a fresh BusyStatus and the fire's place in the queue. queueHead() and inFlight()
 * supply the isQueueHead and othersInFlight inputs, and no method keeps state.
 */
package soltenix.trigger.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;

/**
 * The host-wait decision, as pure functions. A busy fire waits; its deadline is
 * {@code scheduledAt + maxWait} capped by the next regular slot and by any inherited deadline.
 * When the deadline passes the fire skips as busy.
 *
 * <p>Only the head of the pending queue (ordered by {@code scheduledAt}, then fireId) may expand,
 * and only while no other fire is in flight.
 */
public final class BusyWaitPolicy {

    /** The default longest a due time may slip. */
    public static final Duration MAX_WAIT = Duration.ofMinutes(60);

    /** The queue's consumption order: {@code scheduledAt} first, fireId second. */
    public static final Comparator<FireAggregate> QUEUE_ORDER =
            Comparator.comparing(FireAggregate::scheduledAt).thenComparing(FireAggregate::fireId);

    /** The wait's verdict for one fire this tick. */
    public enum Decision { WAIT, EXPAND, SKIP_BUSY, SKIP_RECOVERY }

    private BusyWaitPolicy() {
    }

    /**
     * The wait deadline for a fire: {@code scheduledAt + maxWait}, pulled in to the next regular slot
     * and to any inherited deadline. Null slot or inherited deadline means "no constraint"; the
     * tightest of them all is returned.
     */
    public static Instant until(Instant scheduledAt, Instant nextRegularSlot, Duration maxWait,
                                Instant inheritedUntil) {
        if (scheduledAt == null || maxWait == null || maxWait.isNegative()) {
            throw new IllegalArgumentException("scheduledAt and a non-negative maxWait are required");
        }
        // Example: scheduledAt 09:00 with the 60-minute default gives 10:00. A next slot at 09:30
        // pulls it to 09:30, and an inherited deadline at 09:20 pulls it to 09:20. A cap later
        // than the current value is ignored.
        Instant until = scheduledAt.plus(maxWait);
        if (nextRegularSlot != null && nextRegularSlot.isBefore(until)) {
            until = nextRegularSlot;
        }
        if (inheritedUntil != null && inheritedUntil.isBefore(until)) {
            until = inheritedUntil;
        }
        return until;
    }

    /**
     * This tick's verdict for one waiting fire:
     * <ul>
     *   <li>{@code SKIP_RECOVERY} — the host requires a recovery</li>
     *   <li>{@code SKIP_BUSY} — {@code now} reached the deadline</li>
     *   <li>{@code EXPAND} — the host reads idle, this fire is the queue head, and no other fire is
     *       in flight</li>
     *   <li>{@code WAIT} — otherwise</li>
     * </ul>
     */
    public static Decision decide(FireAggregate fire, Instant until, BusyStatus busy,
                                  boolean isQueueHead, boolean othersInFlight, Instant now) {
        if (fire == null || until == null || busy == null || now == null) {
            throw new IllegalArgumentException("fire, until, busy and now are required");
        }
        if (fire.state() != FireState.PLANNED) {
            throw new IllegalArgumentException("only a planned fire waits: " + fire.state());
        }
        // Recovery is checked before the deadline, so a fire past its deadline while the host
        // needs recovery skips for recovery, not as busy.
        if (busy.recoveryRequired()) {
            return Decision.SKIP_RECOVERY;
        }
        // The deadline is exclusive: at now equal to until the fire already skips. This check runs
        // before the expand check, so reaching the deadline skips even if the host now reads idle.
        if (!now.isBefore(until)) {
            return Decision.SKIP_BUSY;
        }
        // A null skipReason means the reading is complete, idle and needs no recovery. An idle
        // host is still not enough: only the queue head with nothing else in flight may expand.
        if (busy.skipReason() == null && isQueueHead && !othersInFlight) {
            return Decision.EXPAND;
        }
        return Decision.WAIT;
    }

    /** Whether any of the fire's deliveries is awaiting the host, host-ready or submitting. */
    public static boolean inFlight(FireAggregate fire) {
        // One delivery in any of these three states marks the fire in flight; an empty delivery
        // list gives false.
        for (DeliveryRecord delivery : fire.deliveries()) {
            DeliveryState state = delivery.state();
            if (state == DeliveryState.AWAITING_HOST || state == DeliveryState.HOST_READY
                    || state == DeliveryState.SUBMITTING) {
                return true;
            }
        }
        return false;
    }

    /** The queue head among the given waiting fires under {@link #QUEUE_ORDER}, or null if none. */
    public static FireAggregate queueHead(Collection<FireAggregate> waiting) {
        FireAggregate head = null;
        for (FireAggregate fire : waiting) {
            // The strict less-than keeps the earlier-seen fire when two compare equal; an empty
            // collection yields null.
            if (head == null || QUEUE_ORDER.compare(fire, head) < 0) {
                head = fire;
            }
        }
        return head;
    }
}
