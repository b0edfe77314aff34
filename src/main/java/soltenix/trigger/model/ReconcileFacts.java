/*
 * Gathers, in one immutable snapshot, what a reconciliation pass knows about a delivery: the
 * phase, whether a local run record was seen, and optional facts from the local run, the host, the
 * device and a hosted run. A Builder requires the phase and the local run state and accepts each
 * other fact through its own setter. Status-like strings given as the local status or the hosted
 * run are lower-cased there, so Reconciliation.decide can compare them with lower-case literals.
 * Facts that are never set stay null or false.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.Locale;

/** The observed facts available to one reconciliation pass. */
public final class ReconcileFacts {

    /** When this reconciliation pass runs. */
    public enum Phase {
        /** Only persisted facts and host state are available. */
        STARTUP,
        /** This pass runs after a host submission returned a decision. */
        AFTER_SUBMIT
    }

    /** Local run-record availability. */
    public enum LocalRun {
        /** No local run record was found for this delivery. */
        ABSENT,
        /** A local run record was observed for this delivery. */
        PRESENT,
        /**
         * The run records could not be read this pass. Nothing is concluded
         * from it: absence of a record is not evidence of absence of a run.
         */
        UNREADABLE
    }

    private final Phase phase;
    private final LocalRun localRun;
    /**
     * Already lower-cased by the builder.
     */
    private final String localStatus;
    private final String localErrorCode;
    /** Whether the package bytes are known to have been uploaded. */
    private final boolean uploadedPackageDigest;
    private final String runId;
    private final String recordHostInstanceId;
    private final String currentHostInstanceId;
    private final Instant approvalExpiresAt;
    private final HostIntentState hostIntentState;
    /**
     * False unless deviceAnswer was called with true.
     */
    private final boolean deviceAnswered;
    /**
     * Stored as given, not lower-cased; Reconciliation lower-cases it before comparing.
     */
    private final String receiptState;
    private final String submitErrorCode;
    private final boolean shellInstanceChanged;
    private final Instant reviewedAt;
    private final String hostedRunState;
    private final String hostedRunOutcome;

    /**
     * Copies every field from the builder, so changing the builder afterwards does not affect an
     * instance already built.
     */
    private ReconcileFacts(Builder b) {
        this.hostedRunState = b.hostedRunState;
        this.hostedRunOutcome = b.hostedRunOutcome;
        this.phase = b.phase;
        this.localRun = b.localRun;
        this.localStatus = b.localStatus;
        this.localErrorCode = b.localErrorCode;
        this.uploadedPackageDigest = b.uploadedPackageDigest;
        this.runId = b.runId;
        this.recordHostInstanceId = b.recordHostInstanceId;
        this.currentHostInstanceId = b.currentHostInstanceId;
        this.approvalExpiresAt = b.approvalExpiresAt;
        this.hostIntentState = b.hostIntentState;
        this.deviceAnswered = b.deviceAnswered;
        this.receiptState = b.receiptState;
        this.submitErrorCode = b.submitErrorCode;
        this.shellInstanceChanged = b.shellInstanceChanged;
        this.reviewedAt = b.reviewedAt;
    }

    /**
     * phase and localRun are mandatory; the builder constructor throws IllegalArgumentException if
     * either is null.
     */
    public static Builder builder(Phase phase, LocalRun localRun) {
        return new Builder(phase, localRun);
    }

    public Phase phase() {
        return phase;
    }

    public LocalRun localRun() {
        return localRun;
    }

    /** The run record's status in lower case (e.g. {@code "succeeded"}), or null. */
    public String localStatus() {
        return localStatus;
    }

    public String localErrorCode() {
        return localErrorCode;
    }

    public boolean uploadedPackageDigest() {
        return uploadedPackageDigest;
    }

    public String runId() {
        return runId;
    }

    /** Host instance recorded with the delivery. */
    public String recordHostInstanceId() {
        return recordHostInstanceId;
    }

    public String currentHostInstanceId() {
        return currentHostInstanceId;
    }

