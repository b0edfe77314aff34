/*
 * Holds either a parsed schedule or the parse errors found. The result counts as valid only when a
 * schedule is present and the error list is empty.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Result of parsing a schedule: the schedule, or the errors found. */
public final class ScheduleParseResult {

    private final Schedule schedule;
    private final List<String> errors;

    ScheduleParseResult(Schedule schedule, List<String> errors) {
        this.schedule = schedule;
        // The errors are copied into an unmodifiable list, so later changes to the caller's list
        // do not show up here. A null list throws.
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public boolean isValid() {
        return schedule != null && errors.isEmpty();
    }

    public Schedule schedule() {
        return schedule;
    }

    public List<String> errors() {
        return errors;
    }

    @Override
    public String toString() {
        // Prints the schedule when valid, and otherwise the error list.
        return "ScheduleParseResult{" + (isValid() ? schedule : errors) + "}";
    }
}
