/*
 * Runs the skip checks shared by all targets, in fixed order, and returns the first skip reason
 * that applies.
 */
package soltenix.trigger.model;

/**
 * The shared skip chain checked before any target launches.
 */
public final class FirePrecheck {

    private FirePrecheck() {
    }

    /**
     * @param busy the collapsed execution-state check; null counts as busy
     * @return the first failing step's reason, or whatever the busy status
     *     reports when every earlier step passes
     */
    public static SkipReason firstFailure(boolean entitled,
                                          boolean automationPresent,
                                          boolean inputsValid,
                                          BusyStatus busy) {
        // The order decides which reason is returned. With entitled and automationPresent both
        // false, the result is NOT_PRO. A null busy status returns BUSY.
        if (!entitled) {
            return SkipReason.NOT_PRO;
        }
        if (!automationPresent) {
            return SkipReason.AUTOMATION_DELETED;
        }
        if (!inputsValid) {
            return SkipReason.INPUTS_INVALID;
        }
        return busy == null ? SkipReason.BUSY : busy.skipReason();
    }
}
