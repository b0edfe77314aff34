/*
 * Immutable protection state reported by the host: a required state string and an optional reason.
 * A blank reason is normalised to null, so equality and JSON treat blank and absent the same.
 */
package soltenix.trigger.model;

import java.util.Objects;

import org.json.JSONObject;

/** Host-reported protection state with an optional reason. */
public final class HostProtection {
    private final String state;
    private final String reason;

    public HostProtection(String state, String reason) {
        this.state = Strings.requireText(state, "protection.state");
        // Null, empty and whitespace-only reasons all collapse to null.
        this.reason = Strings.isBlank(reason) ? null : reason;
    }

    public String state() {
        return state;
    }

    public String reason() {
        return reason;
    }

    /**
     * Both keys are always written; an absent reason becomes JSON null instead of being left out.
     */
    public JSONObject toJson() {
        return new JSONObject()
            .put("state", state)
            .put("reason", reason == null ? JSONObject.NULL : reason);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HostProtection)) return false;
        HostProtection that = (HostProtection) other;
        return state.equals(that.state) && Objects.equals(reason, that.reason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(state, reason);
    }
}
