/*
 * Supplies time-zone rules through one abstract method and builds id checking on top of it. parse
 * rejects prefixed offsets by regex, lets ZoneId.of parse the rest, refuses offsets and ids that
 * ZoneId.of rewrote, and finally asks isKnown, which calls rules. system() backs rules with the
 * JVM's zone data; of() backs it with a copied map.
 */
package soltenix.trigger.model;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneRules;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Source of time-zone rules, and the gate for accepting zone ids.
 *
 * <p>An id is accepted only when it resolves to a non-offset {@link ZoneId}, the
 * resolved id equals the input verbatim, and this source holds rules for it.
 * Prefixed offsets such as {@code "GMT+9"} or {@code "UTC+9"} are refused outright.
 *
 * <p>The single method lets tests inject a fixed rules table.
 */
@FunctionalInterface
public interface ZoneRulesSource {

  /** Cheap pre-filter for prefixed offsets like {@code UTC+…}, {@code GMT-…}, {@code UT+…}. */
  Pattern PREFIX_OFFSET = Pattern.compile("^(UTC|GMT|UT)[+-].*");

  ZoneRules rules(ZoneId zone);

  /** Does this source hold rules for the zone? */
  default boolean isKnown(ZoneId zone) {
    return zone != null && rules(zone) != null;
  }

  /**
   * The id-acceptance gate: returns the zone, or {@code null} when the input is null,
   * a prefixed offset, unparseable, an offset, not already in its resolved form, or
   * unknown to this source.
   */
  default ZoneId parse(String zoneId) {
    // matches() anchors the regex, so "Etc/GMT+9" passes this filter and is judged by the later
    // steps.
    if (zoneId == null || PREFIX_OFFSET.matcher(zoneId).matches()) {
      return null;
    }
    final ZoneId zone;
    try {
      zone = ZoneId.of(zoneId);
    } catch (DateTimeException unknown) {
      return null;
    }
    // An input such as "+09:00" becomes a ZoneOffset and is refused; the equality test refuses any
    // id that ZoneId.of rewrote into a different string.
    if (zone instanceof ZoneOffset || !zone.getId().equals(zoneId)) {
      return null;
    }
    return isKnown(zone) ? zone : null;
  }

  /** Production source — the JVM's own zone rules. */
  static ZoneRulesSource system() {
    return zone -> {
      try {
        // getRules can throw for an id without rules; returning null instead makes isKnown report
        // false.
        return zone.getRules();
      } catch (DateTimeException unknown) {
        return null;
      }
    };
  }

  /** Test source — exactly these ids and no others. */
  static ZoneRulesSource of(final Map<ZoneId, ZoneRules> rules) {
    final Map<ZoneId, ZoneRules> copy =
        Collections.unmodifiableMap(new HashMap<>(rules));
    // Ids absent from the copy give null from get, so isKnown and parse refuse them.
    return copy::get;
  }
}
