/*
 * Detects a stepped wall clock by taking paired samples of the wall clock and a monotonic
 * nanosecond counter, then comparing how far each moved between two samples. The class keeps no
 * state: callers hold the previous Sample and pass it in with the current one.
 */
package soltenix.trigger.model;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.LongSupplier;

/**
 * The wall-clock jump measure: the wall clock and the monotonic clock advance together unless the
 * wall clock was stepped. A difference beyond the threshold, in either direction, is a jump.
 */
public final class ClockJump {

    /** The default jump threshold. */
    public static final Duration THRESHOLD = Duration.ofMinutes(2);

    private ClockJump() {
    }

    /** One reading of both clocks, taken together. */
    public static final class Sample {

        private final Instant wall;
        private final long monotonicNanos;

        public Sample(Instant wall, long monotonicNanos) {
            if (wall == null) {
                throw new IllegalArgumentException("wall is required");
            }
            this.wall = wall;
            this.monotonicNanos = monotonicNanos;
        }

        /** Reads both clocks one right after the other. */
        public static Sample take(Clock clock, LongSupplier monotonicNanos) {
            // The clocks are read in two separate calls, so any delay between them becomes part of
            // the drift.
            return new Sample(clock.instant(), monotonicNanos.getAsLong());
        }

        public Instant wall() {
            return wall;
        }

        public long monotonicNanos() {
            return monotonicNanos;
        }
    }

    /** The wall-clock advance beyond the monotonic one since the previous sample. */
    public static Duration drift(Sample previous, Sample current) {
        Duration wall = Duration.between(previous.wall(), current.wall());
        Duration monotonic = Duration.ofNanos(current.monotonicNanos() - previous.monotonicNanos());
        // Example: the wall clock moved 10 minutes while the monotonic one moved 5, giving +5
        // minutes, a forward step. Wall 1 minute against monotonic 4 gives −3 minutes, a backward
        // step.
        return wall.minus(monotonic);
    }

    /** Whether a drift is a jump under the given threshold (either direction). */
    public static boolean isJump(Duration drift, Duration threshold) {
        // The test is strictly greater, so under the default a drift of exactly 2 minutes, of
        // either sign, is not a jump.
        return drift.abs().compareTo(threshold) > 0;
    }

    /** Whether two samples bracket a stepped wall clock, at the default {@link #THRESHOLD}. */
    public static boolean jumped(Sample previous, Sample current) {
        return isJump(drift(previous, current), THRESHOLD);
    }
}
