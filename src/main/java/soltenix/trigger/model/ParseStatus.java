/*
 * Lists the four outcomes that a parse of persisted trigger records can report.
 */
package soltenix.trigger.model;

/** Result of parsing a trigger's persisted records. */
public enum ParseStatus {
    VALID,
    INVALID,
    NEEDS_UPDATE,
    CORRUPT
}
