/*
 * Applies one TriggerEvent to a stored fire using optimistic concurrency. Each attempt reads the
 * fire, gets a fresh context, asks FireTransitions.next for a decision and writes it against the
 * revision just read. A missing fire, or a decision with nothing to write, ends the loop at once.
 * A revision conflict starts another attempt with a new read, and any other store status is
 * returned as it is. Outcome pairs the last decision with the store's answer, so callers can tell
 * whether a write happened and which aggregate is now current.
 */
package soltenix.trigger.model;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Optimistic read-decide-write loop for a single fire.
 * <p>Revision conflicts are retried up to the attempt limit; other store outcomes are returned
 * as-is.
 */
public final class FireUpdater {
    private FireUpdater() {
    }

    /** The decided transition plus the store's answer. */
    public static final class Outcome {
        private final TransitionResult transition;
        private final StoreUpdate store;

        Outcome(TransitionResult transition, StoreUpdate store) {
            this.transition = transition;
            this.store = store;
        }

        public TransitionResult transition() {
            return transition;
        }

        /** Null when the transition had nothing to write. */
        public StoreUpdate store() {
            return store;
        }

        /**
         * True only for an applied write; a null store answer (nothing to write) or any other
         * status counts as not written.
         */
        public boolean written() {
            return store != null && store.applied();
        }

        /**
         * The aggregate the store reported as current, if any, else the aggregate of the last
         * decided transition.
         */
        public FireAggregate aggregate() {
            // The store's current aggregate wins when it reported one, for example the competing
            // writer's fire after a conflict on the final attempt, rather than our rejected
            // decision.
            if (store != null && store.current() != null) {
                return store.current();
            }
            return transition == null ? null : transition.aggregate();
        }
    }

    /**
     * Runs one transition to completion.
     *
     * @param context supplies the transition context; called per attempt
     */
    public static Outcome apply(
        TriggerStore store,
        String fireId,
        TriggerEvent event,
        Supplier<TransitionContext> context,
        int maxAttempts
    ) throws IOException {
        if (maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be at least 1");
        }
        StoreUpdate lastUpdate = null;
        TransitionResult lastTransition = null;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            FireAggregate current = store.getFire(fireId);
            if (current == null) {
                // The transition is null here, so aggregate() on this outcome returns null.
                return new Outcome(null, new StoreUpdate(StoreUpdate.Status.NOT_FOUND, null));
            }
            // The context is fetched once per attempt, so a retry decides with a fresh context and
            // not the one from the first read.
            TransitionContext attemptContext = context.get();
            TransitionResult decision = FireTransitions.next(current, event, attemptContext);
            lastTransition = decision;
            if (!decision.written()) {
                return new Outcome(decision, null);
            }
            // The expected revision is the one read in this attempt, and the tenure comes from the
            // same context that drove the decision.
            lastUpdate = store.update(fireId, current.fireRevision(),
                attemptContext.currentTenure(), decision.aggregate());
            if (lastUpdate.status() != StoreUpdate.Status.REVISION_CONFLICT) {
                return new Outcome(decision, lastUpdate);
            }
            // Someone advanced the fire between our read and write — re-read and re-decide.
        }
        // Reached only when every attempt hit a conflict; for example, maxAttempts 3 with three
        // conflicts returns the third decision and its REVISION_CONFLICT update.
        return new Outcome(lastTransition, lastUpdate);
    }
}
