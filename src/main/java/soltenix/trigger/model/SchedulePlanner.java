/*
 * Computes slot instants for three schedule shapes. Interval schedules go to IntervalPlanner, a
 * one-time schedule resolves one local date-time in its zone, and a calendar schedule expands its
 * weekday and time lists day by day through zone rules from the injected source. Forward queries
 * step a Forward cursor. Backward queries collect a window of days into a sorted set and take its
 * floor. gap and recompute build on nextAfter and latestAtOrBefore to count and sample skipped
 * slots, and describe maps an instant back to the local time that produced it.
 */
package soltenix.trigger.model;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Resolves schedule slots over injected zone rules. Queries generate candidate local dates
 * around the requested instant, resolve them to instants, sort them, then apply an instant
 * predicate, so daylight-saving-transition days are included.
 */
public final class SchedulePlanner {

    public static final String GAP_RULE = "end_of_gap";

    /** Gap counts are exact below this span and capped above it. */
    public static final Duration GAP_COUNT_LIMIT = Duration.ofDays(366);

    /**
     * Forward scans cover local dates from two days before the pivot to 15 days after it, which is
     * 18 dates. Backward scans cover one day after the pivot down to nine days before it, which is
     * 11 dates. The days on either side of the pivot give margin for offset differences between
     * the instant and the zone.
     */
    static final int FORWARD_DAYS_BEFORE = 2;
    static final int FORWARD_DAYS_AFTER = 15;
    static final int BACKWARD_DAYS_AFTER = 1;
    static final int BACKWARD_DAYS_BEFORE = 9;

    private final ZoneRulesSource rules;

    public SchedulePlanner(ZoneRulesSource rules) {
        // Zone rules are resolved lazily through this source on every query, so it must be present
        // from the start.
        if (rules == null) {
            throw new IllegalArgumentException("rules are required");
        }
        this.rules = rules;
    }

    public ZoneRulesSource rules() {
        return rules;
    }

    /** Returns the strictly-next slot, or {@code null} once a one-time schedule has passed. */
    public Instant nextAfter(Schedule schedule, Instant after) {
        if (schedule instanceof IntervalSchedule) {
            return IntervalPlanner.nextAfter((IntervalSchedule) schedule, after);
        }
        if (schedule instanceof OnceSchedule) {
            Instant instant = instantOf((OnceSchedule) schedule);
            // A one-time slot at or before the given instant counts as passed and gives null.
            return instant.isAfter(after) ? instant : null;
        }

        CalendarSchedule calendar = calendar(schedule);
        ZoneRules zoneRules = rulesFor(calendar);
        LocalDate pivot = localDate(zoneRules, after);
        // Forward discards candidates at or before the given instant, so starting two days early
        // only adds margin. Any slot it yields is still strictly later.
        Forward forward = new Forward(calendar, zoneRules, after, pivot.minusDays(FORWARD_DAYS_BEFORE));
        Instant result = forward.next(pivot.plusDays(FORWARD_DAYS_AFTER));
        // Null here means no slot in 18 local dates, for example a calendar with no days or no
        // times. Throwing keeps a null result reserved for one-time schedules that have passed.
        if (result == null) {
            throw new IllegalStateException(
                    "No slot within " + FORWARD_DAYS_AFTER + " days for " + schedule);
        }
        return result;
    }

    public Instant nextAtOrAfter(Schedule schedule, Instant instant) {
        // An instant that is itself a slot is returned unchanged. Otherwise the result is the
        // strictly next slot.
        return isSlot(schedule, instant) ? instant : nextAfter(schedule, instant);
    }

    public Instant latestAtOrBefore(Schedule schedule, Instant instant) {
        if (schedule instanceof IntervalSchedule) {
            return IntervalPlanner.latestAtOrBefore((IntervalSchedule) schedule, instant);
        }
        if (schedule instanceof OnceSchedule) {
            Instant slot = instantOf((OnceSchedule) schedule);
            return slot.isAfter(instant) ? null : slot;
        }

        CalendarSchedule calendar = calendar(schedule);
        ZoneRules zoneRules = rulesFor(calendar);
        LocalDate pivot = localDate(zoneRules, instant);
        NavigableSet<Instant> candidates = new TreeSet<>();
        // Every slot on each date from one day after the pivot back to nine days before is
        // resolved into the sorted set. Two local times that resolve to the same instant are kept
        // once.
        for (LocalDate date = pivot.plusDays(BACKWARD_DAYS_AFTER);
             !date.isBefore(pivot.minusDays(BACKWARD_DAYS_BEFORE));
             date = date.minusDays(1)) {
            addSlotsOf(calendar, zoneRules, date, candidates);
        }
        // floor picks the latest candidate at or before the instant. It is null when the window
        // holds none, for example for a calendar with no times.
        return candidates.floor(instant);
    }

