/*
 * Describes a recurring calendar schedule as a kind label, sorted minute-precision times, a set of
 * weekdays and a zone, all checked once and read-only afterwards. daily() supplies all seven days.
 * weekly() rejects null and repeated days before the shared constructor checks the times and the
 * zone. dayWire() and dayFromWire() map days to three-letter lowercase names and back, and
 * equality covers all four fields.
 */
package soltenix.trigger.model;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * A calendar schedule: fixed times of day, daily or on chosen weekdays, in a named zone.
 *
 * <p>Empty sets, repeated entries and times finer than a minute fail at construction.
 */
public final class CalendarSchedule implements Schedule {

    public static final String KIND_DAILY = "daily";
    public static final String KIND_WEEKLY = "weekly";

    private final String kind;
    private final List<LocalTime> times;
    private final Set<DayOfWeek> days;
    private final ZoneId zone;

    private CalendarSchedule(String kind, Collection<LocalTime> times,
                             Set<DayOfWeek> days, ZoneId zone) {
        if (times == null || times.isEmpty()) {
            throw new IllegalArgumentException("times must not be empty");
        }
        if (days == null || days.isEmpty()) {
            throw new IllegalArgumentException("days must not be empty");
        }
        if (zone == null) {
            throw new IllegalArgumentException("zone is required");
        }
        // The TreeSet both sorts the times and finds repeats: add returns false for a time already
        // present, so 09:00 given twice fails instead of collapsing to one entry.
        TreeSet<LocalTime> sorted = new TreeSet<>();
        for (LocalTime time : times) {
            if (time == null) {
                throw new IllegalArgumentException("times must not contain null");
            }
            // A time such as 09:00:30 fails; only the hour and minute may be set.
            if (time.getSecond() != 0 || time.getNano() != 0) {
                throw new IllegalArgumentException("times have minute precision");
            }
            if (!sorted.add(time)) {
                throw new IllegalArgumentException("times must not repeat");
            }
        }
        this.kind = kind;
        // Both collections are copied and wrapped read-only, so callers cannot change the schedule
        // after construction. The earlier empty check matters because EnumSet.copyOf throws on an
        // empty collection that is not itself an EnumSet.
        this.times = Collections.unmodifiableList(new ArrayList<>(sorted));
        this.days = Collections.unmodifiableSet(EnumSet.copyOf(days));
        this.zone = zone;
    }

    /** The same times every day, in the given zone. */
    public static CalendarSchedule daily(Collection<LocalTime> times, ZoneId zone) {
        return new CalendarSchedule(KIND_DAILY, times, EnumSet.allOf(DayOfWeek.class), zone);
    }

    /** The same times on the given days, in the given zone. */
    public static CalendarSchedule weekly(Collection<DayOfWeek> days, Collection<LocalTime> times,
                                          ZoneId zone) {
        // Repeats are checked here because the constructor receives a Set, where a repeated day
        // would already be gone.
        if (days == null || days.isEmpty()) {
            throw new IllegalArgumentException("days must not be empty");
        }
        Set<DayOfWeek> set = EnumSet.noneOf(DayOfWeek.class);
        for (DayOfWeek day : days) {
            if (day == null) {
                throw new IllegalArgumentException("days must not contain null");
            }
            if (!set.add(day)) {
                throw new IllegalArgumentException("days must not repeat");
            }
        }
        return new CalendarSchedule(KIND_WEEKLY, times, set, zone);
    }

    @Override
    public String kind() {
        return kind;
    }

    /** The schedule's times in the zone, sorted ascending. */
    public List<LocalTime> times() {
        return times;
    }

    /** The days this schedule fires on. A daily schedule holds all of them. */
    public Set<DayOfWeek> days() {
        return days;
    }

    /** The time zone every time is read in. */
    public ZoneId zone() {
        return zone;
    }

    /** The lowercase short wire name of a day ("mon".."sun"). */
    public static String dayWire(DayOfWeek day) {
        // Keeps the first three letters of the enum name, so MONDAY becomes "mon".
        return day.name().substring(0, 3).toLowerCase(Locale.ROOT);
    }

    /** The day a wire name names, or null for unknown text. */
    public static DayOfWeek dayFromWire(String value) {
        // Matching is exact and case-sensitive: "Mon", " mon" or null all return null.
        for (DayOfWeek day : DayOfWeek.values()) {
            if (dayWire(day).equals(value)) {
                return day;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CalendarSchedule)) {
            return false;
        }
        CalendarSchedule that = (CalendarSchedule) other;
        // The times were sorted at construction, so the same times given in a different order
        // compare equal. Kind is compared too, so a weekly schedule with all seven days differs
        // from a daily one.
        return kind.equals(that.kind) && times.equals(that.times) && days.equals(that.days)
                && zone.equals(that.zone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, times, days, zone);
    }

    @Override
    public String toString() {
        return "CalendarSchedule{" + kind + ", days=" + days + ", times=" + times
                + ", zone=" + zone + "}";
    }
}
