/*
 * Reports the outcome of one machine step: a status, an optional code, the resulting aggregate
 * and, when set, a delivery id, a session update and a remaining countdown. The constructors are
 * package-private, and the five-argument form leaves the countdown null. delivery() resolves the
 * stored id against the aggregate on each call rather than holding a record.
 */
package soltenix.trigger.model;

import java.time.Duration;

/**
 * The result of feeding one observation to the machine: its status, an optional code, the resulting
 * aggregate and, where present, the affected delivery, session update and countdown.
 */
public final class TransitionResult {

    public enum Status {
        APPLIED,
        UNCHANGED,
        REJECTED
    }

    private final Status status;
    private final String code;
    private final FireAggregate aggregate;
    /**
     * Only the id is kept, and the record is looked up in aggregate when delivery() runs, so
     * aggregate must be non-null whenever deliveryId is set.
     */
    private final String deliveryId;
    private final SessionSnapshot.Update sessionUpdate;
    private final Duration countdownRemaining;

    TransitionResult(Status status, String code, FireAggregate aggregate, String deliveryId,
            SessionSnapshot.Update sessionUpdate) {
        this(status, code, aggregate, deliveryId, sessionUpdate, null);
    }

    TransitionResult(Status status, String code, FireAggregate aggregate, String deliveryId,
            SessionSnapshot.Update sessionUpdate, Duration countdownRemaining) {
        this.status = status;
        this.code = code;
        this.aggregate = aggregate;
        this.deliveryId = deliveryId;
        this.sessionUpdate = sessionUpdate;
        this.countdownRemaining = countdownRemaining;
    }

    public Status status() {
        return status;
    }

    /** True when the transition was applied. */
    public boolean written() {
        // UNCHANGED and REJECTED both give false.
        return status == Status.APPLIED;
    }

    public String code() {
        return code;
    }

    public FireAggregate aggregate() {
        return aggregate;
    }

    /** The delivery this result concerns, or null for a Fire-level transition. */
    public DeliveryRecord delivery() {
        // Returns whatever FireAggregate.delivery gives for the stored id.
        return deliveryId == null ? null : aggregate.delivery(deliveryId);
    }

    public SessionSnapshot.Update sessionUpdate() {
        return sessionUpdate;
    }

    /** The remaining countdown carried by this result, or null when there is none. */
    public Duration countdownRemaining() {
        return countdownRemaining;
    }

    @Override
    public String toString() {
        // The code is omitted when null, so a result with no code prints just its status and the
        // aggregate.
        return "TransitionResult{" + status
                + (code == null ? "" : ", " + code)
                + ", " + aggregate + "}";
    }
}
