/*
 * Lists the string error codes of the trigger protocol as constants whose values spell their own
 * names exactly. The class holds no state and cannot be instantiated, so these codes are only ever
 * read as static fields.
 */
package soltenix.trigger.model;

/** Trigger protocol error codes. */
public final class TriggerErrorCodes {

    private TriggerErrorCodes() {}

    /**
     * Because each value equals its identifier, a code read back as text maps directly to the
     * constant of the same name.
     */
    public static final String HANDSHAKE_ALREADY_ACCEPTED = "HANDSHAKE_ALREADY_ACCEPTED";

    public static final String HANDSHAKE_STALE = "HANDSHAKE_STALE";

    public static final String LOCKED = "LOCKED";

    public static final String INTENT_NOT_FOUND = "INTENT_NOT_FOUND";

    public static final String TRIGGER_SESSION_CHANGED = "TRIGGER_SESSION_CHANGED";

    public static final String RUN_NOT_SUBMITTED = "RUN_NOT_SUBMITTED";

    public static final String INTENT_ROW_MISSING = "INTENT_ROW_MISSING";

    public static final String COUNTDOWN_PENDING = "COUNTDOWN_PENDING";

    public static final String USER_CANCELLED = "USER_CANCELLED";

    public static final String TRIGGERS_PAUSED = "TRIGGERS_PAUSED";

    public static final String TRIGGER_EDITED = "TRIGGER_EDITED";

    public static final String TRIGGER_DISABLED = "TRIGGER_DISABLED";

    public static final String TRIGGER_DELETED = "TRIGGER_DELETED";

    public static final String CLOCK_CHANGED = "CLOCK_CHANGED";

    public static final String TERMINAL_STATE = "TERMINAL_STATE";

    public static final String ILLEGAL_TRANSITION = "ILLEGAL_TRANSITION";

    public static final String STALE_TENURE = "STALE_TENURE";

    public static final String DELIVERY_NOT_FOUND = "DELIVERY_NOT_FOUND";

    public static final String REASON_NOT_ALLOWED = "REASON_NOT_ALLOWED";
}
