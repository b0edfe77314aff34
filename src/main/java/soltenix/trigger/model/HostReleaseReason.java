/*
 * Closed set of reasons for releasing a host acquisition. Each reason is tied to its wire string,
 * the SkipReason it maps to and an optional error code. fromWire looks a reason up by an exact,
 * case-sensitive match on the wire string.
 */
package soltenix.trigger.model;

/** Why a host acquisition is released, with its wire value and skip mapping. */
public enum HostReleaseReason {
    CLEANUP("cleanup", SkipReason.HOST_UNAVAILABLE, null),
    LOCKED("locked", SkipReason.LOCKED, null),
    /**
     * Only cancellation carries an error code; the other two reasons leave it null.
     */
    CANCELLED("cancelled", SkipReason.HANDSHAKE_STALE, "USER_CANCELLED");

    private final String wire;
    private final SkipReason skipReason;
    private final String errorCode;

    HostReleaseReason(String wire, SkipReason skipReason, String errorCode) {
        this.wire = wire;
        this.skipReason = skipReason;
        this.errorCode = errorCode;
    }

    public String wire() {
        return wire;
    }

    /** The skip reason this release maps to. */
    public SkipReason skipReason() {
        return skipReason;
    }

    /** Optional error code (may be null). */
    public String errorCode() {
        return errorCode;
    }

    public static HostReleaseReason fromWire(String wire) {
        for (HostReleaseReason reason : values()) {
            if (reason.wire.equals(wire)) {
                return reason;
            }
        }
        // An unknown or null wire value gives null rather than an exception, so callers must check
        // the result.
        return null;
    }
}
