/*
 * Holds an immutable fixed-period schedule of every units counted from an explicit anchor instant,
 * validated so that the period never exceeds MAX_PERIOD. IntervalPlanner reads anchorAt and the
 * package-private periodSeconds to place occurrences. kind and anchor return constant strings
 * rather than stored values.
 */
package soltenix.trigger.model;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Runs every N minutes/hours from a start anchor. Every occurrence lies a whole
 * multiple of {@code every * unit} after the anchor.
 */
public final class IntervalSchedule implements Schedule {

    /**
     * Constant strings returned by kind() and anchor().
     */
    public static final String KIND_INTERVAL = "interval";
    public static final String ANCHOR_START = "start";

    /** Longest supported fixed period. Bounds planning and arithmetic. */
    public static final Duration MAX_PERIOD = Duration.ofDays(366);

    /** Unit of {@link #every()}. */
    public enum Unit {
        /**
         * The second value is the length of one unit in seconds.
         */
        MINUTES("minutes", 60),
        HOURS("hours", 3600);

        private final String wire;
        private final long seconds;

        Unit(String wire, long seconds) {
            this.wire = wire;
            this.seconds = seconds;
        }

        public String wire() {
            return wire;
        }

        public long seconds() {
            return seconds;
        }

        /** Largest positive value of this unit fitting in {@link IntervalSchedule#MAX_PERIOD}. */
        public long maxEvery() {
            // 366 days is 31,622,400 seconds, so this gives 527,040 for MINUTES and 8,784 for
            // HOURS.
            return MAX_PERIOD.getSeconds() / seconds;
        }

        /**
         * Returns null for an unknown value or for null, since equals(null) is false.
         */
        public static Unit fromWire(String value) {
            for (Unit unit : values()) {
                if (unit.wire.equals(value)) {
                    return unit;
                }
            }
            return null;
        }
    }

    private final long every;
    private final Unit unit;
    private final Instant anchorAt;

    /**
     * @param every positive count, at most {@link Unit#maxEvery()}
     * @param unit the fixed unit
     * @param anchorAt the explicit start anchor; its instant is the first occurrence
     */
    public IntervalSchedule(long every, Unit unit, Instant anchorAt) {
        // unit is checked first because the bound on every depends on it.
        if (unit == null) {
            throw new IllegalArgumentException("unit is required");
        }
        // Keeping every within maxEvery keeps periodSeconds at most 31,622,400, far from long
        // overflow.
        if (every < 1 || every > unit.maxEvery()) {
            throw new IllegalArgumentException(
                "every must be between 1 and " + unit.maxEvery() + " " + unit.wire());
        }
        if (anchorAt == null) {
            throw new IllegalArgumentException("anchorAt is required");
        }
        this.every = every;
        this.unit = unit;
        this.anchorAt = anchorAt;
    }

    @Override
    public String kind() {
        return KIND_INTERVAL;
    }

    public long every() {
        return every;
    }

    public Unit unit() {
        return unit;
    }

    /** The fixed anchor string, {@code "start"}. */
    public String anchor() {
        return ANCHOR_START;
    }

    public Instant anchorAt() {
        return anchorAt;
    }

    public Duration period() {
        return Duration.ofSeconds(periodSeconds());
    }

    /**
     * Can be no larger than MAX_PERIOD in seconds, because the constructor has already checked
     * every.
     */
    long periodSeconds() {
        return every * unit.seconds();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IntervalSchedule)) {
            return false;
        }
        IntervalSchedule that = (IntervalSchedule) other;
        // Compares every and unit, not the period, so 60 MINUTES and 1 HOURS are unequal even
        // though their periods match.
        return every == that.every && unit == that.unit && anchorAt.equals(that.anchorAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(every, unit, anchorAt);
    }

    @Override
    public String toString() {
        return "IntervalSchedule{every=" + every + " " + unit.wire()
            + ", anchorAt=" + anchorAt + "}";
    }
}
