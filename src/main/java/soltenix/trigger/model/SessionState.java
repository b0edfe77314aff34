/*
 * Lists the session states with the lowercase strings used on the wire, and maps wire strings back
 * to states.
 */
package soltenix.trigger.model;

public enum SessionState {

    UNREPORTED("unreported"),
    UNLOCKED("unlocked"),
    LOCKED("locked"),
    UNKNOWN("unknown");

    private final String wire;

    SessionState(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /** True for the states that permit a run: unlocked and unknown. */
    public boolean allowsRun() {
        // UNREPORTED and LOCKED are therefore the two states that block a run.
        return this == UNLOCKED || this == UNKNOWN;
    }

    /**
     * Matching is exact and case-sensitive; a null or unmatched string returns null rather than
     * throwing, so callers must handle null.
     */
    public static SessionState fromWire(String value) {
        for (SessionState state : values()) {
            if (state.wire.equals(value)) {
                return state;
            }
        }
        return null;
    }
}
