/*
 * Immutable value for a host shell's binding report, validated in full at construction. bindingId
 * may be null to mean no binding; protection and confirmedAt are required, and sessionSeq may not
 * be negative. Two reports are equal only when all five fields agree.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.Objects;

/**
 * The binding report the host shell returns: the binding (null while absent), its protection,
 * the shell instance, its session sequence and when it was confirmed.
 */
public final class HostHandshake {
    private final String bindingId;
    private final HostProtection protection;
    private final String shellInstanceId;
    private final long sessionSeq;
    private final Instant confirmedAt;

    public HostHandshake(
        String bindingId,
        HostProtection protection,
        String shellInstanceId,
        long sessionSeq,
        Instant confirmedAt
    ) {
        // Null is allowed and means absent; only a non-null id goes through the text check.
        if (bindingId != null) Strings.requireText(bindingId, "bindingId");
        if (protection == null) throw new IllegalArgumentException("protection is required");
        Strings.requireText(shellInstanceId, "shellInstanceId");
        if (sessionSeq < 0) throw new IllegalArgumentException("sessionSeq must not be negative");
        if (confirmedAt == null) throw new IllegalArgumentException("confirmedAt is required");
        this.bindingId = bindingId;
        this.protection = protection;
        this.shellInstanceId = shellInstanceId;
        this.sessionSeq = sessionSeq;
        this.confirmedAt = confirmedAt;
    }

    public String bindingId() {
        return bindingId;
    }

    public HostProtection protection() {
        return protection;
    }

    public String shellInstanceId() {
        return shellInstanceId;
    }

    public long sessionSeq() {
        return sessionSeq;
    }

    public Instant confirmedAt() {
        return confirmedAt;
    }

    /**
     * Null-aware: with no binding, sameBinding(null) is true and any non-null id gives false.
     */
    public boolean sameBinding(String other) {
        return Objects.equals(bindingId, other);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HostHandshake)) return false;
        HostHandshake that = (HostHandshake) other;
        // Only bindingId needs Objects.equals, because the constructor guarantees the other
        // reference fields are non-null.
        return sessionSeq == that.sessionSeq
            && Objects.equals(bindingId, that.bindingId)
            && protection.equals(that.protection)
            && shellInstanceId.equals(that.shellInstanceId)
            && confirmedAt.equals(that.confirmedAt);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal handshakes hash alike.
        return Objects.hash(bindingId, protection, shellInstanceId, sessionSeq, confirmedAt);
    }
}
