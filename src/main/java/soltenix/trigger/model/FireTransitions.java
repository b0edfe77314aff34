/*
 * Computes the next state of a fire and its deliveries from one event, as a pure function of the
 * current aggregate, the event and a context that supplies the current tenure, the clock, the
 * session snapshot and countdown data. next checks its arguments, handles the four fire-wide
 * events directly, and otherwise looks up the addressed delivery and dispatches to a per-event
 * handler. Handlers either return UNCHANGED or REJECTED with the given aggregate as is and a
 * reason code, or build a draft and go through replace and applied. applied bumps the fire
 * revision and finishes an EXPANDED fire once aggregateOutcome finds every delivery terminal.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.List;

/** Pure transition matrix. It never performs I/O. */
public final class FireTransitions {

    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private FireTransitions() {
    }

    /**
     * A null argument throws IllegalArgumentException. Expand, SkipFire, WriteOff and
     * HostInstanceChanged act on the whole fire and are handled without a delivery lookup. Every
     * other event is routed by its deliveryId, and an event type matched by none of the branches
     * throws.
     */
    public static TransitionResult next(
            FireAggregate aggregate,
            TriggerEvent event,
            TransitionContext context) {
        if (aggregate == null || event == null || context == null) {
            throw new IllegalArgumentException("aggregate, event and context are required");
        }
        if (event instanceof TriggerEvent.Expand evt) {
            return expand(aggregate, evt, context);
        }
        if (event instanceof TriggerEvent.SkipFire evt) {
            return skipFire(aggregate, evt, context);
        }
        if (event instanceof TriggerEvent.WriteOff evt) {
            return writeOff(aggregate, evt, context);
        }
        if (event instanceof TriggerEvent.HostInstanceChanged evt) {
            return hostInstanceChanged(aggregate, evt, context);
        }

        // A missing delivery gives REJECTED with DELIVERY_NOT_FOUND and no deliveryId in the
        // result, before any type-specific check runs.
        DeliveryRecord delivery = aggregate.delivery(event.deliveryId());
        if (delivery == null) {
            return result(TransitionResult.Status.REJECTED, "DELIVERY_NOT_FOUND", aggregate, null, null);
        }
        if (event instanceof TriggerEvent.AwaitHost evt) {
            return awaitHost(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.HostConfirm evt) {
            return hostConfirm(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.HostedReady evt) {
            return hostedReady(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.HostRelease evt) {
            return hostRelease(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.BeginSubmit evt) {
            return beginSubmit(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.MarkRunning evt) {
            return markRunning(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.MarkUnknown evt) {
            return markUnknown(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.MarkDone evt) {
            return markDone(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.MarkNeedsReview evt) {
            return markNeedsReview(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.Skip evt) {
            return skip(aggregate, delivery, evt, context);
        }
        if (event instanceof TriggerEvent.ExpireIfPastDeadline) {
            return expire(aggregate, delivery, context);
        }
        throw new IllegalArgumentException("Unsupported event: " + event.getClass().getName());
    }

    /**
     * Allowed only from a PLANNED fire whose tenure equals the current one. Every target kind is
     * checked before the count, so ["hosted", "other"] and ["hosted", "hosted"] both end as
     * ILLEGAL_TRANSITION.
     */
    private static TransitionResult expand(
            FireAggregate aggregate,
            TriggerEvent.Expand event,
            TransitionContext context) {
        if (aggregate.state() != FireState.PLANNED) {
            return notPlanned(aggregate);
        }
        if (aggregate.tenure() != context.currentTenure()) {
            return rejected(aggregate, null, "STALE_TENURE");
        }
        for (String targetKind : event.targetKinds()) {
            if (!"this-device".equals(targetKind)
                    && !"hosted".equals(targetKind)) {
                return rejected(aggregate, null, "ILLEGAL_TRANSITION");
            }
        }
        if (event.targetKinds().size() > 1) {
            return rejected(aggregate, null, "ILLEGAL_TRANSITION");
        }
        FireAggregate.Draft draft = aggregate.draft();
        // No targets finishes the fire at once as SKIPPED with NO_TARGET. One target moves the
        // fire to EXPANDED with a single PLANNED delivery numbered 1. For example, ["hosted"]
        // yields one hosted delivery stamped with the current tenure and time.
        if (event.targetKinds().isEmpty()) {
            finishSkipped(draft, SkipReason.NO_TARGET, context);
        } else {
            draft.state = FireState.EXPANDED;
            draft.deliveries.add(DeliveryRecord.planned(
                    TriggerConstants.deliveryId(aggregate.fireId(), 1),
                    event.targetKinds().get(0),
                    context.currentTenure(),
                    context.now()));
        }
        // For the new EXPANDED fire, aggregateOutcome returns null because the only delivery is
        // PLANNED, so the fire stays EXPANDED.
        return applied(aggregate, draft, context, null, null, null);
    }

    /**
     * Same PLANNED rule as expand, but a reason for which isWriteOff is true bypasses the tenure
     * check, so a stale fire can still be closed by a write-off.
     */
    private static TransitionResult skipFire(
            FireAggregate aggregate,
            TriggerEvent.SkipFire event,
            TransitionContext context) {
        if (aggregate.state() != FireState.PLANNED) {
            return notPlanned(aggregate);
        }
        if (aggregate.tenure() != context.currentTenure() && !event.reason().isWriteOff()) {
            return rejected(aggregate, null, "STALE_TENURE");
        }
        FireAggregate.Draft draft = aggregate.draft();
        finishSkipped(draft, event.reason(), context);
        return applied(aggregate, draft, context, null, null, null);
    }

    /**
     * A finished fire is UNCHANGED with no code, and a PLANNED fire is finished as skipped without
     * any tenure check. For an expanded fire, only deliveries that are still before submission are
     * skipped with the write-off reason. Submitted ones keep their state, and applied may then
     * finish the fire if all deliveries are terminal.
     */
    private static TransitionResult writeOff(
            FireAggregate aggregate,
            TriggerEvent.WriteOff event,
            TransitionContext context) {
        if (aggregate.state() == FireState.FINISHED) {
            return unchanged(aggregate, null, null);
        }
        FireAggregate.Draft draft = aggregate.draft();
        if (aggregate.state() == FireState.PLANNED) {
            finishSkipped(draft, event.reason(), context);
            return applied(aggregate, draft, context, null, null, null);
        }
        boolean changed = false;
        for (int i = 0; i < draft.deliveries.size(); i++) {
            DeliveryRecord delivery = draft.deliveries.get(i);
            if (delivery.state().isPreSubmission()) {
                draft.deliveries.set(i, skipped(delivery, event.reason(), null, context));
                changed = true;
            }
        }
        // When every delivery was already past submission, nothing is written and the revision is
        // not bumped.
        if (!changed) {
            return unchanged(aggregate, null, null);
        }
        return applied(aggregate, draft, context, null, null, null);
    }

    /**
     * Skips, with HOST_UNAVAILABLE, every non-hosted HOST_READY delivery of the current tenure
     * whose handshake names a different shell instance than the event. The fire state is not
     * checked. Within this class only hostConfirm moves a non-hosted delivery to HOST_READY, and
     * it always sets the handshake that the equals call here reads.
     */
    private static TransitionResult hostInstanceChanged(
            FireAggregate aggregate,
            TriggerEvent.HostInstanceChanged event,
            TransitionContext context) {
        FireAggregate.Draft draft = aggregate.draft();
        boolean changed = false;
        for (int i = 0; i < draft.deliveries.size(); i++) {
            DeliveryRecord delivery = draft.deliveries.get(i);
            if (delivery.state() == DeliveryState.HOST_READY && !delivery.isHosted()
                    && delivery.tenure() == context.currentTenure()
                    && !delivery.handshake().shellInstanceId().equals(event.shellInstanceId())) {
                draft.deliveries.set(i, skipped(delivery, SkipReason.HOST_UNAVAILABLE, null, context));
                changed = true;
            }
        }
        if (!changed) {
            return unchanged(aggregate, null, null);
        }
        return applied(aggregate, draft, context, null, null, null);
    }

    /**
     * Moves a PLANNED delivery of the current tenure to AWAITING_HOST and records the intent and
     * deadline. The deadline is what hostedReady, hostConfirm, beginSubmit and expire compare
     * against.
     */
    private static TransitionResult awaitHost(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.AwaitHost event,
            TransitionContext context) {
        if (delivery.state() != DeliveryState.PLANNED) {
            return notFrom(aggregate, delivery);
        }
        if (delivery.tenure() != context.currentTenure()) {
            return rejected(aggregate, delivery.deliveryId(), "STALE_TENURE");
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.AWAITING_HOST;
        d.intentId = event.intentId();
        d.deadline = event.deadline();
        // Only non-hosted deliveries are marked as exposed. hostRelease acts only on exposed
        // deliveries, so for a hosted one it depends on hostExposed already holding true.
        if (!delivery.isHosted()) {
            d.hostExposed = true;
        }
        d.tenure = context.currentTenure();
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * Only for hosted deliveries. Outside AWAITING_HOST, a HOST_READY delivery whose accepted
     * readiness has the same tenure as the event treats the event as a replay and returns
     * UNCHANGED. Any other state goes to notFrom.
     */
    private static TransitionResult hostedReady(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.HostedReady event,
            TransitionContext context) {
        if (!delivery.isHosted()) {
            return rejected(aggregate, delivery.deliveryId(), "ILLEGAL_TRANSITION");
        }
        if (delivery.state() != DeliveryState.AWAITING_HOST) {
            DeliveryReadiness accepted = delivery.readiness();
            if (accepted != null && delivery.state() == DeliveryState.HOST_READY
                    && accepted.tenure() == event.tenure()) {
                return unchanged(aggregate, delivery.deliveryId(), null);
            }
            return notFrom(aggregate, delivery);
        }
        // isAfter is strict, so a check exactly at the deadline still counts. With a deadline of
        // 10:00, checkedAt 10:00 passes, while checkedAt 10:00:01 makes the delivery stale.
        boolean stale = event.tenure() != context.currentTenure()
                || delivery.tenure() != context.currentTenure()
                || context.now().isAfter(delivery.deadline())
                || event.checkedAt().isAfter(delivery.deadline());
        // A stale handshake is still APPLIED: the delivery becomes SKIPPED, and the result carries
        // HANDSHAKE_STALE as its code.
        if (stale) {
            return replace(aggregate, skipped(
                    delivery, SkipReason.HANDSHAKE_STALE, null, context), context, "HANDSHAKE_STALE", null);
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.HOST_READY;
        d.readiness = new DeliveryReadiness(event.checkedAt(), event.tenure());
        d.tenure = context.currentTenure();
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * Only for non-hosted deliveries. The session is merged with the event's report before any
     * state check, and that update is returned with every outcome below, including rejections, so
     * the reported session is kept even when the confirm fails.
     */
    private static TransitionResult hostConfirm(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.HostConfirm event,
            TransitionContext context) {
        if (delivery.isHosted()) {
            return rejected(aggregate, delivery.deliveryId(), "ILLEGAL_TRANSITION");
        }
        SessionSnapshot.Update session = context.session().merge(event.asReport());
        // A pending countdown rejects the confirm before any other check and leaves the delivery as it is.
        if (delivery.state() == DeliveryState.AWAITING_HOST && context.countdownPending()) {
            // This is the only result built with a countdown remaining value. The other results go
            // through result, which passes none.
            return new TransitionResult(
                    TransitionResult.Status.REJECTED, "COUNTDOWN_PENDING", aggregate,
                    delivery.deliveryId(), session, context.countdownRemaining());
        }
        // A confirm for a delivery that is no longer awaiting is UNCHANGED when a handshake was
        // already accepted. A matching binding is a silent replay, and a different one gets
        // HANDSHAKE_ALREADY_ACCEPTED. Without a handshake it is REJECTED, with LOCKED only when
        // the delivery was skipped for LOCKED.
        if (delivery.state() != DeliveryState.AWAITING_HOST) {
            HostHandshake accepted = delivery.handshake();
            if (accepted != null) {
                String code = accepted.sameBinding(event.bindingId())
                        ? null
                        : "HANDSHAKE_ALREADY_ACCEPTED";
                return result(
                        TransitionResult.Status.UNCHANGED, code, aggregate,
                        delivery.deliveryId(), session);
            }
            String code = delivery.state() == DeliveryState.SKIPPED
                    && delivery.skipReason() == SkipReason.LOCKED
                    ? "LOCKED"
                    : "HANDSHAKE_STALE";
            return result(
                    TransitionResult.Status.REJECTED, code, aggregate,
                    delivery.deliveryId(), session);
        }
        SessionSnapshot merged = session.snapshot();
        SkipReason failure = null;
        // Failures are checked in order: tenure, deadline, the event's own LOCKED state, then
        // whether the merged session is still at the event's shell instance and sequence. For a
        // position mismatch, a merged session that is LOCKED yields LOCKED and anything else
        // yields HANDSHAKE_STALE.
        if (event.tenure() != context.currentTenure()
                || delivery.tenure() != context.currentTenure()) {
            failure = SkipReason.HANDSHAKE_STALE;
        } else if (context.now().isAfter(delivery.deadline())) {
            failure = SkipReason.HANDSHAKE_STALE;
        } else if (event.sessionState() == SessionState.LOCKED) {
            failure = SkipReason.LOCKED;
        } else if (!merged.samePosition(event.shellInstanceId(), event.sessionSeq())) {
            failure = merged.state() == SessionState.LOCKED
                    ? SkipReason.LOCKED
                    : SkipReason.HANDSHAKE_STALE;
        }
        // A failed confirm is APPLIED as a skip of the delivery, with the code mirroring the skip
        // reason.
        if (failure != null) {
            String code = failure == SkipReason.LOCKED
                    ? "LOCKED"
                    : "HANDSHAKE_STALE";
            return replace(aggregate, skipped(delivery, failure, null, context),
                    context, code, session);
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.HOST_READY;
        // The accepted handshake stores the shell instance and session sequence. beginSubmit later
        // requires the live session to still match both.
        d.handshake = new HostHandshake(
                event.bindingId(), event.protection(),
                event.shellInstanceId(), event.sessionSeq(), context.now());
        d.tenure = context.currentTenure();
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, session);
    }

    /**
     * Acts only on a delivery that was exposed to the host and not yet released, so a repeated
     * release is UNCHANGED. Every path that gets past the guards sets released, which is what
     * makes the repeat harmless.
     */
    private static TransitionResult hostRelease(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.HostRelease event,
            TransitionContext context) {
        if (!delivery.hostExposed() || delivery.released()) {
            return unchanged(aggregate, delivery.deliveryId(), null);
        }
        // A cancel outside AWAITING_HOST leaves a live delivery untouched.
        if (event.reason() == HostReleaseReason.CANCELLED
                && delivery.state() != DeliveryState.AWAITING_HOST && !delivery.isTerminal()) {
            return unchanged(aggregate, delivery.deliveryId(), null);
        }
        DeliveryRecord.Draft d;
        // A delivery still awaiting the host is skipped. Within the current tenure it takes the
        // release reason's own skip reason and error code. From an older tenure it gets
        // HANDSHAKE_STALE and no error code. Any other state only has its timestamp and released
        // flag changed.
        if (delivery.state() == DeliveryState.AWAITING_HOST) {
            boolean current = delivery.tenure() == context.currentTenure();
            SkipReason reason = current ? event.reason().skipReason() : SkipReason.HANDSHAKE_STALE;
            d = skipped(delivery, reason, current ? event.reason().errorCode() : null, context).draft();
        } else {
            d = delivery.draft();
            d.updatedAt = context.now();
        }
        d.released = true;
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * Only from HOST_READY. Tenure and deadline are checked for both kinds, and only non-hosted
     * deliveries are then checked against the live session. An unreported session or a different
     * shell instance means HOST_UNAVAILABLE, while a changed session sequence means LOCKED. A
     * failure is APPLIED as a skip with no code.
     */
    private static TransitionResult beginSubmit(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.BeginSubmit event,
            TransitionContext context) {
        if (delivery.state() != DeliveryState.HOST_READY) {
            return notFrom(aggregate, delivery);
        }
        SkipReason failure = null;
        SessionSnapshot session = context.session();
        HostHandshake handshake = delivery.handshake();
        if (delivery.tenure() != context.currentTenure()
                || context.now().isAfter(delivery.deadline())) {
            failure = SkipReason.HANDSHAKE_STALE;
        } else if (delivery.isHosted()) {
            // This branch only stops the session checks for hosted deliveries, which have no
            // handshake to compare.
            failure = null;
        } else if (!session.isReported()
                || !handshake.shellInstanceId().equals(session.shellInstanceId())) {
            failure = SkipReason.HOST_UNAVAILABLE;
        } else if (session.sessionSeq() != handshake.sessionSeq()) {
            failure = SkipReason.LOCKED;
        }
        if (failure != null) {
            return replace(aggregate, skipped(delivery, failure, null, context), context, null, null);
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.SUBMITTING;
        d.submission = event.submission();
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * A repeat of MarkRunning on a RUNNING delivery can only fill in a missing run id. A null run
     * id in the event keeps whatever run id the delivery already has.
     */
    private static TransitionResult markRunning(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.MarkRunning event,
            TransitionContext context) {
        if (delivery.state() == DeliveryState.RUNNING) {
            return fillRunId(aggregate, delivery, event.runId(), context);
        }
        if (delivery.state() != DeliveryState.SUBMITTING) {
            return notFrom(aggregate, delivery);
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.RUNNING;
        if (event.runId() != null) {
            d.runId = event.runId();
        }
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * Allowed from SUBMITTING or RUNNING, and a repeat on an UNKNOWN delivery can only fill in a
     * missing run id.
     */
    private static TransitionResult markUnknown(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.MarkUnknown event,
            TransitionContext context) {
        if (delivery.state() == DeliveryState.UNKNOWN) {
            return fillRunId(aggregate, delivery, event.runId(), context);
        }
        if (delivery.state() != DeliveryState.SUBMITTING && delivery.state() != DeliveryState.RUNNING) {
            return notFrom(aggregate, delivery);
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.UNKNOWN;
        if (event.runId() != null) {
            d.runId = event.runId();
        }
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * Allowed from any submitted, non-terminal state. The result is always overwritten, even with
     * null, while the run id and error code are replaced only when the event carries them.
     */
    private static TransitionResult markDone(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.MarkDone event,
            TransitionContext context) {
        if (!delivery.state().isSubmittedNonTerminal()) {
            return notFrom(aggregate, delivery);
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.DONE;
        d.result = event.result();
        if (event.runId() != null) {
            d.runId = event.runId();
        }
        if (event.errorCode() != null) {
            d.errorCode = event.errorCode();
        }
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * Besides the state rule, the review reason must be allowed for the delivery's target kind, or
     * the event gets REASON_NOT_ALLOWED.
     */
    private static TransitionResult markNeedsReview(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.MarkNeedsReview event,
            TransitionContext context) {
        if (!delivery.state().isSubmittedNonTerminal()) {
            return notFrom(aggregate, delivery);
        }
        if (!event.reason().isAllowedFor(delivery.targetKind())) {
            return rejected(aggregate, delivery.deliveryId(), "REASON_NOT_ALLOWED");
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.NEEDS_REVIEW;
        d.reviewReason = event.reason();
        if (event.errorCode() != null) {
            d.errorCode = event.errorCode();
        }
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * A terminal delivery is UNCHANGED. Otherwise the reason must suit the target kind. Before
     * submission, SUBMIT_REJECTED is refused, and a stale tenure is refused unless the reason is a
     * write-off. After submission, submittedSkipAllowed decides.
     */
    private static TransitionResult skip(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TriggerEvent.Skip event,
            TransitionContext context) {
        if (delivery.isTerminal()) {
            return unchanged(aggregate, delivery.deliveryId(), "TERMINAL_STATE");
        }
        SkipReason reason = event.reason();
        if (!reason.isAllowedFor(delivery.targetKind())) {
            return rejected(aggregate, delivery.deliveryId(), "REASON_NOT_ALLOWED");
        }
        if (delivery.state().isPreSubmission()) {
            if (reason == SkipReason.SUBMIT_REJECTED) {
                return rejected(aggregate, delivery.deliveryId(), "REASON_NOT_ALLOWED");
            }
            if (delivery.tenure() != context.currentTenure() && !reason.isWriteOff()) {
                return rejected(aggregate, delivery.deliveryId(), "STALE_TENURE");
            }
        } else if (!submittedSkipAllowed(delivery.state(), reason)) {
            return rejected(aggregate, delivery.deliveryId(), "REASON_NOT_ALLOWED");
        }
        return replace(aggregate, skipped(delivery, reason, event.errorCode(), context), context, null, null);
    }

    /**
     * SUBMIT_REJECTED and MISSED are accepted from any submitted state, while LOCKED and
     * HOST_UNAVAILABLE are accepted only while SUBMITTING. For example, RUNNING with LOCKED
     * returns false, which skip turns into REASON_NOT_ALLOWED.
     */
    private static boolean submittedSkipAllowed(DeliveryState state, SkipReason reason) {
        return reason == SkipReason.SUBMIT_REJECTED
                || reason == SkipReason.MISSED
                || (state == DeliveryState.SUBMITTING
                        && (reason == SkipReason.LOCKED || reason == SkipReason.HOST_UNAVAILABLE));
    }

    /**
     * Only deliveries waiting on the host, in AWAITING_HOST or HOST_READY, expire, and only
     * strictly after the deadline. Everything else is UNCHANGED, with TERMINAL_STATE for terminal
     * ones.
     */
    private static TransitionResult expire(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            TransitionContext context) {
        if (delivery.isTerminal()) {
            return unchanged(aggregate, delivery.deliveryId(), "TERMINAL_STATE");
        }
        boolean waiting = delivery.state() == DeliveryState.AWAITING_HOST
                || delivery.state() == DeliveryState.HOST_READY;
        if (!waiting || !context.now().isAfter(delivery.deadline())) {
            return unchanged(aggregate, delivery.deliveryId(), null);
        }
        // LOCKED is chosen only for a non-hosted, current-tenure delivery still awaiting the host
        // while the session is LOCKED. A HOST_READY or hosted delivery past its deadline always
        // gets HANDSHAKE_STALE.
        SkipReason reason = !delivery.isHosted()
                && delivery.state() == DeliveryState.AWAITING_HOST
                && delivery.tenure() == context.currentTenure()
                && context.session().state() == SessionState.LOCKED
                ? SkipReason.LOCKED
                : SkipReason.HANDSHAKE_STALE;
        return replace(aggregate, skipped(delivery, reason, null, context), context, null, null);
    }

    /**
     * Never overwrites an existing run id. A delivery holding "r1" that receives "r2" stays
     * UNCHANGED, and only a delivery with no run id takes a non-null one.
     */
    private static TransitionResult fillRunId(
            FireAggregate aggregate,
            DeliveryRecord delivery,
            String runId,
            TransitionContext context) {
        if (runId == null || runId.equals(delivery.runId()) || delivery.runId() != null) {
            return unchanged(aggregate, delivery.deliveryId(), null);
        }
        DeliveryRecord.Draft d = delivery.draft();
        d.runId = runId;
        d.updatedAt = context.now();
        return replace(aggregate, d.build(), context, null, null);
    }

    /**
     * Builds the skipped copy of a delivery without putting it into the aggregate; callers do that
     * through replace or the draft list. The error code is always overwritten, so a null argument
     * clears any earlier code.
     */
    private static DeliveryRecord skipped(
            DeliveryRecord delivery,
            SkipReason reason,
            String errorCode,
            TransitionContext context) {
        DeliveryRecord.Draft d = delivery.draft();
        d.state = DeliveryState.SKIPPED;
        d.skipReason = reason;
        d.errorCode = errorCode;
        d.updatedAt = context.now();
        return d.build();
    }

    /**
     * Finishes the fire itself as SKIPPED and leaves the deliveries as they are, which suits a
     * PLANNED fire, where none have been planned yet.
     */
    private static void finishSkipped(
            FireAggregate.Draft draft,
            SkipReason reason,
            TransitionContext context) {
        draft.state = FireState.FINISHED;
        draft.skipReason = reason;
        draft.outcome = FireOutcome.SKIPPED;
        draft.finishedAt = context.now();
    }

    /**
     * Copies the draft's list into a new ArrayList and swaps every entry with the same deliveryId,
     * so the list the draft started with is not modified. The result always names the updated
     * delivery.
     */
    private static TransitionResult replace(
            FireAggregate aggregate,
            DeliveryRecord updated,
            TransitionContext context,
            String code,
            SessionSnapshot.Update session) {
        FireAggregate.Draft draft = aggregate.draft();
        List<DeliveryRecord> deliveries = new ArrayList<>(draft.deliveries);
        for (int i = 0; i < deliveries.size(); i++) {
            if (deliveries.get(i).deliveryId().equals(updated.deliveryId())) {
                deliveries.set(i, updated);
            }
        }
        draft.deliveries = deliveries;
        return applied(aggregate, draft, context, code, updated.deliveryId(), session);
    }

    /**
     * Every applied transition raises the fire revision by exactly one, for example from 4 to 5,
     * whether or not the fire finishes here.
     */
    private static TransitionResult applied(
            FireAggregate aggregate,
            FireAggregate.Draft draft,
            TransitionContext context,
            String code,
            String deliveryId,
            SessionSnapshot.Update session) {
        draft.fireRevision = aggregate.fireRevision() + 1L;
        // Only an EXPANDED fire is finished here. A fire already FINISHED, or set to FINISHED by
        // finishSkipped, keeps its outcome and finish time.
        if (draft.state == FireState.EXPANDED) {
            FireOutcome outcome = aggregateOutcome(draft.deliveries);
            if (outcome != null) {
                draft.state = FireState.FINISHED;
                draft.outcome = outcome;
                draft.finishedAt = context.now();
            }
        }
        return result(TransitionResult.Status.APPLIED, code, draft.build(), deliveryId, session);
    }

    /**
     * Returns null while the list is empty or any delivery is not terminal. A single NEEDS_REVIEW
     * outranks everything. Terminal states other than DONE and NEEDS_REVIEW count as skipped. So
     * {DONE, DONE} gives COMPLETED, {SKIPPED} gives SKIPPED, {DONE, SKIPPED} gives PARTIAL, and
     * {DONE, NEEDS_REVIEW} gives NEEDS_REVIEW.
     */
    static FireOutcome aggregateOutcome(List<DeliveryRecord> deliveries) {
        if (deliveries.isEmpty()) {
            return null;
        }
        boolean review = false;
        int done = 0;
        int skipped = 0;
        for (DeliveryRecord delivery : deliveries) {
            if (!delivery.isTerminal()) {
                return null;
            }
            if (delivery.state() == DeliveryState.NEEDS_REVIEW) {
                review = true;
            } else if (delivery.state() == DeliveryState.DONE) {
                done++;
            } else {
                skipped++;
            }
        }
        if (review) {
            return FireOutcome.NEEDS_REVIEW;
        }
        if (skipped == 0) {
            return FireOutcome.COMPLETED;
        }
        if (done == 0) {
            return FireOutcome.SKIPPED;
        }
        return FireOutcome.PARTIAL;
    }

    /**
     * A finished fire answers UNCHANGED, so a replayed event is harmless. An EXPANDED fire gets
     * ILLEGAL_TRANSITION.
     */
    private static TransitionResult notPlanned(FireAggregate aggregate) {
        return aggregate.state() == FireState.FINISHED
                ? unchanged(aggregate, null, "TERMINAL_STATE")
                : rejected(aggregate, null, "ILLEGAL_TRANSITION");
    }

    /**
     * Same split at delivery level: terminal deliveries give UNCHANGED with TERMINAL_STATE, and
     * live deliveries in the wrong state give REJECTED.
     */
    private static TransitionResult notFrom(FireAggregate aggregate, DeliveryRecord delivery) {
        return delivery.isTerminal()
                ? unchanged(aggregate, delivery.deliveryId(), "TERMINAL_STATE")
                : rejected(aggregate, delivery.deliveryId(), "ILLEGAL_TRANSITION");
    }

    private static TransitionResult unchanged(FireAggregate aggregate, String deliveryId, String code) {
        return result(TransitionResult.Status.UNCHANGED, code, aggregate, deliveryId, null);
    }

    private static TransitionResult rejected(FireAggregate aggregate, String deliveryId, String code) {
        return result(TransitionResult.Status.REJECTED, code, aggregate, deliveryId, null);
    }

    /**
     * Carries no countdown value. Results built here keep the aggregate they are given, which for
     * rejections and unchanged outcomes is the input aggregate.
     */
    private static TransitionResult result(
            TransitionResult.Status status,
            String code,
            FireAggregate aggregate,
            String deliveryId,
            SessionSnapshot.Update session) {
        return new TransitionResult(status, code, aggregate, deliveryId, session);
    }
}
