/*
 * Holds the scheduler tenure as a thread-safe counter that starts at a caller-chosen value;
 * advance() increments atomically, so concurrent callers each get a distinct new value.
 */
package soltenix.trigger.model;

import java.util.concurrent.atomic.AtomicLong;

/** In-memory {@link SchedulerTenure} backed by an atomic counter. */
public final class AtomicSchedulerTenure implements SchedulerTenure {

    private final AtomicLong value;

    public AtomicSchedulerTenure(long initial) {
        this.value = new AtomicLong(initial);
    }

    @Override
    public long current() {
        return value.get();
    }

    /** Advances the tenure by one and returns the new value. */
    public long advance() {
        return value.incrementAndGet();
    }
}
