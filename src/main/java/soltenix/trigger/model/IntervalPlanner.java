/*
 * Computes the occurrences of an IntervalSchedule as the anchor plus whole multiples of its
 * period, using two private helpers: index floors the seconds elapsed since the anchor by the
 * period, and slot turns an index back into an instant. The public queries are built on these two
 * helpers, and the range methods step through them one slot at a time. recompute uses the same
 * arithmetic to decide, at a given now, whether the latest slot is still within grace to run, how
 * many slots were missed since an expected next slot, a bounded sample of the most recent misses,
 * and the following slot. The methods are stateless, and Recomputation holds the result.
 */
package soltenix.trigger.model;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Computes interval slots as fixed multiples of the period after the anchor. */
public final class IntervalPlanner {

    /** Normal scheduling tolerance after a due instant. */
    public static final Duration DEFAULT_GRACE = Duration.ofMinutes(2);

    private IntervalPlanner() {
    }

    /**
     * Before the anchor the answer is the anchor itself. Otherwise the floored index plus one is
     * used, so an instant that lies exactly on a slot moves to the next slot. With anchor 00:00
     * and a one-hour period, both 01:00 and 01:30 give 02:00.
     */
    public static Instant nextAfter(IntervalSchedule schedule, Instant instant) {
        if (instant.isBefore(schedule.anchorAt())) {
            return schedule.anchorAt();
        }
        return slot(schedule, index(schedule, instant) + 1);
    }

    /**
     * Like nextAfter, except that an instant lying exactly on a slot is returned unchanged.
     * Because index drops fractions of a second, 01:00:00.5 floors to the 01:00 slot, which is not
     * equal to it, so the result is 02:00.
     */
    public static Instant nextAtOrAfter(IntervalSchedule schedule, Instant instant) {
        if (!instant.isAfter(schedule.anchorAt())) {
            return schedule.anchorAt();
        }
        long index = index(schedule, instant);
        Instant candidate = slot(schedule, index);
        return candidate.equals(instant) ? candidate : slot(schedule, index + 1);
    }

    public static Instant nextAfterNow(IntervalSchedule schedule, Clock clock) {
        return nextAfter(schedule, clock.instant());
    }

    /**
     * Returns null before the anchor, so callers must handle a null result.
     */
    public static Instant latestAtOrBefore(IntervalSchedule schedule, Instant instant) {
        if (instant.isBefore(schedule.anchorAt())) {
            return null;
        }
        return slot(schedule, index(schedule, instant));
    }

    public static boolean isSlot(IntervalSchedule schedule, Instant instant) {
        // Before the anchor latestAtOrBefore returns null, and equals(null) is false, so such
        // instants are never slots.
        return instant.equals(latestAtOrBefore(schedule, instant));
    }

    public static List<Instant> slotsBetween(IntervalSchedule schedule, Instant fromExclusive,
            Instant toInclusive, int limit) {
        // Stops at whichever comes first, limit slots or the first slot after toInclusive; a limit
        // of zero or less gives an empty list.
        List<Instant> slots = new ArrayList<>();
        Instant next = nextAfter(schedule, fromExclusive);
        while (slots.size() < limit && !next.isAfter(toInclusive)) {
            slots.add(next);
            next = nextAfter(schedule, next);
        }
        return slots;
    }

    public static List<Instant> upcoming(IntervalSchedule schedule, Instant instant, int count) {
        // Always returns exactly count slots, or an empty list when count is zero or less.
        List<Instant> slots = new ArrayList<>();
        Instant next = nextAfter(schedule, instant);
        while (slots.size() < count) {
            slots.add(next);
            next = nextAfter(schedule, next);
        }
        return slots;
    }

