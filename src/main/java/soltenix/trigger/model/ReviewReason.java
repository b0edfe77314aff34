/*
 * Defines the reasons a run can be flagged for review, each with a wire string and a minimum
 * version. fromWire maps a wire string back to its constant, and isAllowedFor limits which reasons
 * a target kind may use.
 */
package soltenix.trigger.model;

public enum ReviewReason {
    DEVICE_REPORTED_UNKNOWN("device_reported_unknown", 1),
    DEVICE_REPORTED_INTERRUPTED("device_reported_interrupted", 1),
    HOST_INSTANCE_CHANGED("host_instance_changed", 1),
    REVIEWED_ON_DEVICE("reviewed_on_device", 1),
    RUN_RECORD_MISSING("run_record_missing", 2),
    RUN_OUTCOME_UNKNOWN("run_outcome_unknown", 2);

    private final String wire;
    private final int minimumVersion;

    ReviewReason(String wire, int minimumVersion) {
        this.wire = wire;
        this.minimumVersion = minimumVersion;
    }

    public String wire() {
        return wire;
    }

    /** Whether this reason may be used for the given target kind. */
    public boolean isAllowedFor(String targetKind) {
        // Hosted targets may use only the two version-2 reasons. Every other kind, including null,
        // may use only the version-1 reasons.
        if ("hosted".equals(targetKind)) {
            return this == RUN_RECORD_MISSING || this == RUN_OUTCOME_UNKNOWN;
        }
        return minimumVersion == 1;
    }

    int minimumVersion() {
        return minimumVersion;
    }

    public static ReviewReason fromWire(String value) {
        for (ReviewReason reason : values()) {
            if (reason.wire.equals(value)) {
                return reason;
            }
        }
        // Unknown input, including null, returns null instead of throwing.
        return null;
    }
}
