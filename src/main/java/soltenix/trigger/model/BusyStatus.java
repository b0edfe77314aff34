/*
 * Represents one reading of whether the host is busy, and turns it into a skip reason. Recovery
 * outranks busyness: a reading that needs recovery reports HOST_RECOVERY_REQUIRED even when it is
 * also busy or incomplete.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A reading of whether the host can take a fire now: whether the reading is complete, whether the
 * host is busy, whether a recovery is required, and the sources the reading came from.
 */
public final class BusyStatus {

    private final boolean complete;
    private final boolean busy;
    private final boolean recoveryRequired;
    private final List<String> sources;

    public BusyStatus(boolean complete, boolean busy, boolean recoveryRequired, List<String> sources) {
        this.complete = complete;
        this.busy = busy;
        this.recoveryRequired = recoveryRequired;
        // Copies the sources into a read-only list, so later changes to the caller's list do not
        // reach this status; a null list becomes empty.
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources == null
                ? Collections.emptyList() : sources));
    }

    /** A complete, idle reading with no sources. */
    public static BusyStatus idle() {
        return new BusyStatus(true, false, false, Collections.emptyList());
    }

    public boolean complete() {
        return complete;
    }

    public boolean busy() {
        return busy;
    }

    /** Whether a host recovery is required before the host can be used. */
    public boolean recoveryRequired() {
        return recoveryRequired;
    }

    public List<String> sources() {
        return sources;
    }

    /** The skip reason this status implies, or null when the host can take the fire now. */
    public SkipReason skipReason() {
        if (recoveryRequired) {
            return SkipReason.HOST_RECOVERY_REQUIRED;
        }
        // An incomplete reading counts as busy, so the host is used only when a complete reading
        // shows it idle.
        if (!complete || busy) {
            return SkipReason.BUSY;
        }
        return null;
    }
}
