package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FireTransitionsTest {

    static final Instant T0 = Instant.parse("2026-03-01T10:00:00Z");
    static final SessionSnapshot SESSION = SessionSnapshot.of("shell-1", 4, SessionState.UNLOCKED);

    static TransitionResult step(FireAggregate fire, TriggerEvent event, long tenure) {
        return FireTransitions.next(fire, event, new TransitionContext(tenure, T0, SESSION));
    }

    /** Plans a fire and drives one this-device delivery to DONE. */
    static FireAggregate finishedFire() {
        FireAggregate fire = FireAggregate.planned("fire-1", "trigger-1", T0, 7, T0);
        fire = step(fire, TriggerEvent.expandThisDevice(), 7).aggregate();
        String id = fire.deliveries().get(0).deliveryId();
        fire = step(fire, TriggerEvent.awaitHost(id, TriggerConstants.newIntentId(), T0.plusSeconds(60)), 7).aggregate();
        fire = step(fire, TriggerEvent.hostConfirm(id, 7, "bind-1", new HostProtection("on", null),
                SessionState.UNLOCKED, "shell-1", 4), 7).aggregate();
        fire = step(fire, TriggerEvent.beginSubmit(id, new DeliverySubmission("rev-1",
                new JSONObject().put("n", 1), new JSONObject())), 7).aggregate();
        fire = step(fire, TriggerEvent.markRunning(id, "run-1"), 7).aggregate();
        fire = step(fire, TriggerEvent.markDone(id, null, "ok"), 7).aggregate();
        fire = step(fire, TriggerEvent.hostRelease(id, HostReleaseReason.values()[0]), 7).aggregate();
        return fire;
    }

    @Test
    void drivesAFireToItsOutcomeAndRoundTripsTheRecord() {
        FireAggregate fire = finishedFire();
        assertEquals(FireOutcome.COMPLETED, fire.outcome());
        assertTrue(fire.isResolved());
        DeliveryRecord delivery = fire.deliveries().get(0);
        assertEquals("run-1", delivery.runId());
        assertEquals(1, delivery.submission().inputs().getInt("n"));

        FireRecordParseResult parsed = FireRecordCodec.parse(FireRecordCodec.toLine(fire));
        assertTrue(parsed.isValid(), parsed.errors().toString());
        assertEquals(FireRecordCodec.toLine(fire), FireRecordCodec.toLine(parsed.aggregate()));
    }
}
