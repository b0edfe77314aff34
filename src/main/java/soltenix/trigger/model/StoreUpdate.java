/*
 * Pairs the status of one store write with the aggregate the store reports as current.
 */
package soltenix.trigger.model;

/** The outcome of one store write. */
public final class StoreUpdate {

    public enum Status {
        APPLIED,
        REVISION_CONFLICT,
        /** The tenure is no longer current. */
        STALE_TENURE,
        NOT_FOUND,
        ALREADY_EXISTS
    }

    private final Status status;
    private final FireAggregate current;

    /**
     * Only status is checked; current is stored as given and may be null for any status.
     */
    public StoreUpdate(Status status, FireAggregate current) {
        if (status == null) {
            throw new IllegalArgumentException("status is required");
        }
        this.status = status;
        this.current = current;
    }

    public Status status() {
        return status;
    }

    /**
     * True for APPLIED only; every other status, including ALREADY_EXISTS, counts as not applied.
     */
    public boolean applied() {
        return status == Status.APPLIED;
    }

    public FireAggregate current() {
        return current;
    }
}
