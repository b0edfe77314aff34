/*
 * Checks how Reconciliation.decide turns a delivery plus facts about its run into a decision:
 * apply an event, keep the record, query the host's intent state, or confirm the run was never
 * submitted. Facts are built with ReconcileFacts.Builder, mostly starting from present(). Some
 * events are then fed through FireTransitions.next to see the delivery's final skip reason, review
 * reason or outcome.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReconciliationTest {

    /**
     * Every decision is made at T0 plus 30 seconds, against the first delivery of a fire that is
     * already running.
     */
    static final Instant NOW = FireTransitionsTest.T0.plusSeconds(30);
    static final FireAggregate RUNNING = FireTransitionsTest.runningFire();
    static final DeliveryRecord DELIVERY = RUNNING.deliveries().get(0);

    /**
     * Startup-phase facts with the local run record present, run id run-1 and the uploaded package
     * digest flag set. Clearing that flag turns a running status into SUBMIT_REJECTED.
     */
    static ReconcileFacts.Builder present(String status) {
        return ReconcileFacts.builder(ReconcileFacts.Phase.STARTUP, ReconcileFacts.LocalRun.PRESENT)
                .localStatus(status).uploadedPackageDigest(true).runId("run-1");
    }

    static ReconcileDecision decide(ReconcileFacts.Builder facts) {
        return Reconciliation.decide(DELIVERY, facts.build(), NOW);
    }

    /**
     * The cast throws ClassCastException when the decision's event is not a Skip, so use this only
     * where a skip is expected.
     */
    static SkipReason skipReason(ReconcileDecision decision) {
        return ((TriggerEvent.Skip) decision.event()).reason();
    }

    @Test
    void aFinishedLocalRunCompletesTheFire() {
        // A succeeded local run gives APPLY. Applying its event completes the fire and copies the
        // local status into the delivery's result.
        ReconcileDecision decision = decide(present("succeeded"));
        assertEquals(ReconcileDecision.Action.APPLY, decision.action());
        FireAggregate fire = FireTransitions.next(RUNNING, decision.event(),
                new TransitionContext(7, NOW, FireTransitionsTest.SESSION)).aggregate();
        assertEquals(FireOutcome.COMPLETED, fire.outcome());
        assertEquals("succeeded", fire.deliveries().get(0).result());
    }

    @Test
    void missingOrUnreadableRunRecords() {
        // An unreadable record is kept for later. An absent record after submit becomes
        // SUBMIT_REJECTED carrying the submit error code QUOTA, while an absent record at startup
        // becomes MISSED.
        assertEquals(ReconcileDecision.Action.KEEP, decide(ReconcileFacts.builder(
                ReconcileFacts.Phase.STARTUP, ReconcileFacts.LocalRun.UNREADABLE)).action());
        ReconcileDecision rejected = decide(ReconcileFacts.builder(
                ReconcileFacts.Phase.AFTER_SUBMIT, ReconcileFacts.LocalRun.ABSENT).submitErrorCode("QUOTA"));
        assertEquals(SkipReason.SUBMIT_REJECTED, skipReason(rejected));
        assertEquals("QUOTA", ((TriggerEvent.Skip) rejected.event()).errorCode());
        assertEquals(SkipReason.MISSED, skipReason(decide(ReconcileFacts.builder(
                ReconcileFacts.Phase.STARTUP, ReconcileFacts.LocalRun.ABSENT))));

        // A delivery that was only expanded is MISSED even though a succeeded run record is
        // present. A finished fire's delivery is kept when shown a failed record.
        DeliveryRecord planned = FireTransitionsTest.step(FireTransitionsTest.planned("fire-5"),
                TriggerEvent.expandThisDevice(), 7).aggregate().deliveries().get(0);
        assertEquals(SkipReason.MISSED, skipReason(Reconciliation.decide(planned, present("succeeded").build(), NOW)));
        assertEquals(ReconcileDecision.Action.KEEP, Reconciliation.decide(
                FireTransitionsTest.finishedFire().deliveries().get(0), present("failed").build(), NOW).action());
    }

    @Test
    void runsThatWereNotSentAreSkipped() {
        // A rejected local run with error RUN_NOT_SUBMITTED is skipped with the INTENT_NOT_FOUND
        // error code.
        ReconcileDecision notSubmitted = decide(present("rejected").localErrorCode("RUN_NOT_SUBMITTED"));
        assertEquals("INTENT_NOT_FOUND", ((TriggerEvent.Skip) notSubmitted.event()).errorCode());
        assertEquals(SkipReason.SUBMIT_REJECTED, skipReason(decide(present("running").uploadedPackageDigest(false))));
    }

    @Test
    void unknownRunsNeedTheHostToDecide() {
        // With matching host instances and an approval that expired a second before now, decide
        // first asks for the host's intent state. Once that is MISSING it asks to confirm the run
        // was never submitted, and applying that event records SUBMIT_REJECTED with
        // INTENT_NOT_FOUND.
        ReconcileFacts.Builder unknown = present("unknown").currentHostInstanceId("host-1")
                .recordHostInstanceId("host-1").approvalExpiresAt(NOW.minusSeconds(1));
        assertEquals(ReconcileDecision.Action.QUERY_HOST_INTENT_STATE, decide(unknown).action());
        ReconcileDecision missing = decide(unknown.hostIntentState(HostIntentState.MISSING));
        assertEquals(ReconcileDecision.Action.CONFIRM_UNSUBMITTED, missing.action());
        FireAggregate skipped = FireTransitions.next(RUNNING, missing.event(),
                new TransitionContext(7, NOW, FireTransitionsTest.SESSION)).aggregate();
        assertEquals(SkipReason.SUBMIT_REJECTED, skipped.deliveries().get(0).skipReason());
        assertEquals(TriggerErrorCodes.INTENT_NOT_FOUND, skipped.deliveries().get(0).errorCode());

        // A different current host instance sends the delivery to review with
        // HOST_INSTANCE_CHANGED. A device answer of INTERRUPTED sends it to review with
        // DEVICE_REPORTED_INTERRUPTED.
        ReconcileDecision moved = decide(present("unknown").currentHostInstanceId("host-2").recordHostInstanceId("host-1"));
        assertEquals(ReviewReason.HOST_INSTANCE_CHANGED, ((TriggerEvent.MarkNeedsReview) moved.event()).reason());
        ReconcileDecision answered = decide(present("running").deviceAnswer(true, "INTERRUPTED"));
        assertEquals(ReviewReason.DEVICE_REPORTED_INTERRUPTED, ((TriggerEvent.MarkNeedsReview) answered.event()).reason());
    }

    @Test
    void hostedRunsAreJudgedByTheirHostedState() {
        // Builds a hosted delivery, marks it ready and begins its submit, leaving it SUBMITTING.
        FireAggregate hosted = FireTransitionsTest.awaitingHosted("fire-6", NOW);
        String id = hosted.deliveries().get(0).deliveryId();
        hosted = FireTransitionsTest.step(hosted, TriggerEvent.hostedReady(id, 7, NOW), 7).aggregate();
        DeliveryRecord delivery = FireTransitionsTest.step(hosted, TriggerEvent.beginSubmit(id,
                new DeliverySubmission("rev-1", new JSONObject(), new JSONObject())), 7)
                .aggregate().deliveries().get(0);
        assertEquals(DeliveryState.SUBMITTING, delivery.state());

        // With a null local status, the hosted pair finished/vanished sends the delivery to review
        // with RUN_OUTCOME_UNKNOWN.
        ReconcileDecision odd = Reconciliation.decide(delivery, present(null).hostedRun("finished", "vanished").build(), NOW);
        assertEquals(ReviewReason.RUN_OUTCOME_UNKNOWN, ((TriggerEvent.MarkNeedsReview) odd.event()).reason());
        // With no local run and no hosted facts, the hosted delivery goes to review as
        // RUN_RECORD_MISSING with INTENT_ROW_MISSING.
        ReconcileDecision gone = Reconciliation.decide(delivery,
                ReconcileFacts.builder(ReconcileFacts.Phase.STARTUP, ReconcileFacts.LocalRun.ABSENT).build(), NOW);
        assertEquals(ReviewReason.RUN_RECORD_MISSING, ((TriggerEvent.MarkNeedsReview) gone.event()).reason());
        assertEquals(TriggerErrorCodes.INTENT_ROW_MISSING, ((TriggerEvent.MarkNeedsReview) gone.event()).errorCode());
        // A present record with neither a local status nor a hosted run state is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Reconciliation.decide(delivery, present(null).build(), NOW));
    }
}
