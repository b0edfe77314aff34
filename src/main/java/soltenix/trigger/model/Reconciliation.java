/*
 * Maps a delivery record and a ReconcileFacts snapshot to one ReconcileDecision, with no side
 * effects. decide checks the delivery's own state first, then sends hosted deliveries to
 * decideHosted and handles the rest by local run availability, local status, device receipt and
 * host instance. notSent and unknownRecord refine two of those branches, and instanceChanged is
 * shared between them. A corrective result is returned as a TriggerEvent for the caller to record.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.Locale;

/** Pure reconciliation of a delivery record against the observed facts. */
public final class Reconciliation {

    private Reconciliation() {
    }

    public static ReconcileDecision decide(DeliveryRecord delivery, ReconcileFacts facts,
            Instant now) {
        if (delivery == null || facts == null || now == null) {
            throw new IllegalArgumentException("delivery, facts and now are required");
        }
        String id = delivery.deliveryId();

        // Terminal deliveries are never changed, whatever the facts say.
        if (delivery.isTerminal()) {
            return ReconcileDecision.keep();
        }
        // A delivery that never reached submission is skipped as missed, before any fact is looked
        // at.
        if (delivery.state().isPreSubmission()) {
            return ReconcileDecision.apply(TriggerEvent.skip(id, SkipReason.MISSED, null));
        }
        if (delivery.isHosted()) {
            return decideHosted(delivery, facts);
        }

        // Only a PRESENT record goes on to the status checks below.
        switch (facts.localRun()) {
            case UNREADABLE:
                // Can't see the run records this pass: preserve the entry and
                // never conclude anything from an unreadable view.
                return ReconcileDecision.keep();
            case ABSENT:
                // After a submit, a missing run record is read as a host rejection, carrying the
                // host's error code; at startup it counts as missed.
                if (facts.phase() == ReconcileFacts.Phase.AFTER_SUBMIT) {
                    return ReconcileDecision.apply(TriggerEvent.skip(
                        id, SkipReason.SUBMIT_REJECTED, facts.submitErrorCode()));
                }
                return ReconcileDecision.apply(TriggerEvent.skip(id, SkipReason.MISSED, null));
            case PRESENT:
            default:
                break;
        }

        // A null status becomes an empty string, which matches no case in the switch below.
        String localStatus = facts.localStatus() == null ? "" : facts.localStatus();
        // A rejected status or a package not known to be uploaded means the run was not sent, and
        // this is checked before any review or receipt fact.
        if ("rejected".equals(localStatus) || !facts.uploadedPackageDigest()) {
            return notSent(delivery, facts);
        }
        // A review done on the device applies only while the local status is still unknown or
        // interrupted.
        if (facts.reviewedAt() != null && ("unknown".equals(localStatus) || "interrupted".equals(localStatus))) {
            return ReconcileDecision.apply(
                TriggerEvent.markNeedsReview(id, ReviewReason.REVIEWED_ON_DEVICE));
        }

        // The receipt is matched only when deviceAnswered is true; an unanswered receipt is
        // ignored.
        String receipt = facts.receiptState() == null
            ? "" : facts.receiptState().toLowerCase(Locale.ROOT);
        if (facts.deviceAnswered() && "unknown".equals(receipt)) {
            return ReconcileDecision.apply(
                TriggerEvent.markNeedsReview(id, ReviewReason.DEVICE_REPORTED_UNKNOWN));
        }
        if (facts.deviceAnswered() && "interrupted".equals(receipt)) {
            return ReconcileDecision.apply(
                TriggerEvent.markNeedsReview(id, ReviewReason.DEVICE_REPORTED_INTERRUPTED));
        }

        switch (localStatus) {
            case "succeeded":
            case "failed":
            case "cancelled":
            case "expired":
                return ReconcileDecision.apply(
                    TriggerEvent.markDone(id, facts.runId(), localStatus));
            case "pending":
            case "accepted":
            case "running":
                // A delivery already in UNKNOWN stays unknown rather than moving back to running.
                if (delivery.state() == DeliveryState.UNKNOWN) {
                    return ReconcileDecision.apply(TriggerEvent.markUnknown(id, facts.runId()));
                }
                return ReconcileDecision.apply(TriggerEvent.markRunning(id, facts.runId()));
            case "unknown":
                return unknownRecord(delivery, facts, now);
            default:
                break;
        }
        // Reached only for a status that none of the cases above recognised.
        if (instanceChanged(facts)) {
            return ReconcileDecision.apply(
                TriggerEvent.markNeedsReview(id, ReviewReason.HOST_INSTANCE_CHANGED));
        }
        return ReconcileDecision.apply(TriggerEvent.markUnknown(id, facts.runId()));
    }

