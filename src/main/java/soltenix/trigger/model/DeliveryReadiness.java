/*
 * Identifies one readiness check by its timestamp and the scheduler tenure in force, as an
 * immutable value. Equality needs both to match, so checks at the same instant under different
 * tenures differ.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.Objects;

/** The identity of a readiness check: when it was checked and under which scheduler tenure. */
public final class DeliveryReadiness {

    private final Instant checkedAt;
    private final long tenure;

    public DeliveryReadiness(Instant checkedAt, long tenure) {
        if (checkedAt == null) {
            throw new IllegalArgumentException("checkedAt is required");
        }
        this.checkedAt = checkedAt;
        this.tenure = tenure;
    }

    public Instant checkedAt() {
        return checkedAt;
    }

    public long tenure() {
        return tenure;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeliveryReadiness)) {
            return false;
        }
        DeliveryReadiness that = (DeliveryReadiness) other;
        // The hash covers the same two fields, which keeps it consistent with equals.
        return tenure == that.tenure && checkedAt.equals(that.checkedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(checkedAt, tenure);
    }

    @Override
    public String toString() {
        return "DeliveryReadiness{" + checkedAt + ", tenure=" + tenure + "}";
    }
}
