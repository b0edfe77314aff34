/*
 * Decides whether a calendar schedule keeps a minimum gap between firings, in two stages. The
 * first stage works on local wall-clock minutes only, with no zone. The second stage covers each
 * offset transition from two days before creation onward, both the zone's fixed transitions and
 * those generated from its rules. For each one it resolves every scheduled slot within two days
 * either side through SchedulePlanner into real instants. The schedule fails if any two
 * neighbouring minutes or instants are closer than the minimum.
 */
package soltenix.trigger.model;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Checks that a hosted calendar schedule never fires closer together than the minimum hosted interval. */
final class HostedCalendarSpacing {
    private HostedCalendarSpacing() {}

    /** The weekly pattern is checked by minute over two weeks; resolved slots are then checked
     * around each zone transition, with rule-based transitions generated for 400 years. */
    static boolean valid(CalendarSchedule schedule, ZoneRulesSource rules, Instant createdAt) {
        return valid(schedule, rules, createdAt, TriggerConstants.HOSTED_MIN_INTERVAL);
    }

    static boolean valid(CalendarSchedule schedule, ZoneRulesSource rules, Instant createdAt,
                         Duration minimumHostedInterval) {
        TreeSet<Long> fourteenDayWeek = new TreeSet<>();
        for (int day = 0; day < 14; day++) {
            // Day 0 maps to Monday and day 7 to Monday again, so the second week catches gaps that
            // wrap from Sunday night to Monday morning.
            if (!schedule.days().contains(DayOfWeek.of((day % 7) + 1))) continue;
            for (LocalTime time : schedule.times()) {
                // Minute offset from the start of the grid, for example day 8 at 09:30 gives
                // 8*1440+570 = 12090; seconds are dropped.
                fourteenDayWeek.add(day * 1440L + time.toSecondOfDay() / 60);
            }
        }
        Long previous = null;
        for (long minute : fourteenDayWeek) {
            // The TreeSet is sorted and holds no duplicates, so only neighbours need comparing,
            // and a time listed twice counts once.
            if (previous != null && minute - previous < minimumHostedInterval.toMinutes()) return false;
            previous = minute;
        }
        ZoneRules zoneRules = rules.rules(schedule.zone());
        List<ZoneOffsetTransition> transitions = new ArrayList<>(zoneRules.getTransitions());
        // Rule-based transitions start the year after the last fixed transition, or 2000 when
        // there are none, but never before the creation year.
        int windowStart = transitions.isEmpty()
            ? 2000
            : transitions.get(transitions.size() - 1).getDateTimeAfter().getYear() + 1;
        windowStart = Math.max(windowStart, LocalDateTime.ofInstant(createdAt, ZoneOffset.UTC).getYear());
        for (int year = windowStart; year < windowStart + 400; year++) {
            for (ZoneOffsetTransitionRule rule : zoneRules.getTransitionRules()) {
                transitions.add(rule.createTransition(year));
            }
        }
        SchedulePlanner planner = new SchedulePlanner(rules);
        for (ZoneOffsetTransition transition : transitions) {
            // Transitions more than two days before creation cannot affect firings from then on,
            // so they are skipped.
            if (transition.getInstant().isBefore(createdAt.minus(Duration.ofDays(2)))) continue;
            TreeSet<Instant> slots = new TreeSet<>();
            LocalDate day = transition.getDateTimeBefore().toLocalDate().minusDays(2);
            LocalDate last = transition.getDateTimeAfter().toLocalDate().plusDays(2);
            while (!day.isAfter(last)) {
                if (schedule.days().contains(day.getDayOfWeek())) {
                    for (LocalTime time : schedule.times()) {
                        // Each local slot is resolved by the planner, so gap and overlap handling
                        // near the transition is the planner's; the set then sorts the resolved
                        // instants and removes duplicates.
                        slots.add(planner.resolve(zoneRules, day.atTime(time)).instant);
                    }
                }
                day = day.plusDays(1);
            }
            Instant prior = null;
            for (Instant slot : slots) {
                if (prior != null && Duration.between(prior, slot).compareTo(minimumHostedInterval) < 0)
                    return false;
                prior = slot;
            }
        }
        return true;
    }
}
