/*
 * Holds the newest reported session position of a shell instance, as an instance id plus a
 * sequence number and state, and folds new reports into it. Snapshots are immutable: of() builds
 * validated reports, and UNREPORTED is the only value with a null id and a negative sequence.
 * merge() compares one report with the receiver and returns an Update naming the winning snapshot,
 * whether the report was accepted and whether the shell instance changed. When a report loses,
 * Update.snapshot() is the receiver itself; when it wins, it is the report.
 */
package soltenix.trigger.model;

import java.util.Objects;

/**
 * The newest host-local session state known to the addon. Session reports are observations, not
 * facts: they may be lost, duplicated or arrive out of order. The monotonic merge rule below keeps
 * lost or stale reports harmless.
 *
 * <p>{@link #UNREPORTED} is a real value, not an absence: it stands for the session before the first
 * report.
 */
public final class SessionSnapshot {

    /**
     * The null id and sequence -1 cannot be built through of(), which rejects both, so
     * isReported() can tell this value apart by its state alone.
     */
    public static final SessionSnapshot UNREPORTED =
            new SessionSnapshot(null, -1, SessionState.UNREPORTED);

    private final String shellInstanceId;
    private final long sessionSeq;
    private final SessionState state;

    private SessionSnapshot(String shellInstanceId, long sessionSeq, SessionState state) {
        this.shellInstanceId = shellInstanceId;
        this.sessionSeq = sessionSeq;
        this.state = state;
    }

    /**
     * Every reported snapshot passes here: a non-blank id per Strings.requireText, a sequence of
     * zero or more, and a state other than null or UNREPORTED.
     */
    public static SessionSnapshot of(String shellInstanceId, long sessionSeq, SessionState state) {
        Strings.requireText(shellInstanceId, "shellInstanceId");
        if (sessionSeq < 0) {
            throw new IllegalArgumentException("sessionSeq must not be negative");
        }
        if (state == null || state == SessionState.UNREPORTED) {
            throw new IllegalArgumentException("A report needs a reported state");
        }
        return new SessionSnapshot(shellInstanceId, sessionSeq, state);
    }

    public String shellInstanceId() {
        return shellInstanceId;
    }

    public long sessionSeq() {
        return sessionSeq;
    }

    public SessionState state() {
        return state;
    }

    public boolean isReported() {
        return state != SessionState.UNREPORTED;
    }

    /** True when this snapshot already describes position {@code (otherInstanceId, otherSeq)}. */
    public boolean samePosition(String otherInstanceId, long otherSeq) {
        // isReported() is checked first so the null id of UNREPORTED is never dereferenced;
        // UNREPORTED matches no position at all.
        return isReported() && shellInstanceId.equals(otherInstanceId) && sessionSeq == otherSeq;
    }

    /**
     * Fold a fresh observation over the newest known snapshot. Within one shell instance only a higher
     * {@code sessionSeq} wins, so an older {@code seq} is discarded and an equal one is a duplicate.
     * A report from a different instance always supersedes, which {@link Update#instanceChanged()}
     * reports.
     */
    public Update merge(SessionSnapshot report) {
        // Only reported snapshots may be folded in, so a report can never move the receiver back
        // to UNREPORTED.
        if (report == null || !report.isReported()) {
            throw new IllegalArgumentException("A report needs a reported snapshot");
        }
        // Any report replaces UNREPORTED, and this does not count as an instance change.
        if (!isReported()) {
            return new Update(report, true, false, null);
        }
        if (!shellInstanceId.equals(report.shellInstanceId)) {
            return new Update(report, true, true, shellInstanceId);
        }
        // Example: from (A, 5), a report (A, 7) is accepted; (A, 5) or (A, 4) returns the receiver
        // with accepted false, even if its state differs; (B, 0) is accepted with instanceChanged
        // true and previousInstanceId A, whatever its sequence.
        if (report.sessionSeq > sessionSeq) {
            return new Update(report, true, false, null);
        }
        return new Update(this, false, false, null);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionSnapshot)) {
            return false;
        }
        SessionSnapshot that = (SessionSnapshot) other;
        // Objects.equals handles the null id of UNREPORTED; sequence and state are compared
        // directly.
        return sessionSeq == that.sessionSeq
                && state == that.state
                && Objects.equals(shellInstanceId, that.shellInstanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shellInstanceId, sessionSeq, state);
    }

    @Override
    public String toString() {
        // UNREPORTED prints as null, -1 and its wire name.
        return "SessionSnapshot{" + shellInstanceId + ", " + sessionSeq + ", " + state.wire() + "}";
    }

    /** Result of folding one observation into a snapshot. */
    public static final class Update {

        /**
         * When accepted is false, snapshot is the unchanged receiver of merge(); when it is true,
         * snapshot is the report.
         */
        private final SessionSnapshot snapshot;
        private final boolean accepted;
        private final boolean instanceChanged;
        private final String previousInstanceId;

        Update(SessionSnapshot snapshot, boolean accepted, boolean instanceChanged,
                String previousInstanceId) {
            this.snapshot = snapshot;
            this.accepted = accepted;
            this.instanceChanged = instanceChanged;
            this.previousInstanceId = previousInstanceId;
        }

        public SessionSnapshot snapshot() {
            return snapshot;
        }

        public boolean accepted() {
            return accepted;
        }

        public boolean instanceChanged() {
            return instanceChanged;
        }

        /** The instance that was superseded, or null when the instance is unchanged. */
        public String previousInstanceId() {
            return previousInstanceId;
        }
    }
}
