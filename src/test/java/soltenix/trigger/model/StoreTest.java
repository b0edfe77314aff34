/*
 * Exercises InMemoryTriggerStore with FireUpdater and the scheduler tenure. Triggers are stored as
 * text and parsed on read, and fires are created and updated under a tenure number and a revision.
 * FireUpdater reapplies an event after a revision conflict. JUnit builds a new instance per test,
 * so each test gets its own store and a tenure starting at 7. context reads the tenure's current
 * value, so it follows tenure.advance().
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class StoreTest {

    final AtomicSchedulerTenure tenure = new AtomicSchedulerTenure(7);
    final InMemoryTriggerStore store = new InMemoryTriggerStore(tenure);
    final Supplier<TransitionContext> context =
            () -> new TransitionContext(tenure.current(), FireTransitionsTest.T0, FireTransitionsTest.SESSION);

    /**
     * Creating the fire must succeed, and the new fire starts at revision 1, which the later
     * revision checks count from.
     */
    FireAggregate plan(String fireId, Instant scheduledAt) {
        FireAggregate fire = FireAggregate.planned(fireId, "trigger-1", scheduledAt, tenure.current(), scheduledAt);
        assertTrue(store.createFire(fire, tenure.current()).applied());
        return fire;
    }

    @Test
    void storesTriggersAndUpdatesFiresUnderTenure() throws IOException {
        TriggerDefinition trigger = TriggerSchema.parse(TriggerSchemaTest.DOCUMENT).definition();
        store.putTrigger(trigger);
        assertEquals(trigger, store.getTrigger("daily-report").definition());
        // The text "{" cannot be parsed, so the trigger reads back as CORRUPT but is still listed
        // and deletable.
        store.putRawTrigger("broken", "{");
        assertEquals(ParseStatus.CORRUPT, store.getTrigger("broken").status());
        assertEquals(2, store.listTriggers().size());
        assertTrue(store.deleteTrigger("broken"));

        FireAggregate fire = plan("fire-1", FireTransitionsTest.T0);
        // Creating an existing fire id returns ALREADY_EXISTS instead of overwriting it.
        assertEquals(StoreUpdate.Status.ALREADY_EXISTS, store.createFire(fire, 7).status());
        FireUpdater.Outcome expanded = FireUpdater.apply(store, "fire-1", TriggerEvent.expandThisDevice(), context, 3);
        assertTrue(expanded.written());
        // The expand moved the fire from revision 1 to 2.
        assertEquals(2, store.getFire("fire-1").fireRevision());

        // After advance the store's tenure has moved past 7. An update whose context still carries
        // 7 is STALE_TENURE and leaves revision 2 untouched.
        tenure.advance();
        FireUpdater.Outcome stale = FireUpdater.apply(store, "fire-1", TriggerEvent.writeOff(SkipReason.DRAINING),
                () -> new TransitionContext(7, FireTransitionsTest.T0, FireTransitionsTest.SESSION), 3);
        assertEquals(StoreUpdate.Status.STALE_TENURE, stale.store().status());
        assertEquals(2, store.getFire("fire-1").fireRevision());
        // An unknown fire id gives NOT_FOUND.
        assertEquals(StoreUpdate.Status.NOT_FOUND,
                FireUpdater.apply(store, "fire-9", TriggerEvent.expandThisDevice(), context, 1).store().status());
        // Passing the original revision-1 aggregate with expected revision 2 and tenure 8 is
        // rejected with IllegalArgumentException, not with a status.
        assertThrows(IllegalArgumentException.class, () -> store.update("fire-1", 2, 8, fire));
    }

    @Test
    void updaterRetriesAfterARevisionConflict() throws IOException {
        plan("fire-1", FireTransitionsTest.T0);
        // A one-element array, so the lambda can flip the flag and race exactly once.
        boolean[] raced = {false};
        // The first time FireUpdater asks for a context, the supplier itself writes an expand to
        // the fire, moving it to revision 2. The updater's first write then conflicts, and with
        // two attempts it reloads and writes the write-off as revision 3.
        Supplier<TransitionContext> racing = () -> {
            if (!raced[0]) {
                raced[0] = true;
                FireAggregate current = store.getFire("fire-1");
                store.update("fire-1", 1, 7, FireTransitions.next(current, TriggerEvent.expandThisDevice(), context.get()).aggregate());
            }
            return context.get();
        };
        FireUpdater.Outcome outcome = FireUpdater.apply(store, "fire-1", TriggerEvent.writeOff(SkipReason.DRAINING), racing, 2);
        assertTrue(outcome.written());
        assertEquals(3, outcome.aggregate().fireRevision());
        assertEquals(SkipReason.DRAINING, outcome.aggregate().deliveries().get(0).skipReason());
    }

    @Test
    void prunesOnlyResolvedFiresBeyondTheNewest() throws IOException {
        Instant t0 = FireTransitionsTest.T0;
        plan("fire-old", t0);
        plan("fire-mid", t0.plusSeconds(60));
        plan("fire-new", t0.plusSeconds(120));
        // fire-old and fire-new are resolved by a skip, while fire-mid stays unresolved.
        for (String id : List.of("fire-old", "fire-new")) {
            FireUpdater.apply(store, id, TriggerEvent.skipFire(SkipReason.BUSY), context, 1);
        }
        assertEquals(List.of("fire-mid"), store.listUnresolved("trigger-1").stream().map(FireAggregate::fireId).toList());
        // listFires returns the newest scheduled fire first.
        assertEquals(List.of("fire-new", "fire-mid", "fire-old"),
                store.listFires("trigger-1", 10).stream().map(FireAggregate::fireId).toList());

        // Keeping 1 prunes only fire-old: fire-new is the newest and fire-mid is unresolved.
        assertEquals(1, store.prune("trigger-1", 1));
        assertNull(store.getFire("fire-old"));
        assertFalse(store.listFires("trigger-1", 10).isEmpty());
        // A negative keep count is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FireRetention.selectTruncatable(List.of(), -1));
    }
}
