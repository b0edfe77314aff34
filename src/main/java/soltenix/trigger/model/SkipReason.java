/*
 * Gives each skip reason a wire string, flags for whether it may be recorded on a Fire, on a
 * Delivery or both, and the schema version that introduced it. isAllowedFor combines the delivery
 * flag with a target kind and that version, and fromWire maps wire strings back, returning null
 * when none matches.
 */
package soltenix.trigger.model;

/**
 * The closed skip reason vocabulary.
 *
 * <p>Each reason records where it may be bound and the schema version that introduced it:
 * <ul>
 *   <li>{@code fireLevel} reasons may be recorded on the Fire itself.</li>
 *   <li>{@code deliveryLevel} reasons may be bound to a Delivery.</li>
 * </ul>
 */
public enum SkipReason {

    NOT_PRO("not_pro", true, true, 1),
    AUTOMATION_DELETED("automation_deleted", true, true, 1),
    INPUTS_INVALID("inputs_invalid", true, true, 1),
    BUSY("busy", true, true, 1),
    HOST_RECOVERY_REQUIRED("host_recovery_required", true, true, 1),
    DRAINING("draining", true, true, 1),
    MISSED("missed", true, true, 1),
    NO_TARGET("no_target", true, false, 1),   // fire-level only, never bound to a delivery

    LOCKED("locked", false, true, 1),
    HOST_UNAVAILABLE("host_unavailable", false, true, 1),
    HANDSHAKE_STALE("handshake_stale", false, true, 1),
    SUBMIT_REJECTED("submit_rejected", false, true, 1),
    NOT_ENTITLED("not_entitled", true, true, 2),
    APPROVAL_REVOKED("approval_revoked", true, true, 2),
    MINUTES_EXHAUSTED("minutes_exhausted", false, true, 2),
    CONNECTION_UNAVAILABLE("connection_unavailable", false, true, 2),

    // v3, fire-level.
    QUEUE_FULL("queue_full", true, false, 3);

    private final String wire;
    private final boolean fireLevel;
    private final boolean deliveryLevel;
    /**
     * Package-private; inside this enum it is read by isAllowedFor to restrict non-hosted targets
     * to the first version's reasons.
     */
    private final int minimumVersion;

    SkipReason(String wire, boolean fireLevel, boolean deliveryLevel, int minimumVersion) {
        this.wire = wire;
        this.fireLevel = fireLevel;
        this.deliveryLevel = deliveryLevel;
        this.minimumVersion = minimumVersion;
    }

    public String wire() {
        return wire;
    }

    public boolean isFireLevel() {
        return fireLevel;
    }

    public boolean isDeliveryLevel() {
        return deliveryLevel;
    }

    /**
     * Whether this reason is legal on a delivery with this target kind.
     */
    public boolean isAllowedFor(String targetKind) {
        // Fire-only reasons, NO_TARGET and QUEUE_FULL, are rejected for every target kind before
        // the kind is examined.
        if (!deliveryLevel) {
            return false;
        }
        // The constant is compared first, so a null targetKind falls through to the version rule
        // instead of throwing. Example: MINUTES_EXHAUSTED (version 2) is allowed on hosted but on
        // no other kind, while LOCKED (version 1) is the reverse.
        if ("hosted".equals(targetKind)) {
            // These reasons never apply to a hosted target.
            return this != NOT_PRO
                    && this != HOST_RECOVERY_REQUIRED
                    && this != LOCKED
                    && this != HOST_UNAVAILABLE;
        }
        // Other targets accept only the version 1 reasons.
        return minimumVersion == 1;
    }

    /** Reasons treated as write-offs. */
    public boolean isWriteOff() {
        // DRAINING and MISSED are both fire- and delivery-level, while HANDSHAKE_STALE is
        // delivery-level only.
        return this == DRAINING || this == MISSED || this == HANDSHAKE_STALE;
    }

    int minimumVersion() {
        return minimumVersion;
    }

    /**
     * Matching is exact; null input or an unknown string returns null rather than throwing.
     */
    public static SkipReason fromWire(String value) {
        for (SkipReason reason : values()) {
            if (reason.wire.equals(value)) {
                return reason;
            }
        }
        return null;
    }
}
