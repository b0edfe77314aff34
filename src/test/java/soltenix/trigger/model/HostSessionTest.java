/*
 * Checks the host readiness port and the session snapshot merge that host reports feed. A stub
 * port answers at once with a fixed readiness, and its confirmation is then applied as an ordinary
 * transition that also merges the reported session. The remaining tests pin the merge rules for
 * session reports and the effect of a new shell instance on a delivery already confirmed ready.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.junit.jupiter.api.Test;

class HostSessionTest {

    /** A caller's host port that answers at once with the given readiness. */
    static HostReadiness answering(HostReadiness.Readiness answer) {
        // The pending answer takes its deadline from the delivery and completes immediately;
        // cancel does nothing because there is no outstanding work.
        return (fire, delivery) -> new HostReadiness.Pending() {
            public Instant deadline() {
                return delivery.deadline();
            }

            public CompletionStage<HostReadiness.Readiness> outcome() {
                return CompletableFuture.completedFuture(answer);
            }

            public void cancel(String reason) {
            }
        };
    }

    @Test
    void aReadyHostConfirmsTheDeliveryAndMergesItsSession() throws Exception {
        FireAggregate fire = FireTransitionsTest.awaitingHost("fire-2");
        String id = fire.deliveries().get(0).deliveryId();
        TriggerEvent.HostConfirm confirm = TriggerEvent.hostConfirm(id, 7, "bind-1",
                new HostProtection("on", null), SessionState.UNLOCKED, "shell-1", 5);
        HostReadiness.Pending pending = answering(HostReadiness.Readiness.ready(confirm))
                .request(fire, fire.deliveries().get(0));
        assertEquals(FireTransitionsTest.T0.plusSeconds(60), pending.deadline());
        HostReadiness.Readiness readiness = pending.outcome().toCompletableFuture().get();
        assertTrue(readiness.isReady());

        // The confirmation reports session sequence 5 from shell-1, newer than SESSION's 4, so the
        // session update is accepted.
        TransitionResult result = FireTransitionsTest.step(fire, readiness.confirm(), 7);
        DeliveryRecord delivery = result.aggregate().deliveries().get(0);
        assertEquals(DeliveryState.HOST_READY, delivery.state());
        assertTrue(delivery.handshake().sameBinding("bind-1"));
        assertEquals(5, result.sessionUpdate().snapshot().sessionSeq());
        assertTrue(result.sessionUpdate().accepted());

        HostReadiness.Readiness refused = HostReadiness.Readiness.notReady(SkipReason.LOCKED, null);
        assertFalse(refused.isReady());
    }

    @Test
    void sessionReportsMergeMonotonically() {
        SessionSnapshot a5 = SessionSnapshot.of("A", 5, SessionState.UNLOCKED);
        // A first report replaces UNREPORTED without counting as an instance change.
        assertTrue(SessionSnapshot.UNREPORTED.merge(a5).accepted());
        assertFalse(SessionSnapshot.UNREPORTED.merge(a5).instanceChanged());
        assertEquals(7, a5.merge(SessionSnapshot.of("A", 7, SessionState.LOCKED)).snapshot().sessionSeq());
        // A report at the same sequence is refused, and the update keeps the current snapshot
        // object.
        SessionSnapshot.Update stale = a5.merge(SessionSnapshot.of("A", 5, SessionState.LOCKED));
        assertFalse(stale.accepted());
        assertSame(a5, stale.snapshot());
        // A different instance id counts as an instance change even at sequence 0, and the update
        // records the previous id.
        SessionSnapshot.Update moved = a5.merge(SessionSnapshot.of("B", 0, SessionState.UNKNOWN));
        assertTrue(moved.instanceChanged());
        assertEquals("A", moved.previousInstanceId());
        // A reported snapshot cannot go back to UNREPORTED; the merge throws instead.
        assertThrows(IllegalArgumentException.class, () -> a5.merge(SessionSnapshot.UNREPORTED));
        assertFalse(SessionSnapshot.UNREPORTED.samePosition(null, -1));

        // UNKNOWN lets a run go ahead, while LOCKED and UNREPORTED do not.
        assertTrue(SessionState.UNKNOWN.allowsRun());
        assertFalse(SessionState.LOCKED.allowsRun());
        assertFalse(SessionState.UNREPORTED.allowsRun());
    }

    @Test
    void aNewShellInstanceDropsReadyHandshakes() {
        FireAggregate fire = FireTransitionsTest.awaitingHost("fire-2");
        String id = fire.deliveries().get(0).deliveryId();
        FireAggregate ready = FireTransitionsTest.hostReady(fire, id);
        // A report from the same shell changes nothing; only a new instance id skips the ready
        // delivery as HOST_UNAVAILABLE.
        assertEquals(TransitionResult.Status.UNCHANGED,
                FireTransitionsTest.step(ready, TriggerEvent.hostInstanceChanged("shell-1"), 7).status());
        FireAggregate dropped = FireTransitionsTest.step(ready, TriggerEvent.hostInstanceChanged("shell-2"), 7).aggregate();
        assertEquals(SkipReason.HOST_UNAVAILABLE, dropped.deliveries().get(0).skipReason());
    }
}
