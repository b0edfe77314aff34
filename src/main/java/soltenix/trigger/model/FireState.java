/*
 * Maps each of the three fire states to the string stored in records.
 */
package soltenix.trigger.model;

/** Fire lifecycle states with their wire names. */
public enum FireState {
    PLANNED("planned"),
    EXPANDED("expanded"),
    FINISHED("finished");

    private final String wire;

    FireState(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    public static FireState fromWire(String value) {
        for (FireState state : values()) {
            if (state.wire.equals(value)) {
                return state;
            }
        }
        // Unknown or null input returns null instead of throwing, so callers must handle a missing
        // state.
        return null;
    }
}
