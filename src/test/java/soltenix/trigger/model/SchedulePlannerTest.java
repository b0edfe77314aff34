/*
 * Checks SchedulePlanner and IntervalPlanner against fixed instants: next and latest slots, gap
 * counts, recomputing what is due after downtime, describing a slot's local time, daylight-saving
 * shifts and one-off schedules. Expected values are UTC instants, so each case can be checked by
 * applying the zone's offset to the schedule's local time.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SchedulePlannerTest {

    /**
     * Zone rules come from the system. The planner built from an empty rules map at the end shows
     * that zones are resolved through this source.
     */
    static final SchedulePlanner PLANNER = new SchedulePlanner(ZoneRulesSource.system());
    static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    static Instant at(String text) {
        return Instant.parse(text);
    }

    static CalendarSchedule daily(int hour, int minute, ZoneId zone) {
        return CalendarSchedule.daily(List.of(LocalTime.of(hour, minute)), zone);
    }

    @Test
    void plansCalendarSlotsGapsAndRecomputation() {
        CalendarSchedule report = daily(9, 30, PARIS);
        // Paris is UTC+2 in July, so 09:30 local is 07:30Z. From noon on 1 July the next slot is
        // the next morning's, and the latest is that same morning's.
        assertEquals(at("2026-07-02T07:30:00Z"), PLANNER.nextAfter(report, at("2026-07-01T12:00:00Z")));
        assertEquals(at("2026-07-01T07:30:00Z"), PLANNER.latestAtOrBefore(report, at("2026-07-01T12:00:00Z")));

        // Between 28 June noon and 1 July noon lie three 07:30Z slots: 29 June, 30 June and 1
        // July.
        SchedulePlanner.Gap gap = PLANNER.gap(report, at("2026-06-28T12:00:00Z"), at("2026-07-01T12:00:00Z"));
        assertEquals(3, gap.count());
        assertEquals(at("2026-06-29T07:30:00Z"), gap.first());
        assertEquals(at("2026-07-01T07:30:00Z"), gap.last());

        // Now is one minute past the 1 July slot, within the default grace, so that slot is due.
        // The missed sample is capped by the last argument, 2, and lists 29 and 30 June.
        IntervalPlanner.Recomputation late = PLANNER.recompute(report, at("2026-06-28T07:30:00Z"),
                at("2026-07-01T07:31:00Z"), IntervalPlanner.DEFAULT_GRACE, 2);
        assertEquals(at("2026-07-01T07:30:00Z"), late.due());
        assertEquals(3, late.missedCount());
        assertEquals(List.of(at("2026-06-29T07:30:00Z"), at("2026-06-30T07:30:00Z")), late.missedSample());
        assertEquals(at("2026-07-02T07:30:00Z"), late.next());

        // describe only answers for an instant that is exactly a slot; one minute later it gives
        // null.
        SlotDetail detail = PLANNER.describe(report, at("2026-07-01T07:30:00Z"));
        assertEquals(LocalTime.of(9, 30), detail.actualLocalTime());
        assertNull(PLANNER.describe(report, at("2026-07-01T07:31:00Z")));
    }

    @Test
    void intervalRecomputeCountsMissedSlotsAndGrace() {
        // An hourly schedule anchored at midnight UTC.
        IntervalSchedule hourly = new IntervalSchedule(1, IntervalSchedule.Unit.HOURS, at("2026-01-01T00:00:00Z"));
        // At 04:30 the 04:00 slot is 30 minutes late, beyond the 2-minute grace, so nothing is due
        // and the next slot is 05:00.
        IntervalPlanner.Recomputation missed = IntervalPlanner.recompute(hourly, at("2026-01-01T01:00:00Z"),
                at("2026-01-01T04:30:00Z"), Duration.ofMinutes(2), 10);
        assertNull(missed.due());
        assertEquals(4, missed.missedCount());
        assertEquals(at("2026-01-01T05:00:00Z"), missed.next());

        // At 04:01 the 04:00 slot is within grace and due, and the sample holds the first two
        // missed slots.
        IntervalPlanner.Recomputation due = PLANNER.recompute(hourly, at("2026-01-01T01:00:00Z"),
                at("2026-01-01T04:01:00Z"), Duration.ofMinutes(2), 2);
        assertEquals(at("2026-01-01T04:00:00Z"), due.due());
        assertEquals(3, due.missedCount());
        assertEquals(List.of(at("2026-01-01T02:00:00Z"), at("2026-01-01T03:00:00Z")), due.missedSample());

        // nextAfter is strictly after the instant, while nextAtOrAfter includes it.
        assertEquals(at("2026-01-01T02:00:00Z"), PLANNER.nextAfter(hourly, at("2026-01-01T01:00:00Z")));
        assertEquals(at("2026-01-01T01:00:00Z"), PLANNER.nextAtOrAfter(hourly, at("2026-01-01T01:00:00Z")));
        // Before the midnight anchor there is no slot, so latestAtOrBefore gives null.
        assertNull(PLANNER.latestAtOrBefore(hourly, at("2025-12-31T23:00:00Z")));
        // From 00:30 to 03:00 the gap holds 01:00, 02:00 and 03:00, so its end is inclusive.
        assertEquals(3, PLANNER.gap(hourly, at("2026-01-01T00:30:00Z"), at("2026-01-01T03:00:00Z")).count());
        // A negative grace is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> IntervalPlanner.recompute(hourly, null, at("2026-01-01T04:00:00Z"), Duration.ofMinutes(-1), 1));
    }

    @Test
    void resolvesDaylightSavingGapsAndOverlaps() {
        // 02:30 does not exist on 29 March in Paris: it fires at the jump, 03:00 local.
        SlotDetail shifted = PLANNER.describe(daily(2, 30, PARIS), at("2026-03-29T01:00:00Z"));
        assertTrue(shifted.shifted());
        assertEquals(LocalTime.of(2, 30), shifted.nominalTime());
        assertEquals(LocalTime.of(3, 0), shifted.actualLocalTime());
        // 02:30 happens twice on 25 October: the first one, at +02:00, is the slot.
        SlotDetail repeated = PLANNER.describe(daily(2, 30, PARIS), at("2026-10-25T00:30:00Z"));
        assertTrue(repeated.repeatedResolved());
        assertFalse(repeated.shifted());
        // Paris is back on UTC+1 after the change, so the next 02:30 slot is 01:30Z on 26 October.
        assertEquals(at("2026-10-26T01:30:00Z"), PLANNER.nextAfter(daily(2, 30, PARIS), at("2026-10-25T00:30:00Z")));
    }

    @Test
    void onceSchedulesPassAndBadQueriesThrow() {
        // Tokyo is UTC+9, so 08:00 on 1 May is 23:00Z on 30 April.
        OnceSchedule once = new OnceSchedule(LocalDateTime.of(2026, 5, 1, 8, 0), ZoneId.of("Asia/Tokyo"));
        assertEquals(at("2026-04-30T23:00:00Z"), PLANNER.nextAfter(once, at("2026-04-01T00:00:00Z")));
        // Asking from the slot instant itself gives null, because nextAfter is strict and a once
        // schedule has no later slot. upcoming with a limit of 3 still returns only that one slot.
        assertNull(PLANNER.nextAfter(once, at("2026-04-30T23:00:00Z")));
        assertEquals(List.of(at("2026-04-30T23:00:00Z")), PLANNER.upcoming(once, at("2026-04-01T00:00:00Z"), 3));

        // A negative count is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PLANNER.upcoming(once, at("2026-04-01T00:00:00Z"), -1));
        SchedulePlanner empty = new SchedulePlanner(ZoneRulesSource.of(Map.of()));
        // With no zone rules, Paris cannot be resolved and nextAfter throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> empty.nextAfter(daily(9, 0, PARIS), at("2026-01-01T00:00:00Z")));
    }
}
