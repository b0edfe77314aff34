/*
 * Represents one revision of a trigger firing: its state, timing, outcome and numbered deliveries,
 * with an optional received event. Instances come only from Draft.build, which checks the
 * consistency rules before the private constructor copies the fields. New fires start at revision
 * 1 in PLANNED through planned or plannedEvent; later revisions are made by taking draft(),
 * changing fields and building again. isResolved and isTruncatable read the finished state
 * together with each delivery's hostDone flag.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One firing-plan revision for one trigger occurrence.
 *
 * <p>The aggregate is immutable; {@link Draft#build()} checks that its state,
 * outcome, skip reason and deliveries are consistent.
 */
public final class FireAggregate {

	/**
	 * The revision of a newly planned fire; build rejects anything lower.
	 */
	public static final long INITIAL_REVISION = 1L;

	private final long fireRevision;
	private final String fireId;
	private final String triggerId;
	private final Instant scheduledAt;
	private final FireState state;
	private final long tenure;
	private final Instant plannedAt;
	private final SkipReason skipReason;
	private final FireOutcome outcome;
	private final Instant finishedAt;
	private final List<DeliveryRecord> deliveries;
	private final FireEvent event;

	private FireAggregate(Draft d) {
		fireRevision = d.fireRevision;
		fireId = d.fireId;
		triggerId = d.triggerId;
		scheduledAt = d.scheduledAt;
		state = d.state;
		tenure = d.tenure;
		plannedAt = d.plannedAt;
		skipReason = d.skipReason;
		outcome = d.outcome;
		finishedAt = d.finishedAt;
		// The draft's list is copied so later edits to that draft cannot alter this aggregate.
		deliveries = Collections.unmodifiableList(new ArrayList<>(d.deliveries));
		event = d.event;
	}

	/**
	 * A planned fire of one received external event. The fire id is derived
	 * from the trigger, the event id and the event attempt.
	 */
	public static FireAggregate plannedEvent(String triggerId, FireEvent event, Instant scheduledAt,
			long tenure, Instant now) {
		if (event == null)
			throw new IllegalArgumentException("event is required");
		Draft d = new Draft();
		d.fireRevision = INITIAL_REVISION;
		// The id depends only on trigger, event id and attempt, so the same event at the same
		// attempt always maps to the same fire id, and a new attempt maps to a different one.
		d.fireId = EventFires.fireId(triggerId, event.id(), event.attempt());
		d.triggerId = triggerId;
		d.scheduledAt = scheduledAt;
		d.state = FireState.PLANNED;
		d.tenure = tenure;
		d.plannedAt = now;
		d.event = event;
		return d.build();
	}

	/** The received event of an event fire, or null for a fire planned without one. */
	public FireEvent event() { return event; }

	/**
	 * Here the caller supplies the fire id; with no event, build does not check how it was
	 * derived.
	 */
	public static FireAggregate planned(String fireId, String triggerId, Instant scheduledAt,
			long tenure, Instant now) {
		Draft d = new Draft();
		d.fireRevision = INITIAL_REVISION;
		d.fireId = fireId;
		d.triggerId = triggerId;
		d.scheduledAt = scheduledAt;
		d.state = FireState.PLANNED;
		d.tenure = tenure;
		d.plannedAt = now;
		return d.build();
	}

	public long fireRevision() { return fireRevision; }
	public String fireId() { return fireId; }
	public String triggerId() { return triggerId; }
	public Instant scheduledAt() { return scheduledAt; }
	public FireState state() { return state; }
	public long tenure() { return tenure; }
	public Instant plannedAt() { return plannedAt; }
	public SkipReason skipReason() { return skipReason; }
	public FireOutcome outcome() { return outcome; }
	public Instant finishedAt() { return finishedAt; }
	public List<DeliveryRecord> deliveries() { return deliveries; }

	/**
	 * Linear search by id; returns null when no delivery matches.
	 */
	public DeliveryRecord delivery(String deliveryId) {
		for (DeliveryRecord delivery : deliveries)
			if (delivery.deliveryId().equals(deliveryId))
				return delivery;
		return null;
	}

	public boolean isFinished() { return state == FireState.FINISHED; }

	/** Finished, and no host work remains in any delivery. */
	public boolean isResolved() {
		// A finished fire with no deliveries, such as a fire-level skip, counts as resolved.
		if (!isFinished())
			return false;
		for (DeliveryRecord delivery : deliveries)
			if (!delivery.hostDone())
				return false;
		return true;
	}