    /**
     * A hosted delivery is judged by the hosted run state and outcome rather than by the local
     * status. Apart from the missing-record case, UNREADABLE keeps the delivery and ABSENT handles
     * the phase as decide does.
     */
    private static ReconcileDecision decideHosted(DeliveryRecord delivery,
            ReconcileFacts facts) {
        String id = delivery.deliveryId();
        switch (facts.localRun()) {
            case PRESENT:
                break;
            case UNREADABLE:
                return ReconcileDecision.keep();
            case ABSENT:
            default:
                if (facts.phase() == ReconcileFacts.Phase.AFTER_SUBMIT) {
                    return ReconcileDecision.apply(TriggerEvent.skip(
                        id, SkipReason.SUBMIT_REJECTED, facts.submitErrorCode()));
                }
                // The hosted run record is gone; keep the delivery for review.
                return ReconcileDecision.apply(TriggerEvent.markNeedsReview(
                    id, ReviewReason.RUN_RECORD_MISSING, "INTENT_ROW_MISSING"));
        }

        String hostedState = facts.hostedRunState();
        // Throws instead of deciding when a present hosted run has no state.
        if (hostedState == null) {
            // Misuse, not data: a present hosted run needs its host run state.
            throw new IllegalArgumentException(
                "A present hosted run needs hostedRun(state, outcome)");
        }
        // Any state other than finished counts as still in progress.
        if (!"finished".equals(hostedState)) {
            if (delivery.state() == DeliveryState.UNKNOWN) {
                return ReconcileDecision.apply(TriggerEvent.markUnknown(id, facts.runId()));
            }
            return ReconcileDecision.apply(TriggerEvent.markRunning(id, facts.runId()));
        }
        // A null outcome becomes an empty string and falls into the default review branch.
        String outcome = facts.hostedRunOutcome() == null ? "" : facts.hostedRunOutcome();
        switch (outcome) {
            case "succeeded":
            case "failed":
            case "cancelled":
            case "rejected":
            case "expired":
                return ReconcileDecision.apply(TriggerEvent.markDone(
                    id, facts.runId(), outcome, facts.localErrorCode()));
            default:
                // Finished, but with an outcome outside the known vocabulary.
                return ReconcileDecision.apply(TriggerEvent.markNeedsReview(
                    id, ReviewReason.RUN_OUTCOME_UNKNOWN, facts.localErrorCode()));
        }
    }

    /**
     * Turns a run that was not sent into a skip. A session change during SUBMITTING becomes
     * HOST_UNAVAILABLE if the shell instance changed, or LOCKED otherwise. Any other code is
     * reported as a submit rejection.
     */
    private static ReconcileDecision notSent(DeliveryRecord delivery, ReconcileFacts facts) {
        String id = delivery.deliveryId();
        String code = facts.localErrorCode();
        if ("TRIGGER_SESSION_CHANGED".equals(code)
                && delivery.state() == DeliveryState.SUBMITTING) {
            SkipReason reason = facts.shellInstanceChanged()
                ? SkipReason.HOST_UNAVAILABLE : SkipReason.LOCKED;
            return ReconcileDecision.apply(TriggerEvent.skip(id, reason, code));
        }
        // RUN_NOT_SUBMITTED is reported under the code INTENT_NOT_FOUND.
        if ("RUN_NOT_SUBMITTED".equals(code)) {
            code = "INTENT_NOT_FOUND";
        }
        return ReconcileDecision.apply(
            TriggerEvent.skip(id, SkipReason.SUBMIT_REJECTED, code));
    }

    /**
     * Resolves a local run whose status is unknown. With no current host instance it stays
     * unknown. A changed instance needs review. After approval expiry the host intent state must
     * be known before deciding.
     */
    private static ReconcileDecision unknownRecord(DeliveryRecord delivery,
            ReconcileFacts facts, Instant now) {
        String id = delivery.deliveryId();
        if (facts.currentHostInstanceId() == null) {
            return ReconcileDecision.apply(TriggerEvent.markUnknown(id, facts.runId()));
        }
        if (instanceChanged(facts)) {
            return ReconcileDecision.apply(
                TriggerEvent.markNeedsReview(id, ReviewReason.HOST_INSTANCE_CHANGED));
        }
        // Exactly at the expiry instant, isAfter is false, so the approval still counts as valid.
        if (facts.approvalExpiresAt() != null && now.isAfter(facts.approvalExpiresAt())) {
            // The approval has expired: ask the host for the intent state first.
            if (facts.hostIntentState() == null) {
                return ReconcileDecision.queryHostIntentState();
            }
            if (facts.hostIntentState() == HostIntentState.MISSING) {
                return ReconcileDecision.confirmUnsubmitted(TriggerEvent.skip(
                    id, SkipReason.SUBMIT_REJECTED, "INTENT_NOT_FOUND"));
            }
        }
        // Reached as well when the intent state is known and is not MISSING.
        return ReconcileDecision.apply(TriggerEvent.markUnknown(id, facts.runId()));
    }

    private static boolean instanceChanged(ReconcileFacts facts) {
        // Without a current instance id, this never reports a change; a null recorded id with a
        // non-null current id does count as a change.
        return facts.currentHostInstanceId() != null
                && !facts.currentHostInstanceId().equals(facts.recordHostInstanceId());
    }
}
