/*
 * Follows a delivery from host-ready through submitting to running, handing it to a RunSubmitter
 * the caller supplies. It also checks that a changed session or a late submit turns the submission
 * into a skip. RecordingSubmitter implements only submit; its reconciliation methods throw because
 * these tests never call them.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SubmissionTest {

    /** A caller's submitter: it records each request and answers with a run id. */
    static final class RecordingSubmitter implements RunSubmitter {
        /**
         * Each accepted request is appended here, and the run id is numbered by the list's size,
         * so the first run is run-1.
         */
        final List<SubmitRequest> submitted = new ArrayList<>();

        public String submit(SubmitRequest request) {
            // The pre-submit condition is checked before recording. If it fails, the submitter
            // throws and records nothing.
            if (!request.preSubmitCondition().getAsBoolean()) {
                throw new IllegalStateException("condition failed");
            }
            submitted.add(request);
            return "run-" + submitted.size();
        }

        public ReconcileFacts facts(FireAggregate aggregate, DeliveryRecord delivery, ReconcileFacts.Phase phase) {
            throw new UnsupportedOperationException();
        }

        public HostIntentState hostIntentState(DeliveryRecord delivery) {
            throw new UnsupportedOperationException();
        }

        public boolean confirmUnsubmitted(DeliveryRecord delivery, ReconcileFacts facts) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    void aSubmittingDeliveryIsHandedToTheCallersSubmitter() throws Exception {
        FireAggregate fire = FireTransitionsTest.awaitingHost("fire-2");
        String id = fire.deliveries().get(0).deliveryId();
        FireAggregate ready = FireTransitionsTest.hostReady(fire, id);
        DeliverySubmission submission = new DeliverySubmission("rev-3", new JSONObject().put("to", "team"),
                new JSONObject().put("priority", "low"));
        FireAggregate submitting = FireTransitionsTest.step(ready, TriggerEvent.beginSubmit(id, submission), 7).aggregate();
        DeliveryRecord delivery = submitting.deliveries().get(0);

        RecordingSubmitter submitter = new RecordingSubmitter();
        // The initiator is built from the submitting fire, its delivery and "local", and the
        // submission carries the revision, inputs and options set above.
        SubmitRequest request = new SubmitRequest(Initiator.of(submitting, delivery, "local"), delivery.intentId(),
                "report", delivery.submission(), () -> true);
        String runId = submitter.submit(request);
        SubmitRequest sent = submitter.submitted.get(0);
        assertEquals("rev-3", sent.revisionId());
        assertEquals("team", sent.inputs().getString("to"));
        assertEquals("low", sent.options().getString("priority"));
        assertEquals(id, sent.initiator().deliveryId());

        // markRunning stores the run id the submitter returned on the delivery.
        FireAggregate running = FireTransitionsTest.step(submitting, TriggerEvent.markRunning(id, runId), 7).aggregate();
        assertEquals("run-1", running.deliveries().get(0).runId());
        // "manual-1" is not a trigger intent id, so SubmitRequest refuses it.
        assertThrows(IllegalArgumentException.class, () -> new SubmitRequest(request.initiator(), "manual-1",
                "report", submission, () -> true));
    }

    @Test
    void aMovedSessionStopsTheSubmission() {
        FireAggregate fire = FireTransitionsTest.awaitingHost("fire-2");
        String id = fire.deliveries().get(0).deliveryId();
        FireAggregate ready = FireTransitionsTest.hostReady(fire, id);
        TriggerEvent submit = TriggerEvent.beginSubmit(id, new DeliverySubmission("rev-3", new JSONObject(), new JSONObject()));
        // Paired by index with the sessions below. None of these snapshots is the fixture session:
        // shell-1 at 5 leads to LOCKED, while shell-2 at 4 and an unreported session lead to
        // HOST_UNAVAILABLE.
        SkipReason[] expected = {SkipReason.LOCKED, SkipReason.HOST_UNAVAILABLE, SkipReason.HOST_UNAVAILABLE};
        SessionSnapshot[] sessions = {SessionSnapshot.of("shell-1", 5, SessionState.UNLOCKED),
                SessionSnapshot.of("shell-2", 4, SessionState.UNLOCKED), SessionSnapshot.UNREPORTED};
        for (int i = 0; i < sessions.length; i++) {
            // Each attempt starts from the same ready aggregate, so the cases do not affect one
            // another.
            DeliveryRecord delivery = FireTransitions.next(ready, submit,
                    new TransitionContext(7, FireTransitionsTest.T0, sessions[i])).aggregate().deliveries().get(0);
            assertEquals(expected[i], delivery.skipReason());
        }
        // The fixture session at T0 plus 61 seconds gives HANDSHAKE_STALE, so a submit that late
        // counts as a stale handshake.
        DeliveryRecord late = FireTransitions.next(ready, submit, new TransitionContext(7,
                FireTransitionsTest.T0.plusSeconds(61), FireTransitionsTest.SESSION)).aggregate().deliveries().get(0);
        assertEquals(SkipReason.HANDSHAKE_STALE, late.skipReason());
    }
}
