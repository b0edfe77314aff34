/*
 * Keeps triggers as JSON text and fires as aggregates in insertion-ordered maps. Every public
 * method is synchronized on the store, so each call is atomic. Triggers are parsed with
 * TriggerSchema on every read. Fire writes check the caller's tenure against the shared
 * SchedulerTenure before existence or revision. createFire accepts only a newly planned fire at
 * revision 1. update is a compare-and-set that needs the next aggregate to be exactly one revision
 * ahead. Listing and pruning filter by trigger id and leave ordering and retention to
 * FireRetention.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** In-memory store with tenure checks and revision compare-and-set on fires. */
public final class InMemoryTriggerStore implements TriggerStore {
    private final SchedulerTenure tenure;
    /**
     * Insertion order means listTriggers returns triggers in the order first stored; replacing an
     * id keeps its original position.
     */
    private final Map<String, String> triggers = new LinkedHashMap<>();
    private final Map<String, FireAggregate> fires = new LinkedHashMap<>();

    public InMemoryTriggerStore(SchedulerTenure tenure) {
        if (tenure == null) throw new IllegalArgumentException("tenure is required");
        this.tenure = tenure;
    }

    @Override
    public synchronized List<TriggerParseResult> listTriggers() {
        List<TriggerParseResult> results = new ArrayList<>();
        for (String raw : triggers.values()) results.add(TriggerSchema.parse(raw));
        return results;
    }

    @Override
    public synchronized TriggerParseResult getTrigger(String triggerId) {
        String raw = triggers.get(triggerId);
        return raw == null ? null : TriggerSchema.parse(raw);
    }

    @Override
    public synchronized void putTrigger(TriggerDefinition definition) {
        // Stored as a text snapshot, so every read parses a fresh result rather than handing back
        // the definition object.
        triggers.put(definition.triggerId(), definition.toJson().toString());
    }

    /** Stores the text exactly as given, without going through a {@link TriggerDefinition}. */
    public synchronized void putRawTrigger(String triggerId, String rawJson) {
        // Accepts any text, including text putTrigger could never produce; reads parse it like any
        // other entry.
        triggers.put(triggerId, rawJson);
    }

    @Override
    public synchronized boolean deleteTrigger(String triggerId) {
        return triggers.remove(triggerId) != null;
    }

    @Override
    public synchronized FireAggregate getFire(String fireId) {
        return fires.get(fireId);
    }

    @Override
    public synchronized StoreUpdate createFire(FireAggregate planned, long callerTenure) {
        // Misuse like this throws; outcomes that depend on the store's state come back as statuses
        // instead.
        if (planned.state() != FireState.PLANNED || planned.fireRevision() != 1) {
            throw new IllegalArgumentException("createFire stores a newly planned fire");
        }
        // Tenure is checked before existence, so a stale caller gets STALE_TENURE even when the
        // fire already exists, along with the stored fire if there is one.
        if (callerTenure != tenure.current()) {
            return new StoreUpdate(StoreUpdate.Status.STALE_TENURE, fires.get(planned.fireId()));
        }
        FireAggregate existing = fires.get(planned.fireId());
        // A duplicate create never overwrites; it returns the fire already stored.
        if (existing != null) return new StoreUpdate(StoreUpdate.Status.ALREADY_EXISTS, existing);
        fires.put(planned.fireId(), planned);
        return new StoreUpdate(StoreUpdate.Status.APPLIED, planned);
    }

    @Override
    public synchronized StoreUpdate update(
        String fireId,
        long expectedFireRevision,
        long callerTenure,
        FireAggregate next
    ) {
        // The argument shape is checked first, for example an expected revision of 4 needs next at
        // revision 5, or the call throws before any state is read.
        if (next == null || !next.fireId().equals(fireId)
            || next.fireRevision() != expectedFireRevision + 1) {
            throw new IllegalArgumentException(
                "The next aggregate must keep the fireId and increment fireRevision by one");
        }
        FireAggregate current = fires.get(fireId);
        // Checks run in order: tenure, then existence, then revision; next is stored only when all
        // three pass.
        if (callerTenure != tenure.current()) {
            return new StoreUpdate(StoreUpdate.Status.STALE_TENURE, current);
        }
        if (current == null) {
            return new StoreUpdate(StoreUpdate.Status.NOT_FOUND, null);
        }
        if (current.fireRevision() != expectedFireRevision) {
            // The conflict reports the stored aggregate, whose revision is the one this call lost
            // to; FireUpdater retries by reading again.
            return new StoreUpdate(StoreUpdate.Status.REVISION_CONFLICT, current);
        }
        fires.put(fireId, next);
        return new StoreUpdate(StoreUpdate.Status.APPLIED, next);
    }

    @Override
    public synchronized List<FireAggregate> listUnresolved(String triggerId) {
        List<FireAggregate> result = new ArrayList<>();
        for (FireAggregate fire : fires.values()) {
            // A null triggerId lists unresolved fires across all triggers.
            if (!fire.isResolved() && (triggerId == null || triggerId.equals(fire.triggerId()))) {
                result.add(fire);
            }
        }
        return result;
    }

    @Override
    public synchronized List<FireAggregate> listFires(String triggerId, int limit) {
        List<FireAggregate> result = new ArrayList<>();
        for (FireAggregate fire : fires.values()) {
            if (fire.triggerId().equals(triggerId)) result.add(fire);
        }
        Collections.sort(result, FireRetention.newestFirst());
        // A negative limit is clamped to 0, and the sublist is copied so the caller gets its own
        // list; for example limit 10 with 3 fires returns all 3, newest first.
        return new ArrayList<>(result.subList(0, Math.min(Math.max(limit, 0), result.size())));
    }

    /** Removes the trigger's fires that retention selects; returns how many were removed. */
    public synchronized int prune(String triggerId, int retainPerTrigger) {
        List<FireAggregate> ofTrigger = new ArrayList<>();
        for (FireAggregate fire : fires.values()) {
            if (fire.triggerId().equals(triggerId)) ofTrigger.add(fire);
        }
        // FireRetention alone decides which ids to drop for the given retain count; this loop only
        // removes them.
        List<String> selected = FireRetention.selectTruncatable(ofTrigger, retainPerTrigger);
        for (String fireId : selected) fires.remove(fireId);
        return selected.size();
    }
}
