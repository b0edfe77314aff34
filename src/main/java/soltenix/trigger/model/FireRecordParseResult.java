/*
 * Carries the outcome of parsing one stored fire line: a status, the aggregate on success, the
 * schema version when it was read, a fire id hint and the error messages. The codec builds it and
 * callers only read it.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The result of parsing one line — a status plus whatever could be salvaged. */
public final class FireRecordParseResult {

    private final ParseStatus status;
    private final FireAggregate aggregate;
    private final Integer schemaVersion;
    private final String fireIdHint;
    private final List<String> errors;

    FireRecordParseResult(ParseStatus status, FireAggregate aggregate, Integer schemaVersion,
            String fireIdHint, List<String> errors) {
        this.status = status;
        this.aggregate = aggregate;
        this.schemaVersion = schemaVersion;
        this.fireIdHint = fireIdHint;
        // Copies the given list before wrapping it, so later changes to the caller's list do not
        // show here and errors() cannot be modified.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public ParseStatus status() {
        return status;
    }

    public boolean isValid() {
        return status == ParseStatus.VALID;
    }

    /** Present only when {@link #isValid()}; else null. */
    public FireAggregate aggregate() {
        return aggregate;
    }

    /**
     * Null when the line was corrupt, the version was missing or not an integer, or the version
     * exceeded the int range.
     */
    public Integer schemaVersion() {
        return schemaVersion;
    }

    /** The {@code fireId} if it could be read, even when the record is not valid; else null. */
    public String fireIdHint() {
        return fireIdHint;
    }

    public List<String> errors() {
        return errors;
    }

    @Override
    public String toString() {
        return "FireRecordParseResult{" + status + ", fire=" + fireIdHint + ", errors=" + errors + "}";
    }
}
