/*
 * Holds an immutable one-shot schedule: a local wall time at whole-minute precision plus the zone
 * in which it is resolved. The constructor rejects a null time, a null zone and any nonzero
 * seconds or nanoseconds.
 */
package soltenix.trigger.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;

/**
 * Runs once at a local wall time in a named zone. Seconds are always zero
 * (minute precision).
 */
public final class OnceSchedule implements Schedule {

    public static final String KIND_ONCE = "once";

    private final LocalDateTime at;
    private final ZoneId zone;

    /**
     * @param at a local wall time with zero seconds
     * @param zone the zone used to resolve the instant
     */
    public OnceSchedule(LocalDateTime at, ZoneId zone) {
        if (at == null) {
            throw new IllegalArgumentException("at is required");
        }
        // Both seconds and nanoseconds must be zero; 10:15:00.001 is rejected.
        if (at.getSecond() != 0 || at.getNano() != 0) {
            throw new IllegalArgumentException("at has minute precision");
        }
        if (zone == null) {
            throw new IllegalArgumentException("zone is required");
        }
        this.at = at;
        this.zone = zone;
    }

    @Override
    public String kind() {
        return KIND_ONCE;
    }

    public LocalDateTime at() {
        return at;
    }

    public ZoneId zone() {
        return zone;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OnceSchedule)) {
            return false;
        }
        OnceSchedule that = (OnceSchedule) other;
        // Zones are compared by equals, so two different zone IDs are unequal even when they
        // resolve to the same instant.
        return at.equals(that.at) && zone.equals(that.zone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(at, zone);
    }

    @Override
    public String toString() {
        return "OnceSchedule{" + at + ", zone=" + zone + "}";
    }
}