    public boolean isSlot(Schedule schedule, Instant instant) {
        // A null result from latestAtOrBefore makes equals false, so an instant with no earlier
        // slot is never a slot.
        return instant.equals(latestAtOrBefore(schedule, instant));
    }

    public List<Instant> upcoming(Schedule schedule, Instant after, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count must not be negative");
        }
        List<Instant> result = new ArrayList<>();
        Instant cursor = after;
        // Each found slot becomes the exclusive lower bound for the next search, so results
        // strictly increase. A passed one-time schedule stops the loop early, so fewer than count
        // slots may return. A count of zero returns an empty list.
        while (result.size() < count) {
            cursor = nextAfter(schedule, cursor);
            if (cursor == null) {
                break;
            }
            result.add(cursor);
        }
        return result;
    }

    /** Returns slots in {@code (from, to]}, capped at {@code limit}. */
    public List<Instant> slotsBetween(Schedule schedule, Instant from, Instant to, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("limit must not be negative");
        }
        if (schedule instanceof IntervalSchedule) {
            return IntervalPlanner.slotsBetween((IntervalSchedule) schedule, from, to, limit);
        }
        List<Instant> result = new ArrayList<>();
        if (schedule instanceof OnceSchedule) {
            Instant instant = instantOf((OnceSchedule) schedule);
            // A one-time slot is included only if it lies in (from, to] and limit allows at least
            // one entry.
            if (limit > 0 && instant.isAfter(from) && !instant.isAfter(to)) {
                result.add(instant);
            }
            return result;
        }

        CalendarSchedule calendar = calendar(schedule);
        ZoneRules zoneRules = rulesFor(calendar);
        Forward forward = new Forward(
                calendar, zoneRules, from, localDate(zoneRules, from).minusDays(FORWARD_DAYS_BEFORE));
        // Generation runs through the local day after the date of to, so every slot up to to has
        // been produced. The first slot past to ends the loop.
        LocalDate stop = localDate(zoneRules, to).plusDays(1);
        while (result.size() < limit) {
            Instant next = forward.next(stop);
            if (next == null || next.isAfter(to)) {
                break;
            }
            result.add(next);
        }
        return result;
    }

    public Gap gap(Schedule schedule, Instant after, Instant now) {
        // A span where now is not after after holds no slots, so the gap is empty and not capped.
        if (!now.isAfter(after)) {
            return new Gap(0, false, null, null);
        }
        if (schedule instanceof OnceSchedule) {
            Instant instant = instantOf((OnceSchedule) schedule);
            boolean inside = instant.isAfter(after) && !instant.isAfter(now);
            return inside
                    ? new Gap(1, false, instant, instant)
                    : new Gap(0, false, null, null);
        }

        // When the span exceeds 366 days, counting starts at now minus 366 days, and capped
        // records whether a slot was dropped before that point. For example, after 500 days ago
        // with a daily slot gives capped true and a count of about 366.
        Instant countStart = now.minus(GAP_COUNT_LIMIT);
        Instant effectiveAfter = after;
        boolean capped = false;
        if (countStart.isAfter(after)) {
            Instant skipped = latestAtOrBefore(schedule, countStart);
            capped = skipped != null && skipped.isAfter(after);
            effectiveAfter = countStart;
        }

        // No slot in (effectiveAfter, now] leaves nothing to count, but the cap flag is still
        // reported.
        Instant last = latestAtOrBefore(schedule, now);
        if (last == null || !last.isAfter(effectiveAfter)) {
            return new Gap(0, capped, null, null);
        }
        Instant first = nextAfter(schedule, effectiveAfter);
        long count;
        // For interval schedules the count is computed rather than enumerated, treating slots as
        // periodSeconds apart. For example, first 10:00, last 12:00 and period 3600 give 7200 /
        // 3600 + 1 = 3.
        if (schedule instanceof IntervalSchedule) {
            long periodSeconds = ((IntervalSchedule) schedule).periodSeconds();
            count = Duration.between(first, last).getSeconds() / periodSeconds + 1;
        } else {
            CalendarSchedule calendar = calendar(schedule);
            ZoneRules zoneRules = rulesFor(calendar);
            // Calendar slots are counted one by one with a fresh Forward cursor over
            // (effectiveAfter, now]. This can take up to a year's worth of steps.
            Forward forward = new Forward(calendar, zoneRules, effectiveAfter,
                    localDate(zoneRules, effectiveAfter).minusDays(FORWARD_DAYS_BEFORE));
            LocalDate stop = localDate(zoneRules, now).plusDays(1);
            count = 0;
            for (Instant next = forward.next(stop);
                 next != null && !next.isAfter(now);
                 next = forward.next(stop)) {
                count++;
            }
        }
        return new Gap(count, capped, first, last);
    }

    /**
     * Recomputes due and missed slots. A slot at exactly {@code now} is due, not missed, and
     * {@code nextAfter} is always strictly after {@code now}.
     */
    public IntervalPlanner.Recomputation recompute(
            Schedule schedule,
            Instant referenceSlot,
            Instant now,
            Duration missedGrace,
            int sampleLimit) {
        // Interval schedules are handed over whole, including validation of grace and sampleLimit.
        if (schedule instanceof IntervalSchedule) {
            return IntervalPlanner.recompute(
                    (IntervalSchedule) schedule, referenceSlot, now, missedGrace, sampleLimit);
        }
        if (missedGrace == null || missedGrace.isNegative()) {
            throw new IllegalArgumentException("grace must not be negative");
        }
        if (sampleLimit < 0) {
            throw new IllegalArgumentException("sampleLimit must not be negative");
        }

        // Counting starts at the first slot at or after the reference slot, or at or after now
        // when there is none.
        Instant start = nextAtOrAfter(schedule, referenceSlot == null ? now : referenceSlot);
        List<Instant> sample = Collections.emptyList();
        // A start still in the future means nothing is due or missed, and that start is reported
        // as the next slot. A passed one-time schedule gives a null start.
        if (start == null || start.isAfter(now)) {
            return new IntervalPlanner.Recomputation(null, 0, sample, start);
        }

        Instant latestDue = latestAtOrBefore(schedule, now);
        // latestDue cannot be null here, because start is a slot at or before now. The due check
        // is inclusive. For example, a slot at 09:00 with now 09:04 is due with 5 minutes of
        // grace, but missed with 3 minutes.
        boolean dueRun = Duration.between(latestDue, now).compareTo(missedGrace) <= 0;
        // When the latest slot is due, missed slots end at the slot strictly before it, found by
        // stepping back one nanosecond.
        Instant latestMissed = dueRun
                ? latestAtOrBefore(schedule, latestDue.minusNanos(1))
                : latestDue;

        long missedCount = 0;
        boolean countCapped = false;
        List<Instant> missedSample = new ArrayList<>();
        // latestMissed is null when no slot precedes latestDue in the backward window. It falls
        // before start when the due slot is start itself, and then nothing is missed.
        if (latestMissed != null && !latestMissed.isBefore(start)) {
            // Passing start minus one nanosecond makes gap's exclusive lower bound include start.
            Gap missed = gap(schedule, start.minusNanos(1), latestMissed);
            missedCount = missed.count();
            countCapped = missed.countCapped();
            Instant sampleCursor = latestMissed;
            // Walks backward from the latest missed slot and inserts at the front, so the sample
            // stays ascending. The sample holds at most sampleLimit of the most recent missed
            // slots.
            while (sampleCursor != null
                    && !sampleCursor.isBefore(start)
                    && missedSample.size() < sampleLimit) {
                missedSample.add(0, sampleCursor);
                sampleCursor = latestAtOrBefore(schedule, sampleCursor.minusNanos(1));
            }
        }
        return new IntervalPlanner.Recomputation(
                dueRun ? latestDue : null,
                missedCount,
                missedSample,
                nextAfter(schedule, latestDue),
                countCapped);
    }

    public SlotDetail describe(Schedule schedule, Instant instant) {
        // A non-slot instant gives null. Interval slots are reported in UTC with nominal equal to
        // actual and no shift or repeat.
        if (schedule instanceof IntervalSchedule) {
            if (!IntervalPlanner.isSlot((IntervalSchedule) schedule, instant)) {
                return null;
            }
            LocalDateTime utc = LocalDateTime.ofEpochSecond(
                    instant.getEpochSecond(), instant.getNano(), ZoneOffset.UTC);
            return new SlotDetail(instant, ZoneOffset.UTC,
                    utc.toLocalDate(), utc.toLocalTime(), utc.toLocalDate(), utc.toLocalTime(),
                    ZoneOffset.UTC, false, false);
        }
        if (schedule instanceof OnceSchedule) {
            OnceSchedule once = (OnceSchedule) schedule;
            ZoneRules zoneRules = rulesFor(once.zone(), once);
            // A one-time schedule matches only the instant its own local time resolves to.
            Resolution resolution = resolve(zoneRules, once.at());
            if (!resolution.instant.equals(instant)) {
                return null;
            }
            return detail(once, zoneRules, once.at(), resolution);
        }

        CalendarSchedule calendar = calendar(schedule);
        ZoneRules zoneRules = rulesFor(calendar);
        LocalDate pivot = localDate(zoneRules, instant);
        LocalDateTime nominal = null;
        Resolution selected = null;
        // Candidate dates run from two days before to one day after the instant's local date. This
        // catches local times whose resolved instant lands on a different local date.
        for (LocalDate date = pivot.minusDays(FORWARD_DAYS_BEFORE);
             !date.isAfter(pivot.plusDays(BACKWARD_DAYS_AFTER));
             date = date.plusDays(1)) {
            if (!calendar.days().contains(date.getDayOfWeek())) {
                continue;
            }
            for (LocalTime time : calendar.times()) {
                LocalDateTime local = date.atTime(time);
                Resolution resolution = resolve(zoneRules, local);
                if (!resolution.instant.equals(instant)) {
                    continue;
                }
                // A nonexistent local may collide with a different literal local earlier on
                // the gap day. Prefer any real slot; otherwise keep the earliest shifted local.
                if (nominal == null || (selected.shifted && !resolution.shifted)) {
                    nominal = local;
                    selected = resolution;
                }
            }
        }
        // Null means no local time in the window resolves to this instant.
        return nominal == null ? null : detail(calendar, zoneRules, nominal, selected);
    }

    public Instant instantOf(OnceSchedule once) {
        return resolve(rulesFor(once.zone(), once), once.at()).instant;
    }

    private SlotDetail detail(
            Schedule schedule, ZoneRules zoneRules, LocalDateTime nominal, Resolution resolution) {
        // The actual local time is read at the offset in force at the resolved instant. For a
        // shifted slot it therefore differs from the nominal local time.
        ZoneOffset offset = zoneRules.getOffset(resolution.instant);
        LocalDateTime actual = LocalDateTime.ofEpochSecond(
                resolution.instant.getEpochSecond(), resolution.instant.getNano(), offset);
        ZoneId zone = schedule instanceof OnceSchedule
                ? ((OnceSchedule) schedule).zone()
                : ((CalendarSchedule) schedule).zone();
        return new SlotDetail(
                resolution.instant, zone,
                nominal.toLocalDate(), nominal.toLocalTime(),
                actual.toLocalDate(), actual.toLocalTime(),
                offset, resolution.shifted, resolution.repeated);
    }

    Resolution resolve(ZoneRules zoneRules, LocalDateTime local) {
        // One valid offset is the normal case. More than one means the local time repeats in an
        // overlap, and none means it falls in a gap.
        List<ZoneOffset> offsets = zoneRules.getValidOffsets(local);
        if (offsets.size() == 1) {
            return new Resolution(local.toInstant(offsets.get(0)), false, false);
        }
        ZoneOffsetTransition transition = zoneRules.getTransition(local);
        if (offsets.size() > 1) {
            // In an overlap the pre-transition offset is used.
            return new Resolution(local.toInstant(transition.getOffsetBefore()), false, true);
        }
        // A gap local time, such as 02:30 when clocks jump from 02:00 to 03:00, resolves to the
        // jump instant and is flagged shifted.
        return new Resolution(resolveGap(transition), true, false);
    }

    /** A spring-forward gap resolves to the transition instant. */
    static Instant resolveGap(ZoneOffsetTransition transition) {
        return transition.getInstant();
    }

    private void addSlotsOf(
            CalendarSchedule calendar,
            ZoneRules zoneRules,
            LocalDate date,
            NavigableSet<Instant> into) {
        // Dates on weekdays outside the calendar add nothing.
        if (!calendar.days().contains(date.getDayOfWeek())) {
            return;
        }
        for (LocalTime time : calendar.times()) {
            into.add(resolve(zoneRules, date.atTime(time)).instant);
        }
    }

    private static LocalDate localDate(ZoneRules zoneRules, Instant instant) {
        // The date is taken at the zone's own offset for that instant, not at UTC.
        return LocalDateTime
                .ofEpochSecond(instant.getEpochSecond(), instant.getNano(), zoneRules.getOffset(instant))
                .toLocalDate();
    }

    private static CalendarSchedule calendar(Schedule schedule) {
        if (schedule instanceof CalendarSchedule) {
            return (CalendarSchedule) schedule;
        }
        // Any schedule that is not an interval, one-time or calendar schedule ends here.
        throw new IllegalArgumentException("Unsupported schedule: " + schedule);
    }

    private ZoneRules rulesFor(CalendarSchedule calendar) {
        return rulesFor(calendar.zone(), calendar);
    }

    private ZoneRules rulesFor(ZoneId zone, Schedule schedule) {
        ZoneRules zoneRules = rules.rules(zone);
        // A zone the source cannot resolve fails the query, naming both the zone and the schedule.
        if (zoneRules == null) {
            throw new IllegalArgumentException("Unknown time zone " + zone + " for " + schedule);
        }
        return zoneRules;
    }

    /**
     * Holds the instant a local time resolves to, with shifted set for gap times and repeated set
     * for overlap times.
     */
    static final class Resolution {
        final Instant instant;
        final boolean shifted;
        final boolean repeated;

        Resolution(Instant instant, boolean shifted, boolean repeated) {
            this.instant = instant;
            this.shifted = shifted;
            this.repeated = repeated;
        }
    }

    /**
     * Lazy cursor over calendar slots strictly after a fixed instant. Each scan step buffers one
     * whole date's candidates in sorted order. State persists between calls, so successive next
     * calls continue forward in ascending order.
     */
    private final class Forward {

        private final CalendarSchedule calendar;
        private final ZoneRules zoneRules;
        private final Instant after;
        private final NavigableSet<Instant> buffer = new TreeSet<>();
        private LocalDate nextDate;

        Forward(
                CalendarSchedule calendar,
                ZoneRules zoneRules,
                Instant after,
                LocalDate firstDate) {
            this.calendar = calendar;
            this.zoneRules = zoneRules;
            this.after = after;
            this.nextDate = firstDate;
        }

        Instant next(LocalDate stop) {
            for (;;) {
                Instant buffered = buffer.isEmpty() ? null : buffer.first();
                // The earliest buffered slot is released once all dates through stop are scanned,
                // or once it lies before the lowest instant any unscanned date could produce.
                // Otherwise another date is scanned first.
                if (buffered != null
                        && (nextDate.isAfter(stop) || buffered.isBefore(lowerBound(nextDate)))) {
                    buffer.pollFirst();
                    return buffered;
                }
                // With the buffer empty and stop passed, the cursor is exhausted. Later calls with
                // a larger stop can resume from nextDate.
                if (nextDate.isAfter(stop)) {
                    return null;
                }
                if (calendar.days().contains(nextDate.getDayOfWeek())) {
                    for (LocalTime time : calendar.times()) {
                        Instant candidate = resolve(zoneRules, nextDate.atTime(time)).instant;
                        if (candidate.isAfter(after)) {
                            buffer.add(candidate);
                        }
                    }
                }
                nextDate = nextDate.plusDays(1);
            }
        }

        /** Conservative lower bound for slots on the given date and later ones. */
        private Instant lowerBound(LocalDate date) {
            // Midnight of the previous day at the largest possible offset, +18:00, comes before
            // any instant whose local date is this date or later. This leaves a full extra day of
            // margin.
            return date.minusDays(1).atStartOfDay().toInstant(ZoneOffset.MAX);
        }
    }

    /** Slots in a span; {@code count} covers at most 366 days of slots. */
    public static final class Gap {
        private final long count;
        /**
         * True when slots before the 366-day counting window were left out of count.
         */
        private final boolean countCapped;
        /**
         * Earliest and latest counted slot. Both are null when nothing was counted.
         */
        private final Instant first;
        private final Instant last;

        Gap(long count, boolean countCapped, Instant first, Instant last) {
            this.count = count;
            this.countCapped = countCapped;
            this.first = first;
            this.last = last;
        }

        public long count() {
            return count;
        }

        public boolean countCapped() {
            return countCapped;
        }

        public Instant first() {
            return first;
        }

        public Instant last() {
            return last;
        }

        @Override
        public String toString() {
            // A plus sign after the count marks it as capped.
            return "Gap{count=" + count + (countCapped ? "+" : "")
                    + ", first=" + first + ", last=" + last + "}";
        }
    }
}
