/*
 * Represents one revision of a delivery of a fire to one target: its state, the tenure and time of
 * its last change, the host contract (exposure, release, handshake or readiness), the submission
 * and the run's result or the reason it was skipped or sent to review. Instances come only from
 * Draft.build, which checks the required fields; FireTransitions makes later revisions by taking
 * draft(), changing fields and building again.
 */
package soltenix.trigger.model;

import java.time.Instant;

/** One delivery of a fire; immutable, changed through {@link Draft}. */
public final class DeliveryRecord {

	private final String deliveryId;
	private final String targetKind;
	private final DeliveryState state;
	private final long tenure;
	private final boolean hostExposed;
	private final boolean released;
	private final Instant updatedAt;
	private final String intentId;
	private final Instant deadline;
	private final HostHandshake handshake;
	private final DeliveryReadiness readiness;
	private final DeliverySubmission submission;
	private final String runId;
	private final String result;
	private final SkipReason skipReason;
	private final String errorCode;
	private final ReviewReason reviewReason;

	private DeliveryRecord(Draft d) {
		deliveryId = d.deliveryId;
		targetKind = d.targetKind;
		state = d.state;
		tenure = d.tenure;
		hostExposed = d.hostExposed;
		released = d.released;
		updatedAt = d.updatedAt;
		intentId = d.intentId;
		deadline = d.deadline;
		handshake = d.handshake;
		readiness = d.readiness;
		submission = d.submission;
		runId = d.runId;
		result = d.result;
		skipReason = d.skipReason;
		errorCode = d.errorCode;
		reviewReason = d.reviewReason;
	}

	/** A new PLANNED delivery, not yet exposed to the host. */
	public static DeliveryRecord planned(String deliveryId, String targetKind, long tenure, Instant now) {
		Draft d = new Draft();
		d.deliveryId = deliveryId;
		d.targetKind = targetKind;
		d.state = DeliveryState.PLANNED;
		d.tenure = tenure;
		d.updatedAt = now;
		return d.build();
	}

	public String deliveryId() { return deliveryId; }
	public String targetKind() { return targetKind; }
	public DeliveryState state() { return state; }
	public long tenure() { return tenure; }
	public boolean hostExposed() { return hostExposed; }
	public boolean released() { return released; }
	public Instant updatedAt() { return updatedAt; }
	public String intentId() { return intentId; }
	public Instant deadline() { return deadline; }
	public HostHandshake handshake() { return handshake; }
	public DeliveryReadiness readiness() { return readiness; }
	public DeliverySubmission submission() { return submission; }
	public String runId() { return runId; }
	public String result() { return result; }
	public SkipReason skipReason() { return skipReason; }
	public String errorCode() { return errorCode; }
	public ReviewReason reviewReason() { return reviewReason; }

	public boolean isHosted() { return TriggerConstants.TARGET_HOSTED.equals(targetKind); }

	public boolean isTerminal() {
		return state == DeliveryState.DONE || state == DeliveryState.SKIPPED
				|| state == DeliveryState.NEEDS_REVIEW;
	}

	/**
	 * No host work remains: the delivery was never exposed to the host, or its exposure was
	 * released.
	 */
	public boolean hostDone() { return !hostExposed || released; }

	/** Every field is copied as it stands. */
	Draft draft() {
		Draft d = new Draft();
		d.deliveryId = deliveryId;
		d.targetKind = targetKind;
		d.state = state;
		d.tenure = tenure;
		d.hostExposed = hostExposed;
		d.released = released;
		d.updatedAt = updatedAt;
		d.intentId = intentId;
		d.deadline = deadline;
		d.handshake = handshake;
		d.readiness = readiness;
		d.submission = submission;
		d.runId = runId;
		d.result = result;
		d.skipReason = skipReason;
		d.errorCode = errorCode;
		d.reviewReason = reviewReason;
		return d;
	}

	@Override public String toString() {
		return "DeliveryRecord{" + deliveryId + ", " + state.wire() + "}";
	}

	static final class Draft {
		String deliveryId;
		String targetKind;
		DeliveryState state;
		long tenure;
		boolean hostExposed;
		boolean released;
		Instant updatedAt;
		String intentId;
		Instant deadline;
		HostHandshake handshake;
		DeliveryReadiness readiness;
		DeliverySubmission submission;
		String runId;
		String result;
		SkipReason skipReason;
		String errorCode;
		ReviewReason reviewReason;

		DeliveryRecord build() {
			if (TriggerConstants.fireIdOf(deliveryId) == null)
				throw new IllegalArgumentException("Invalid deliveryId: " + deliveryId);
			if (targetKind == null || state == null || updatedAt == null)
				throw new IllegalArgumentException("targetKind, state and updatedAt are required");
			return new DeliveryRecord(this);
		}
	}
}
