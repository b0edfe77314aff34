/*
 * Picks fire ids to drop. It sorts a copy of the fires newest first, skips the first keepRecent
 * positions, and returns the ids of the rest that report themselves truncatable, in sorted order.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Selects which fires may be truncated, keeping the newest ones. */
public final class FireRetention {

    private FireRetention() {
    }

    /**
     * Fire ids to drop: truncatable fires beyond the newest {@code keepRecent}.
     *
     * <p>Ordered by {@code scheduledAt} descending, then {@code plannedAt} descending, then
     * {@code fireId} ascending.
     */
    public static List<String> selectTruncatable(List<FireAggregate> fires, int keepRecent) {
        if (keepRecent < 0) {
            throw new IllegalArgumentException("keepRecent must not be negative");
        }
        // Sorting a copy leaves the caller's list in its original order.
        List<FireAggregate> ordered = new ArrayList<>(fires);
        Collections.sort(ordered, newestFirst());
        List<String> drop = new ArrayList<>();
        // Every fire takes up a kept position, truncatable or not. With 5 fires and keepRecent 3,
        // only sorted indices 3 and 4 are checked, and keepRecent 0 checks them all.
        for (int index = keepRecent; index < ordered.size(); index++) {
            FireAggregate fire = ordered.get(index);
            if (fire.isTruncatable()) {
                drop.add(fire.fireId());
            }
        }
        return drop;
    }

    public static List<String> selectTruncatable(List<FireAggregate> fires) {
        // Default keeps the newest 500 fires.
        return selectTruncatable(fires, TriggerConstants.RETAINED_FIRES);
    }

    /** The ordering used by {@link #selectTruncatable}. */
    public static Comparator<FireAggregate> newestFirst() {
        return new Comparator<>() {
            @Override
            public int compare(FireAggregate a, FireAggregate b) {
                int byScheduled = b.scheduledAt().compareTo(a.scheduledAt());
                if (byScheduled != 0) {
                    return byScheduled;
                }
                int byPlanned = b.plannedAt().compareTo(a.plannedAt());
                if (byPlanned != 0) {
                    return byPlanned;
                }
                // Ascending fireId breaks the remaining ties, so fires with distinct ids always
                // sort the same way.
                return a.fireId().compareTo(b.fireId());
            }
        };
    }
}
