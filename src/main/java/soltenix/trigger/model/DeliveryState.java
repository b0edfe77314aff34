/*
 * Maps each of the nine delivery states to the string stored in records, and groups them into the
 * states before the run is handed in and the submitted states that are not yet finished.
 */
package soltenix.trigger.model;

/** Delivery lifecycle states with their wire names. */
public enum DeliveryState {
    PLANNED("planned"),
    AWAITING_HOST("awaiting_host"),
    HOST_READY("host_ready"),
    SUBMITTING("submitting"),
    RUNNING("running"),
    UNKNOWN("unknown"),
    DONE("done"),
    SKIPPED("skipped"),
    NEEDS_REVIEW("needs_review");

    private final String wire;

    DeliveryState(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /** Planned, waiting for the host or host ready: the run is not handed in yet. */
    public boolean isPreSubmission() {
        return this == PLANNED || this == AWAITING_HOST || this == HOST_READY;
    }

    /** Handed in and not finished: submitting, running or unknown. */
    public boolean isSubmittedNonTerminal() {
        return this == SUBMITTING || this == RUNNING || this == UNKNOWN;
    }

    /** Null for unknown or null text, as FireState.fromWire. */
    public static DeliveryState fromWire(String value) {
        for (DeliveryState state : values()) {
            if (state.wire.equals(value)) {
                return state;
            }
        }
        return null;
    }
}
