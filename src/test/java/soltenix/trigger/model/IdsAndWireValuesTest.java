/*
 * Checks the identifier helpers in TriggerConstants, the wire strings of the reason, state and
 * outcome enums, and which reasons each target kind accepts. Most assertions call static helpers
 * directly. The last test steps a fire through the FireTransitionsTest fixtures to see how a
 * cancelled host release is recorded.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

class IdsAndWireValuesTest {

    /**
     * A lowercase UUID: tenantDomain accepts it and tenantIdOf gives it back, while "tenant:"
     * followed by the uppercase copy is not a tenant domain.
     */
    static final String TENANT = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    void idsFollowTheGrammarAndDeriveDeliveryIds() {
        String fireId = TriggerConstants.newFireId();
        assertTrue(TriggerConstants.isValidId(fireId));
        // A this-device delivery id is the fire id plus ":1". fireIdOf strips a positive ":n"
        // suffix back off, as with index 12 on the next line.
        assertEquals(fireId + ":1", TriggerConstants.thisDeviceDeliveryId(fireId));
        assertEquals(fireId, TriggerConstants.fireIdOf(TriggerConstants.deliveryId(fireId, 12)));
        assertTrue(TriggerConstants.isTriggerIntentId(TriggerConstants.newIntentId()));
        assertEquals(TENANT, TriggerConstants.tenantIdOf(TriggerConstants.tenantDomain(TENANT)));

        // An id containing a colon is rejected, since delivery ids use the colon as their
        // separator. A 129-character id is rejected as too long.
        assertFalse(TriggerConstants.isValidId("a:b"));
        assertFalse(TriggerConstants.isValidId("x".repeat(129)));
        // fireIdOf gives null for a zero, empty or absent index. This matches deliveryId refusing
        // index 0 below.
        assertNull(TriggerConstants.fireIdOf("fire-1:0"));
        assertNull(TriggerConstants.fireIdOf("fire-1:"));
        assertNull(TriggerConstants.fireIdOf("fire-1"));
        assertFalse(TriggerConstants.isTenantDomain("tenant:" + TENANT.toUpperCase()));
        assertFalse(TriggerConstants.isTriggerIntentId("manual-1"));
        assertThrows(IllegalArgumentException.class, () -> TriggerConstants.deliveryId("fire-1", 0));
        assertThrows(IllegalArgumentException.class, () -> TriggerConstants.tenantDomain("acme"));
    }

    /**
     * Every constant must survive the trip to its wire string and back, and the assertion message
     * names any that fails. fromWire must then give null for the first constant's Java name, so
     * that name is not its wire form, and null for a null input. An enum with no constants would
     * fail on values[0].
     */
    static <E extends Enum<E>> void roundTrips(E[] values, Function<E, String> wire, Function<String, E> fromWire) {
        for (E value : values) {
            assertEquals(value, fromWire.apply(wire.apply(value)), value.name());
        }
        assertNull(fromWire.apply(values[0].name()));
        assertNull(fromWire.apply(null));
    }

    @Test
    void wireValuesRoundTrip() {
        // Each enum is passed with its own wire and fromWire method references.
        roundTrips(SkipReason.values(), SkipReason::wire, SkipReason::fromWire);
        roundTrips(ReviewReason.values(), ReviewReason::wire, ReviewReason::fromWire);
        roundTrips(HostReleaseReason.values(), HostReleaseReason::wire, HostReleaseReason::fromWire);
        roundTrips(SessionState.values(), SessionState::wire, SessionState::fromWire);
        roundTrips(FireOutcome.values(), FireOutcome::wire, FireOutcome::fromWire);
        roundTrips(FireState.values(), FireState::wire, FireState::fromWire);
        roundTrips(DeliveryState.values(), DeliveryState::wire, DeliveryState::fromWire);
    }

    @Test
    void reasonsAreLimitedByTargetKind() {
        // LOCKED is accepted for a this-device target but not a hosted one, and MINUTES_EXHAUSTED
        // the other way round. NO_TARGET is refused for a hosted target.
        assertTrue(SkipReason.LOCKED.isAllowedFor(TriggerConstants.TARGET_THIS_DEVICE));
        assertFalse(SkipReason.LOCKED.isAllowedFor(TriggerConstants.TARGET_HOSTED));
        assertTrue(SkipReason.MINUTES_EXHAUSTED.isAllowedFor(TriggerConstants.TARGET_HOSTED));
        assertFalse(SkipReason.MINUTES_EXHAUSTED.isAllowedFor(TriggerConstants.TARGET_THIS_DEVICE));
        assertFalse(SkipReason.NO_TARGET.isAllowedFor(TriggerConstants.TARGET_HOSTED));
        assertTrue(ReviewReason.RUN_RECORD_MISSING.isAllowedFor(TriggerConstants.TARGET_HOSTED));
        assertFalse(ReviewReason.RUN_RECORD_MISSING.isAllowedFor(TriggerConstants.TARGET_THIS_DEVICE));
        // AWAITING_HOST counts as pre-submission, UNKNOWN as submitted but not terminal, and DONE
        // as terminal.
        assertTrue(DeliveryState.AWAITING_HOST.isPreSubmission());
        assertTrue(DeliveryState.UNKNOWN.isSubmittedNonTerminal());
        assertFalse(DeliveryState.DONE.isSubmittedNonTerminal());

        // A CANCELLED host release is recorded as a released delivery skipped with
        // HANDSHAKE_STALE. The cancellation itself shows only in the USER_CANCELLED error code.
        FireAggregate fire = FireTransitionsTest.awaitingHost("fire-2");
        String id = fire.deliveries().get(0).deliveryId();
        DeliveryRecord cancelled = FireTransitionsTest.step(fire,
                TriggerEvent.hostRelease(id, HostReleaseReason.CANCELLED), 7).aggregate().deliveries().get(0);
        assertEquals(SkipReason.HANDSHAKE_STALE, cancelled.skipReason());
        assertEquals(TriggerErrorCodes.USER_CANCELLED, cancelled.errorCode());
        assertTrue(cancelled.released());
    }
}
