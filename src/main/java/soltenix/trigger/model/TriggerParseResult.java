/*
 * Holds the outcome of parsing one trigger file, built only through the package-level valid and
 * failed factories. A valid result carries the definition, its triggerId as the hint and an empty
 * error list; a failed one carries the given status, a null definition, an optional schema version
 * and hint, and the errors. Callers test isValid() before reading definition().
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of parsing one trigger file — success carries the definition, failure
 * carries the errors found, and either way the schema version, if any, is kept.
 */
public final class TriggerParseResult {
  private final ParseStatus status;
  private final TriggerDefinition definition;
  private final Integer schemaVersion;
  private final String triggerIdHint;
  private final List<String> errors;

  private TriggerParseResult(ParseStatus status, TriggerDefinition definition,
      Integer schemaVersion, String triggerIdHint, List<String> errors) {
    this.status = status;
    this.definition = definition;
    this.schemaVersion = schemaVersion;
    this.triggerIdHint = triggerIdHint;
    // Copies into an unmodifiable list; a null errors argument makes the ArrayList copy throw
    // NullPointerException.
    this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
  }

  static TriggerParseResult valid(TriggerDefinition definition, int schemaVersion) {
    // definition must be non-null, because its triggerId() is read for the hint; the int version
    // is boxed.
    return new TriggerParseResult(ParseStatus.VALID, definition, schemaVersion,
        definition.triggerId(), Collections.<String>emptyList());
  }

  static TriggerParseResult failed(ParseStatus status, Integer schemaVersion,
      String triggerIdHint, List<String> errors) {
    return new TriggerParseResult(status, null, schemaVersion, triggerIdHint, errors);
  }

  public ParseStatus status() {
    return status;
  }

  public boolean isValid() {
    return status == ParseStatus.VALID;
  }

  /** Null unless {@link #isValid()}. */
  public TriggerDefinition definition() {
    return definition;
  }

  /** The schema version, or null when none was recorded. */
  public Integer schemaVersion() {
    return schemaVersion;
  }

  /** For error reporting even when {@link #definition()} is absent. */
  public String triggerIdHint() {
    return triggerIdHint;
  }

  public List<String> errors() {
    return errors;
  }

  @Override
  public String toString() {
    return "TriggerParseResult{" + status + ", version=" + schemaVersion
        + ", errors=" + errors + "}";
  }
}