    /**
     * Example with anchor 00:00, one-hour period, expectedNext 01:00, now 04:30 and grace 2
     * minutes: the latest slot 04:00 is 30 minutes old, so it does not run, slots 01:00 through
     * 04:00 are missed (4), and next is 05:00. At now 04:01, due is 04:00, 3 slots are missed, and
     * next is still 05:00.
     */
    public static Recomputation recompute(IntervalSchedule schedule, Instant expectedNext, Instant now,
            Duration grace, int sampleLimit) {
        if (grace == null || grace.isNegative()) {
            throw new IllegalArgumentException("grace must not be negative");
        }
        if (sampleLimit < 0) {
            throw new IllegalArgumentException("sampleLimit must not be negative");
        }
        // Without an expected next, counting starts from now, so at most the latest slot can be
        // due and nothing is counted as missed.
        Instant start = expectedNext == null ? nextAtOrAfter(schedule, now) : nextAtOrAfter(schedule, expectedNext);
        if (start.isAfter(now)) {
            // The first slot is still in the future: nothing is due or missed, and that slot is
            // reported as next.
            return new Recomputation(null, 0, Collections.emptyList(), start);
        }

        Instant latest = latestAtOrBefore(schedule, now);
        // The grace limit is inclusive; a slot exactly grace old still runs.
        boolean latestRuns = Duration.between(latest, now).compareTo(grace) <= 0;
        long startIndex = index(schedule, start);
        long latestIndex = index(schedule, latest);
        long missedLastIndex = latestRuns ? latestIndex - 1 : latestIndex;
        // When the only slot since start is the one that runs, missedLastIndex falls below
        // startIndex, and the max keeps the count at zero.
        long missedCount = Math.max(0, missedLastIndex - startIndex + 1);

        List<Instant> sample = new ArrayList<>();
        // Samples only the newest sampleLimit misses; for example, 4 misses with a limit of 2 keep
        // indices 3 and 4. A limit of 0 starts past missedLastIndex and yields nothing.
        long firstSampled = Math.max(startIndex, missedLastIndex - sampleLimit + 1);
        for (long index = firstSampled; index <= missedLastIndex && missedCount > 0; index++) {
            sample.add(slot(schedule, index));
        }
        // next is always the slot after the latest one, whether or not that latest slot is due.
        return new Recomputation(
                latestRuns ? latest : null, missedCount, sample, slot(schedule, latestIndex + 1));
    }

    public static Recomputation recompute(IntervalSchedule schedule, Instant expectedNext,
            Clock clock, Duration grace, int sampleLimit) {
        return recompute(schedule, expectedNext, clock.instant(), grace, sampleLimit);
    }

    private static long index(IntervalSchedule schedule, Instant instant) {
        Duration since = Duration.between(schedule.anchorAt(), instant);
        // floorDiv gives negative indices before the anchor rather than rounding toward zero;
        // getSeconds ignores the nanosecond part.
        return Math.floorDiv(since.getSeconds(), schedule.periodSeconds());
    }

    private static Instant slot(IntervalSchedule schedule, long index) {
        // multiplyExact throws ArithmeticException on long overflow, and plusSeconds throws
        // DateTimeException if the result leaves the Instant range.
        return schedule.anchorAt().plusSeconds(Math.multiplyExact(index, schedule.periodSeconds()));
    }

    /**
     * Immutable outcome of recompute: due is null when no slot runs now, missedSample lists the
     * most recent misses in ascending order, and next is the following slot.
     */
    public static final class Recomputation {
        private final Instant due;
        private final long missedCount;
        private final List<Instant> missedSample;
        private final Instant next;
        /**
         * Set only through the five-argument constructor; the four-argument one passes false.
         */
        private final boolean missedCountCapped;

        Recomputation(Instant due, long missedCount, List<Instant> missedSample, Instant next) {
            this(due, missedCount, missedSample, next, false);
        }

        Recomputation(Instant due, long missedCount, List<Instant> missedSample, Instant next,
                boolean missedCountCapped) {
            this.due = due;
            this.missedCount = missedCount;
            // Copies the list so that later changes to the caller's list cannot reach this object,
            // then wraps it read-only.
            this.missedSample = Collections.unmodifiableList(new ArrayList<>(missedSample));
            this.next = next;
            this.missedCountCapped = missedCountCapped;
        }

        public Instant due() {
            return due;
        }

        public long missedCount() {
            return missedCount;
        }

        public List<Instant> missedSample() {
            return missedSample;
        }

        public Instant next() {
            return next;
        }

        /** True when the missed count was capped. */
        public boolean missedCountCapped() {
            return missedCountCapped;
        }

        @Override
        public String toString() {
            // Leaves out the sample and the capped flag.
            return "Recomputation{due=" + due + ", missed=" + missedCount + ", next=" + next + "}";
        }
    }
}
