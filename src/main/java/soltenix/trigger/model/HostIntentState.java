/*
 * A three-valued host intent for a trigger: missing, present, or not known.
 */
package soltenix.trigger.model;

/** Host intent state of a trigger. */
public enum HostIntentState {
    MISSING,
    PRESENT,
    UNKNOWN
}
