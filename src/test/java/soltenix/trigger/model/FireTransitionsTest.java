/*
 * Drives fire aggregates through FireTransitions.next and checks which events apply, which are
 * refused and which leave the fire unchanged. The static helpers build fires at fixed stages:
 * planned, awaiting the host, host ready, running and finished. Each step runs at tenure 7 with
 * the same instant and session snapshot, and the other test classes here reuse these helpers. The
 * tests cover the full path to a completed outcome, the refusal codes for stale tenure, bad
 * targets, missing deliveries and disallowed reasons, and the ways a host handshake can fail.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FireTransitionsTest {

    static final Instant T0 = Instant.parse("2026-03-01T10:00:00Z");
    /**
     * Shell instance shell-1 at session sequence 4, unlocked; host confirmations in these tests
     * report the same instance and sequence unless a test is about a change.
     */
    static final SessionSnapshot SESSION = SessionSnapshot.of("shell-1", 4, SessionState.UNLOCKED);

    /**
     * Every step uses T0 and SESSION, so only the event and the caller's tenure vary; a tenure
     * other than the fire's 7 makes events such as expansion stale.
     */
    static TransitionResult step(FireAggregate fire, TriggerEvent event, long tenure) {
        return FireTransitions.next(fire, event, new TransitionContext(tenure, T0, SESSION));
    }

    /** A newly planned fire of trigger-1 at T0, tenure 7. */
    static FireAggregate planned(String fireId) {
        return FireAggregate.planned(fireId, "trigger-1", T0, 7, T0);
    }

    /** Confirms the awaiting delivery from shell-1 at session 4. */
    static FireAggregate hostReady(FireAggregate fire, String id) {
        // The tenure inside the confirmation must match the fire's 7 and the session must be
        // unlocked; otherwise the delivery is skipped instead of becoming host ready.
        return step(fire, TriggerEvent.hostConfirm(id, 7, "bind-1", new HostProtection("on", null),
                SessionState.UNLOCKED, "shell-1", 4), 7).aggregate();
    }

    /** Plans a fire and hands its one this-device delivery to the host until T0 + 60 s. */
    static FireAggregate awaitingHost(String fireId) {
        FireAggregate fire = step(planned(fireId), TriggerEvent.expandThisDevice(), 7).aggregate();
        String id = fire.deliveries().get(0).deliveryId();
        // expireIfPastDeadline and the host port's pending deadline are checked against this
        // deadline of T0 plus 60 seconds.
        return step(fire, TriggerEvent.awaitHost(id, TriggerConstants.newIntentId(), T0.plusSeconds(60)), 7).aggregate();
    }

    /** Plans a fire and admits its one hosted delivery at the given time. */
    static FireAggregate awaitingHosted(String fireId, Instant admittedAt) {
        FireAggregate fire = step(planned(fireId), TriggerEvent.expandHosted(), 7).aggregate();
        String id = fire.deliveries().get(0).deliveryId();
        // Hosted deliveries are admitted through awaitHosted with an admission time instead of a
        // host deadline.
        return step(fire, TriggerEvent.awaitHosted(id, TriggerConstants.newIntentId(), admittedAt), 7).aggregate();
    }

    /** Plans a fire and drives one this-device delivery to RUNNING. */
    static FireAggregate runningFire() {
        FireAggregate fire = awaitingHost("fire-1");
        String id = fire.deliveries().get(0).deliveryId();
        fire = hostReady(fire, id);
        // The submitted inputs hold n equal to 1, which the first test reads back from the
        // finished delivery.
        fire = step(fire, TriggerEvent.beginSubmit(id, new DeliverySubmission("rev-1",
                new JSONObject().put("n", 1), new JSONObject())), 7).aggregate();
        return step(fire, TriggerEvent.markRunning(id, "run-1"), 7).aggregate();
    }

    /** Drives the running fire's delivery to DONE and releases the host. */
    static FireAggregate finishedFire() {
        FireAggregate fire = runningFire();
        String id = fire.deliveries().get(0).deliveryId();
        fire = step(fire, TriggerEvent.markDone(id, null, "ok"), 7).aggregate();
        // The host release after DONE marks the exposure released, so hostDone holds as well as
        // the terminal state.
        fire = step(fire, TriggerEvent.hostRelease(id, HostReleaseReason.CLEANUP), 7).aggregate();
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
        // Comparing the serialized lines checks that every written field survives parsing.
        assertEquals(FireRecordCodec.toLine(fire), FireRecordCodec.toLine(parsed.aggregate()));
    }

    @Test
    void refusesStaleIllegalUnknownAndReplayedEvents() {
        FireAggregate planned = planned("fire-2");
        // The fire was planned at tenure 7, so a step at tenure 8 is refused as stale.
        assertEquals(TriggerErrorCodes.STALE_TENURE, step(planned, TriggerEvent.expandThisDevice(), 8).code());
        // Expansion here accepts a single target kind; two kinds are rejected as an illegal
        // transition.
        TransitionResult twoTargets = step(planned, TriggerEvent.expand(List.of("hosted", "other")), 7);
        assertEquals(TransitionResult.Status.REJECTED, twoTargets.status());
        assertEquals(TriggerErrorCodes.ILLEGAL_TRANSITION, twoTargets.code());
        // A planned fire has no deliveries yet, so a delivery id, even one in the fire's own form,
        // is not found.
        assertEquals(TriggerErrorCodes.DELIVERY_NOT_FOUND, step(planned, TriggerEvent.markRunning("fire-2:1", "r"), 7).code());
        // A write-off closes a stale fire; an ordinary skip does not.
        assertEquals(TriggerErrorCodes.STALE_TENURE, step(planned, TriggerEvent.skipFire(SkipReason.BUSY), 8).code());
        assertEquals(FireOutcome.SKIPPED, step(planned, TriggerEvent.skipFire(SkipReason.MISSED), 8).aggregate().outcome());

        // Expanding to no targets skips the whole fire at once.
        FireAggregate noTarget = step(planned, TriggerEvent.expand(List.of()), 7).aggregate();
        assertEquals(FireOutcome.SKIPPED, noTarget.outcome());

        FireAggregate finished = finishedFire();
        String id = finished.deliveries().get(0).deliveryId();
        // Replaying an event on a terminal delivery returns UNCHANGED with TERMINAL_STATE and the
        // very same aggregate instance, so a repeat leaves the fire untouched.
        TransitionResult replay = step(finished, TriggerEvent.markDone(id, null, "again"), 7);
        assertEquals(TransitionResult.Status.UNCHANGED, replay.status());
        assertEquals(TriggerErrorCodes.TERMINAL_STATE, replay.code());
        assertSame(finished, replay.aggregate());

        FireAggregate fire = awaitingHost("fire-2");
        String waiting = fire.deliveries().get(0).deliveryId();
        // SUBMIT_REJECTED is not an allowed skip reason while the delivery awaits the host, and
        // marking it running from there is illegal.
        assertEquals(TriggerErrorCodes.REASON_NOT_ALLOWED,
                step(fire, TriggerEvent.skip(waiting, SkipReason.SUBMIT_REJECTED, null), 7).code());
        assertEquals(TriggerErrorCodes.ILLEGAL_TRANSITION,
                step(fire, TriggerEvent.markRunning(waiting, "r"), 7).code());
    }

    @Test
    void failedHandshakesSkipTheDelivery() {
        FireAggregate fire = awaitingHost("fire-2");
        String id = fire.deliveries().get(0).deliveryId();
        // A locked session still applies the event but reports LOCKED and skips the delivery, and
        // the fire, which has no other delivery, ends SKIPPED.
        TransitionResult locked = step(fire, TriggerEvent.hostConfirm(id, 7, "bind-1",
                new HostProtection("on", null), SessionState.LOCKED, "shell-1", 4), 7);
        assertEquals(TransitionResult.Status.APPLIED, locked.status());
        assertEquals(TriggerErrorCodes.LOCKED, locked.code());
        assertEquals(SkipReason.LOCKED, locked.aggregate().deliveries().get(0).skipReason());
        assertEquals(FireOutcome.SKIPPED, locked.aggregate().outcome());

        // A confirmation carrying tenure 6 instead of the fire's 7 is refused as a stale
        // handshake.
        TransitionResult stale = step(fire, TriggerEvent.hostConfirm(id, 6, "bind-1",
                new HostProtection("on", null), SessionState.UNLOCKED, "shell-1", 4), 7);
        assertEquals(TriggerErrorCodes.HANDSHAKE_STALE, stale.code());

        // The deadline is inclusive: at exactly T0 plus 60 seconds nothing changes, and one second
        // later the delivery is skipped as HANDSHAKE_STALE.
        TransitionResult early = FireTransitions.next(fire, TriggerEvent.expireIfPastDeadline(id),
                new TransitionContext(7, T0.plusSeconds(60), SESSION));
        assertEquals(TransitionResult.Status.UNCHANGED, early.status());
        TransitionResult expired = FireTransitions.next(fire, TriggerEvent.expireIfPastDeadline(id),
                new TransitionContext(7, T0.plusSeconds(61), SESSION));
        assertEquals(SkipReason.HANDSHAKE_STALE, expired.aggregate().deliveries().get(0).skipReason());

        FireAggregate hosted = awaitingHosted("fire-3", T0);
        String hostedId = hosted.deliveries().get(0).deliveryId();
        // A hosted delivery becomes ready through hostedReady at the current tenure; an older
        // tenure is refused in the same way as for this-device confirmations.
        assertEquals(DeliveryState.HOST_READY, step(hosted, TriggerEvent.hostedReady(hostedId, 7, T0.plusSeconds(60)), 7)
                .aggregate().deliveries().get(0).state());
        assertEquals(TriggerErrorCodes.HANDSHAKE_STALE,
                step(hosted, TriggerEvent.hostedReady(hostedId, 6, T0.plusSeconds(1)), 7).code());
    }
}
