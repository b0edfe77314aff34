/*
 * Holds the inputs of one state transition: a tenure number, the current instant, a session
 * snapshot and an optional remaining countdown. The main constructor turns a null session into
 * UNREPORTED and rejects a null instant or a negative countdown, and withCountdownRemaining builds
 * its copy through the same checks. countdownPending applies the one-second tolerance to the
 * countdown.
 */
package soltenix.trigger.model;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

/**
 * The inputs of one transition: the current tenure, the moment, the known session snapshot and an
 * optional presented countdown.
 */
public final class TransitionContext {

    /** A presented countdown at or below this bound counts as elapsed. */
    public static final Duration COUNTDOWN_TOLERANCE = Duration.ofSeconds(1);

    /**
     * currentTenure is not range-checked; any long value is accepted.
     */
    private final long currentTenure;
    private final Instant now;
    private final SessionSnapshot session;
    private final Duration countdownRemaining;

    /**
     * Builds a context with no countdown, so countdownPending() is false.
     */
    public TransitionContext(long currentTenure, Instant now, SessionSnapshot session) {
        this(currentTenure, now, session, null);
    }

    public TransitionContext(long currentTenure, Instant now, SessionSnapshot session,
            Duration countdownRemaining) {
        if (now == null) {
            throw new IllegalArgumentException("now is required");
        }
        if (countdownRemaining != null && countdownRemaining.isNegative()) {
            throw new IllegalArgumentException("countdownRemaining must not be negative");
        }
        this.currentTenure = currentTenure;
        this.now = now;
        // Substituting UNREPORTED means session() never returns null, so readers can call merge()
        // or isReported() on it directly.
        this.session = session == null ? SessionSnapshot.UNREPORTED : session;
        this.countdownRemaining = countdownRemaining;
    }

    /**
     * The clock is read once here, so every use of this context sees the same instant.
     */
    public static TransitionContext of(long currentTenure, Clock clock, SessionSnapshot session) {
        return new TransitionContext(currentTenure, clock.instant(), session);
    }

    /** A copy of this context carrying the given remaining countdown. */
    public TransitionContext withCountdownRemaining(Duration remaining) {
        return new TransitionContext(currentTenure, now, session, remaining);
    }

    public long currentTenure() {
        return currentTenure;
    }

    public Instant now() {
        return now;
    }

    public SessionSnapshot session() {
        return session;
    }

    public Duration countdownRemaining() {
        return countdownRemaining;
    }

    /** True while the presented countdown exceeds the tolerance. */
    boolean countdownPending() {
        // The comparison is strictly greater: null, zero or exactly one second count as elapsed,
        // while 1.001 seconds is still pending.
        return countdownRemaining != null
                && countdownRemaining.compareTo(COUNTDOWN_TOLERANCE) > 0;
    }
}