	/** Whether terminal fire-detail history may be removed. */
	public boolean isTruncatable() { return isResolved(); }

	/**
	 * Every field is copied as it stands, including fireRevision, which build does not advance.
	 */
	Draft draft() {
		Draft d = new Draft();
		d.fireRevision = fireRevision;
		d.fireId = fireId;
		d.triggerId = triggerId;
		d.scheduledAt = scheduledAt;
		d.state = state;
		d.tenure = tenure;
		d.plannedAt = plannedAt;
		d.skipReason = skipReason;
		d.outcome = outcome;
		d.finishedAt = finishedAt;
		d.deliveries = new ArrayList<>(deliveries);
		d.event = event;
		return d;
	}

	@Override public String toString() {
		return "FireAggregate{" + fireId + ", rev=" + fireRevision + ", " + state.wire()
				+ (outcome == null ? "" : ":" + outcome.wire()) + ", deliveries=" + deliveries + "}";
	}

	static final class Draft {
		long fireRevision;
		String fireId;
		String triggerId;
		Instant scheduledAt;
		FireState state;
		long tenure;
		Instant plannedAt;
		SkipReason skipReason;
		FireOutcome outcome;
		Instant finishedAt;
		List<DeliveryRecord> deliveries = new ArrayList<>();
		FireEvent event;

		FireAggregate build() {
			// For event fires the id is derived again and compared, so a draft cannot keep an
			// event while its id is changed.
			if (event != null && !EventFires.fireId(triggerId, event.id(), event.attempt()).equals(fireId))
				throw new IllegalArgumentException(
						"An event fire's id must be derived from its trigger and event");
			if (fireRevision < INITIAL_REVISION)
				throw new IllegalArgumentException("fireRevision must be at least 1");
			if (!TriggerConstants.isValidId(fireId))
				throw new IllegalArgumentException("Invalid fireId: " + fireId);
			if (!TriggerConstants.isValidId(triggerId))
				throw new IllegalArgumentException("Invalid triggerId: " + triggerId);
			if (scheduledAt == null || plannedAt == null)
				throw new IllegalArgumentException("scheduledAt and plannedAt are required");
			if (state == null)
				throw new IllegalArgumentException("state is required");

			// A planned fire has no deliveries, and an expanded one has at least one.
			if (state == FireState.PLANNED && !deliveries.isEmpty())
				throw new IllegalArgumentException("A planned fire has no deliveries");
			if (state == FireState.EXPANDED && deliveries.isEmpty())
				throw new IllegalArgumentException("An expanded fire has deliveries");

			if (state == FireState.FINISHED) {
				if (outcome == null || finishedAt == null)
					throw new IllegalArgumentException("A finished fire needs an outcome");
				for (DeliveryRecord delivery : deliveries)
					if (!delivery.isTerminal())
						throw new IllegalArgumentException(
								"A finished fire has only terminal deliveries");
				// A fire that finishes with no deliveries must be SKIPPED and carry a skip reason;
				// for example outcome SKIPPED with a null skip reason is rejected.
				if (deliveries.isEmpty() && (skipReason == null
						|| outcome != FireOutcome.SKIPPED))
					throw new IllegalArgumentException(
							"A fire finished without deliveries needs a fire-level skip reason");
			} else if (outcome != null || finishedAt != null)
				throw new IllegalArgumentException("Only a finished fire has an outcome");

			// A skip reason is allowed only when it is fire-level and there are no deliveries, in
			// any state.
			if (skipReason != null && (!skipReason.isFireLevel() || !deliveries.isEmpty()))
				throw new IllegalArgumentException(
						"A fire-level skip reason needs a fire-level reason and no deliveries");

			// Delivery at index 0 must have id deliveryId(fireId, 1), index 1 must have id 2, and
			// so on, so deliveries are numbered from 1 in list order with no gaps.
			for (int i = 0; i < deliveries.size(); i++) {
				String expected = TriggerConstants.deliveryId(fireId, i + 1);
				if (!expected.equals(deliveries.get(i).deliveryId()))
					throw new IllegalArgumentException(
							"Delivery " + (i + 1) + " must be " + expected);
			}
			return new FireAggregate(this);
		}
	}
}
