/*
 * Pairs an Action with an optional TriggerEvent, and can be created only through package-private
 * factories, which Reconciliation uses. KEEP and QUERY_HOST_INTENT_STATE carry no event. APPLY and
 * CONFIRM_UNSUBMITTED carry the event to record.
 */
package soltenix.trigger.model;

/** The result of reconciling one observed fact against the recorded state. */
public final class ReconcileDecision {

    public enum Action {
        /** Fact unavailable — keep recorded state, correct nothing. */
        KEEP,
        /** Observed or inferred fact changes the recorded state. */
        APPLY,
        /** The host intent state is needed before a decision can be made. */
        QUERY_HOST_INTENT_STATE,
        /** Apply the skip only once the delivery is confirmed as unsubmitted. */
        CONFIRM_UNSUBMITTED
    }

    private final Action action;
    private final TriggerEvent event;

    private ReconcileDecision(Action action, TriggerEvent event) {
        this.action = action;
        this.event = event;
    }

    /**
     * Package-private, so code outside this package can read decisions but cannot create them.
     */
    static ReconcileDecision keep() {
        return new ReconcileDecision(Action.KEEP, null);
    }

    static ReconcileDecision apply(TriggerEvent event) {
        return new ReconcileDecision(Action.APPLY, event);
    }

    static ReconcileDecision queryHostIntentState() {
        return new ReconcileDecision(Action.QUERY_HOST_INTENT_STATE, null);
    }

    /**
     * The event is carried now but is meant to be recorded only after the confirmation that the
     * action describes.
     */
    static ReconcileDecision confirmUnsubmitted(TriggerEvent event) {
        return new ReconcileDecision(Action.CONFIRM_UNSUBMITTED, event);
    }

    public Action action() {
        return action;
    }

    /**
     * Complete transition fact, or null for {@link Action#KEEP} and
     * {@link Action#QUERY_HOST_INTENT_STATE}.
     */
    public TriggerEvent event() {
        return event;
    }

    @Override
    public String toString() {
        // The event part is left out when there is no event.
        return "ReconcileDecision{" + action
            + (event == null ? "" : ", " + event) + "}";
    }
}