    public Instant approvalExpiresAt() {
        return approvalExpiresAt;
    }

    /** Host-owned intent state, or null when not yet queried. */
    public HostIntentState hostIntentState() {
        return hostIntentState;
    }

    public boolean deviceAnswered() {
        return deviceAnswered;
    }

    /** Device-reported receipt state. */
    public String receiptState() {
        return receiptState;
    }

    /** Host-named submit failure, or null. */
    public String submitErrorCode() {
        return submitErrorCode;
    }

    /** The device reports a different shell instance. */
    public boolean shellInstanceChanged() {
        return shellInstanceChanged;
    }

    /** Owner-reviewed completion fact, or null. */
    public Instant reviewedAt() {
        return reviewedAt;
    }

    /** Hosted run lifecycle state in lower case, or null. */
    public String hostedRunState() {
        return hostedRunState;
    }

    /** Hosted run outcome in lower case, or null. */
    public String hostedRunOutcome() {
        return hostedRunOutcome;
    }

    public static final class Builder {
        private final Phase phase;
        private final LocalRun localRun;
        private String localStatus;
        private String localErrorCode;
        private boolean uploadedPackageDigest;
        private String runId;
        private String recordHostInstanceId;
        private String currentHostInstanceId;
        private Instant approvalExpiresAt;
        private HostIntentState hostIntentState;
        private boolean deviceAnswered;
        private String receiptState;
        private String submitErrorCode;
        private boolean shellInstanceChanged;
        private Instant reviewedAt;
        private String hostedRunState;
        private String hostedRunOutcome;

        private Builder(Phase phase, LocalRun localRun) {
            if (phase == null || localRun == null) {
                throw new IllegalArgumentException("phase and localRun are required");
            }
            this.phase = phase;
            this.localRun = localRun;
        }

        public Builder localStatus(String status) {
            this.localStatus = status == null ? null : status.toLowerCase(Locale.ROOT);
            return this;
        }
        public Builder localErrorCode(String code) {
            this.localErrorCode = code;
            return this;
        }
        public Builder uploadedPackageDigest(boolean value) {
            this.uploadedPackageDigest = value;
            return this;
        }
        public Builder runId(String runId) {
            this.runId = runId;
            return this;
        }
        public Builder recordHostInstanceId(String hostInstanceId) {
            this.recordHostInstanceId = hostInstanceId;
            return this;
        }
        public Builder currentHostInstanceId(String hostInstanceId) {
            this.currentHostInstanceId = hostInstanceId;
            return this;
        }
        public Builder approvalExpiresAt(Instant expiresAt) {
            this.approvalExpiresAt = expiresAt;
            return this;
        }
        public Builder hostIntentState(HostIntentState state) {
            this.hostIntentState = state;
            return this;
        }
        /** @param state device receipt state, e.g. unknown or interrupted */
        public Builder deviceAnswer(boolean answered, String state) {
            // The answered flag and the receipt state are always set together, so a state can be
            // recorded even when answered is false.
            this.deviceAnswered = answered;
            this.receiptState = state;
            return this;
        }
        public Builder submitErrorCode(String code) {
            this.submitErrorCode = code;
            return this;
        }
        public Builder shellInstanceChanged(boolean changed) {
            this.shellInstanceChanged = changed;
            return this;
        }
        public Builder reviewedAt(Instant at) {
            this.reviewedAt = at;
            return this;
        }

        /** @param state hosted run state, e.g. finished; @param outcome terminal outcome */
        public Builder hostedRun(String state, String outcome) {
            // The state and outcome are lower-cased independently; either one may be null.
            this.hostedRunState = state == null ? null : state.toLowerCase(Locale.ROOT);
            this.hostedRunOutcome = outcome == null ? null : outcome.toLowerCase(Locale.ROOT);
            return this;
        }

        /**
         * Can be called again to take further snapshots from the same builder.
         */
        public ReconcileFacts build() {
            return new ReconcileFacts(this);
        }
    }
}
