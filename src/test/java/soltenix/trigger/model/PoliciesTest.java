/*
 * Exercises the decision helpers around a fire: CatchUpPolicy for missed slots, BusyWaitPolicy for
 * fires that meet a busy host, FirePrecheck for the checks before firing, and ClockJump for
 * wall-clock steps. Fires and definitions come from the FireTransitionsTest and TriggerSchemaTest
 * fixtures. Each test asserts which decision or declined reason a policy picks for given facts and
 * times.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;

class PoliciesTest {

    /**
     * NOW is one hour after the missed T0 slot and NEXT_SLOT a day after it. This keeps the missed
     * slot inside the catch-up window and the next slot far off, so only the argument under test
     * causes a decline.
     */
    static final Instant T0 = FireTransitionsTest.T0;
    static final Instant NOW = T0.plusSeconds(3600);
    static final Instant NEXT_SLOT = T0.plus(Duration.ofDays(1));
    /**
     * A daily 10:00 UTC trigger with the catch-up-once policy. The parsed DOCUMENT trigger is the
     * contrast that declines with POLICY_NOT_CATCH_UP.
     */
    static final TriggerDefinition CATCH_UP = TriggerSchemaTest.local(CalendarSchedule.daily(
            List.of(LocalTime.of(10, 0)), ZoneId.of("UTC"))).missedPolicy(TriggerDefinition.POLICY_CATCH_UP_ONCE)
            .build(ZoneRulesSource.system());

    /**
     * A planned fire-1 skipped as MISSED, the state every catch-up decision here starts from.
     */
    static FireAggregate missed() {
        return FireTransitionsTest.step(FireTransitionsTest.planned("fire-1"), TriggerEvent.skipFire(SkipReason.MISSED), 7).aggregate();
    }

    /**
     * The note's missed cause decides NOT_CATCHABLE, and its optional wait window decides
     * WAIT_ENDED and the inherited wait end.
     */
    static FireNote note(FireNote.MissedCause cause, FireNote.Wait wait) {
        return FireNote.builder("fire-1", "trigger-1", "plan-1", T0)
                .missed(new FireNote.Missed(cause, 1, false, T0)).waitWindow(wait).build();
    }

    /**
     * Runs the full decide with the default window and next-slot margin, and returns just the
     * declined reason, which is null when catch-up is allowed.
     */
    static CatchUpPolicy.Declined declined(TriggerDefinition trigger, FireNote note, boolean caughtUp,
                                           Instant nextSlot, Instant now) {
        return CatchUpPolicy.decide(trigger, true, missed(), note, caughtUp, "plan-1", nextSlot, true, now,
                CatchUpPolicy.DEFAULT_WINDOW, CatchUpPolicy.DEFAULT_NEXT_SLOT_MARGIN).declined();
    }

    @Test
    void aMissedFireIsCaughtUpOnce() {
        // The wait ends a minute after NOW, so it is still open and the catch-up inherits its end.
        FireNote.Wait wait = new FireNote.Wait(T0, NOW.plusSeconds(60));
        CatchUpPolicy.CatchUp catchUp = CatchUpPolicy.candidate(CATCH_UP, true, missed(),
                note(FireNote.MissedCause.ASLEEP, wait), false, "plan-1", NEXT_SLOT, true, NOW);
        assertEquals("fire-1", catchUp.of());
        assertEquals(T0, catchUp.slotAt());
        assertEquals(wait.until(), catchUp.inheritedWaitUntil());

        // Recording the catch-up as fire-2's note and reducing it through the codec makes
        // hasCatchUpFor("fire-1") true. A second attempt then declines with ALREADY_CAUGHT_UP,
        // which is what keeps catch-up to once.
        FireNote recorded = catchUp.note("fire-2", "trigger-1", "plan-1", NOW);
        FireNoteCodec.Notes notes = FireNoteCodec.reduce(List.of(FireNoteCodec.toLine(recorded)));
        assertEquals(CatchUpPolicy.Declined.ALREADY_CAUGHT_UP, declined(CATCH_UP,
                note(FireNote.MissedCause.ASLEEP, null), notes.hasCatchUpFor("fire-1"), NEXT_SLOT, NOW));
    }

    @Test
    void catchUpDeclinesInItsOrder() {
        FireNote asleep = note(FireNote.MissedCause.ASLEEP, null);
        TriggerDefinition skip = TriggerSchema.parse(TriggerSchemaTest.DOCUMENT).definition();
        assertEquals(CatchUpPolicy.Declined.POLICY_NOT_CATCH_UP, declined(skip, asleep, false, NEXT_SLOT, NOW));
        assertEquals(CatchUpPolicy.Declined.NOT_CATCHABLE,
                declined(CATCH_UP, note(FireNote.MissedCause.CLOCK_CHANGED, null), false, NEXT_SLOT, NOW));
        // Now at T0 plus 12 hours still allows catch-up, as the next assertion shows, while one
        // second later is OUTSIDE_WINDOW. The default window therefore closes 12 hours after the
        // missed slot, inclusive.
        assertEquals(CatchUpPolicy.Declined.OUTSIDE_WINDOW,
                declined(CATCH_UP, asleep, false, NEXT_SLOT, T0.plus(Duration.ofHours(12)).plusSeconds(1)));
        assertNull(declined(CATCH_UP, asleep, false, NEXT_SLOT, T0.plus(Duration.ofHours(12))));
        // A next slot only 120 seconds away is too close under the default margin.
        assertEquals(CatchUpPolicy.Declined.NEXT_SLOT_TOO_CLOSE,
                declined(CATCH_UP, asleep, false, NOW.plusSeconds(120), NOW));
        // A wait window ending exactly at now counts as ended.
        assertEquals(CatchUpPolicy.Declined.WAIT_ENDED,
                declined(CATCH_UP, note(FireNote.MissedCause.ASLEEP, new FireNote.Wait(T0, NOW)), false, NEXT_SLOT, NOW));
        // Deciding for plan-2 while the note belongs to plan-1 declines as another plan
        // generation.
        assertEquals(CatchUpPolicy.Declined.OTHER_PLAN_GENERATION, CatchUpPolicy.decide(CATCH_UP, true, missed(),
                asleep, false, "plan-2", NEXT_SLOT, true, NOW, CatchUpPolicy.DEFAULT_WINDOW,
                CatchUpPolicy.DEFAULT_NEXT_SLOT_MARGIN).declined());

        // A delivery skipped as locked is catchable whatever the note's cause.
        FireAggregate fire = FireTransitionsTest.awaitingHost("fire-2");
        String id = fire.deliveries().get(0).deliveryId();
        FireAggregate locked = FireTransitionsTest.step(fire, TriggerEvent.skip(id, SkipReason.LOCKED, null), 7).aggregate();
        assertTrue(CatchUpPolicy.catchable(locked, note(FireNote.MissedCause.CLOCK_CHANGED, null)));
        // A finished fire is not catchable, even with an ASLEEP note.
        assertFalse(CatchUpPolicy.catchable(FireTransitionsTest.finishedFire(), asleep));
    }

    @Test
    void aBusyFireWaitsThenExpandsOrSkips() {
        // The probe's status lists run-7, and decide answers it with WAIT a minute into the wait.
        BusyProbe probe = () -> new BusyStatus(true, true, false, List.of("run-7"));
        FireAggregate fire = FireTransitionsTest.planned("fire-1");
        // With these arguments the wait ends at the second argument, T0 plus 1800 seconds. Neither
        // MAX_WAIT nor the null last argument shortens it.
        Instant until = BusyWaitPolicy.until(T0, T0.plusSeconds(1800), BusyWaitPolicy.MAX_WAIT, null);
        assertEquals(T0.plusSeconds(1800), until);
        assertEquals(BusyWaitPolicy.Decision.WAIT,
                BusyWaitPolicy.decide(fire, until, probe.probe(), true, false, T0.plusSeconds(60)));
        // An idle host at the wait's end gives SKIP_BUSY. A minute in, it gives EXPAND, unless the
        // fifth argument is true, which keeps the fire waiting.
        assertEquals(BusyWaitPolicy.Decision.SKIP_BUSY,
                BusyWaitPolicy.decide(fire, until, BusyStatus.idle(), true, false, until));
        assertEquals(BusyWaitPolicy.Decision.EXPAND,
                BusyWaitPolicy.decide(fire, until, BusyStatus.idle(), true, false, T0.plusSeconds(60)));
        assertEquals(BusyWaitPolicy.Decision.WAIT,
                BusyWaitPolicy.decide(fire, until, BusyStatus.idle(), true, true, T0.plusSeconds(60)));
        // A status with only its third flag set gives SKIP_RECOVERY at the deadline, and an
        // all-false status maps to the BUSY skip reason.
        assertEquals(BusyWaitPolicy.Decision.SKIP_RECOVERY, BusyWaitPolicy.decide(fire, until,
                new BusyStatus(false, false, true, null), true, false, until));
        assertEquals(SkipReason.BUSY, new BusyStatus(false, false, false, null).skipReason());

        // fire-0 is scheduled a minute after fire-1, yet queueHead picks fire-1, so the head is
        // chosen by scheduled time, not by id.
        FireAggregate later = FireAggregate.planned("fire-0", "trigger-1", T0.plusSeconds(60), 7, T0);
        assertEquals("fire-1", BusyWaitPolicy.queueHead(List.of(later, fire)).fireId());
        FireAggregate waiting = FireTransitionsTest.awaitingHost("fire-2");
        // A fire awaiting its host counts as in flight, and decide refuses it with
        // IllegalArgumentException.
        assertTrue(BusyWaitPolicy.inFlight(waiting));
        assertThrows(IllegalArgumentException.class,
                () -> BusyWaitPolicy.decide(waiting, until, BusyStatus.idle(), true, false, T0));
    }

    @Test
    void precheckReportsTheFirstFailure() {
        // Checks run in a fixed order: NOT_PRO wins over everything, then AUTOMATION_DELETED, then
        // INPUTS_INVALID. A null busy status counts as BUSY, and null means every check passed.
        assertEquals(SkipReason.NOT_PRO, FirePrecheck.firstFailure(false, false, false, BusyStatus.idle()));
        assertEquals(SkipReason.AUTOMATION_DELETED, FirePrecheck.firstFailure(true, false, false, BusyStatus.idle()));
        assertEquals(SkipReason.INPUTS_INVALID, FirePrecheck.firstFailure(true, true, false, BusyStatus.idle()));
        assertEquals(SkipReason.BUSY, FirePrecheck.firstFailure(true, true, true, null));
        assertNull(FirePrecheck.firstFailure(true, true, true, BusyStatus.idle()));
    }

    @Test
    void clockJumpsAreWallTimeBeyondMonotonicTime() {
        // The first sample is wall time T0 with a monotonic reading of 0 ns.
        ClockJump.Sample first = ClockJump.Sample.take(Clock.fixed(T0, ZoneOffset.UTC), () -> 0L);
        ClockJump.Sample stepped = new ClockJump.Sample(T0.plusSeconds(600), Duration.ofMinutes(5).toNanos());
        // Wall time moved 600 s while monotonic time moved 300 s, so the drift is 10 − 5 = 5
        // minutes, and that counts as a jump.
        assertEquals(Duration.ofMinutes(5), ClockJump.drift(first, stepped));
        assertTrue(ClockJump.jumped(first, stepped));
        // Here wall time moved 60 s against 240 s monotonic, a 3-minute backward drift, which also
        // counts. On the next line, 420 s against 300 s is a 2-minute drift and does not count.
        assertTrue(ClockJump.jumped(first, new ClockJump.Sample(T0.plusSeconds(60), Duration.ofMinutes(4).toNanos())));
        assertFalse(ClockJump.jumped(first, new ClockJump.Sample(T0.plusSeconds(420), Duration.ofMinutes(5).toNanos())));
    }
}
