/*
 * Lists the four results a fire can end with, each mapped to a lowercase wire string.
 */
package soltenix.trigger.model;

/**
 * The result of one fire, with its wire name.
 */
public enum FireOutcome {

    /** Every run completed. */
    COMPLETED("completed"),

    /** Only part of the fire ran. */
    PARTIAL("partial"),

    /** The fire was skipped. */
    SKIPPED("skipped"),

    /** The fire needs human review. */
    NEEDS_REVIEW("needs_review");

    private final String wire;

    FireOutcome(String wire) {
        this.wire = wire;
    }

    public String wire() {
        return wire;
    }

    /**
     * Returns null for an unknown or null wire string.
     */
    public static FireOutcome fromWire(String wire) {
        for (FireOutcome outcome : values()) {
            if (outcome.wire.equals(wire)) {
                return outcome;
            }
        }
        return null;
    }
}
