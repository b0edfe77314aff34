/*
 * Validates a parsed JSON tree against a schema version table, adding each problem as a "path:
 * message" string to a caller-supplied list instead of throwing. Callers walk the tree with At
 * locations: object() descends into a child and checks its keys against the table, while the typed
 * readers return the value, or null after recording an error. Because reading continues after a
 * failure, one pass can report many errors. A null return alone does not tell a missing optional
 * field from a failed read, which is why nullableText also writes a validity flag.
 */
package soltenix.trigger.model;

import java.math.BigInteger;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** A strict, schema-versioned JSON reader that collects its errors. */
final class StrictJson {

    /**
     * UTC instant with second or fractional-second precision, checked for shape before parsing.
     */
    private static final Pattern INSTANT = Pattern.compile(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,9})?Z");

    /**
     * table is queried with dotted table paths for field and value versions, version is the
     * schemaVersion those minimums are compared with, and errors is the shared list that every
     * reader appends to.
     */
    private final SchemaVersionTable table;
    private final int version;
    private final List<String> errors;

    StrictJson(SchemaVersionTable table, int version, List<String> errors) {
        this.table = table;
        this.version = version;
        this.errors = errors;
    }

    /**
     * A location in the document, tracking both the table path (dotted keys, for version and enum
     * lookups) and a display path for error messages.
     */
    static final class At {

        final JSONObject object;
        final String tablePath;
        final String displayPath;

        At(JSONObject object, String tablePath, String displayPath) {
            this.object = object;
            this.tablePath = tablePath;
            this.displayPath = displayPath;
        }

        String table(String key) {
            // At the root the path is empty and the key alone becomes the path, so a top-level key
            // "a" gives "a" and its child "b" gives "a.b".
            return tablePath.isEmpty() ? key : tablePath + "." + key;
        }

        String display(String key) {
            return displayPath.isEmpty() ? key : displayPath + "." + key;
        }
    }

    void error(String path, String message) {
        // An empty path yields the bare message; otherwise the result is "path: message".
        errors.add((path.isEmpty() ? "" : path + ": ") + message);
    }

    /**
     * Rejects unknown keys and keys introduced by a later schema version: a newer field is an error at
     * an older schemaVersion, never silently ignored.
     */
    void checkKeys(At at) {
        Iterator<String> keys = at.object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A null minimum means the table has no entry for this path, so the key is unknown at
            // every version. Example: at version 1, a key whose table minimum is 2 records "field
            // requires schemaVersion 2".
            Integer minimum = table.fieldVersion(at.table(key));
            if (minimum == null) {
                error(at.display(key), "unknown field");
            } else if (minimum > version) {
                error(at.display(key), "field requires schemaVersion " + minimum);
            }
        }
    }

    private Object present(At at, String key, boolean required) {
        // A missing key gives Java null, but a key present with JSON null comes back from opt() as
        // JSONObject.NULL, so the typed readers report it as the wrong type rather than as
        // missing.
        if (!at.object.has(key)) {
            if (required) {
                error(at.display(key), "is required");
            }
            return null;
        }
        return at.object.opt(key);
    }

    At object(At at, String key) {
        Object value = present(at, key, true);
        if (value == null) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            error(at.display(key), "must be an object");
            return null;
        }
        // The child's paths extend both parent paths by the key, and its keys are checked at once,
        // so each nested object read through here is validated on entry.
        At child = new At((JSONObject) value, at.table(key), at.display(key));
        checkKeys(child);
        return child;
    }

    /**
     * An opaque subtree whose inner keys are not checked against the schema, so it is returned as-is
     * instead of passing the strict key walk.
     */
    JSONObject freeObject(At at, String key, boolean required) {
        Object value = present(at, key, required);
        if (value == null) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            error(at.display(key), "must be an object");
            return null;
        }
        // No checkKeys call is made here, so unknown or newer keys inside this subtree pass
        // without error.
        return (JSONObject) value;
    }

    JSONArray array(At at, String key) {
        Object value = present(at, key, true);
        if (value == null) {
            return null;
        }
        if (!(value instanceof JSONArray)) {
            error(at.display(key), "must be an array");
            return null;
        }
        return (JSONArray) value;
    }

    String text(At at, String key, int maxLength) {
        Object value = present(at, key, true);
        if (value == null) {
            return null;
        }
        return checkText(at.display(key), value, maxLength);
    }

    String optionalText(At at, String key, int maxLength) {
        Object value = present(at, key, false);
        if (value == null) {
            return null;
        }
        return checkText(at.display(key), value, maxLength);
    }

    /**
     * A required slot that holds either text or JSON null. Blank text is rejected, so there are never
     * two spellings of "absent". Returns the value and writes the validity flag so a failed read can
     * never masquerade as a genuine JSON null.
     */
    String nullableText(At at, String key, int maxLength, boolean[] valid) {
        Object value = present(at, key, true);
        // valid is false when the key is missing, where present() has already recorded "is
        // required". Example: {"k": null} returns null with valid true, {} returns null with valid
        // false, and {"k": ""} returns null with valid false after "must not be blank". The array
        // needs at least one element.
        valid[0] = value != null;
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = checkText(at.display(key), value, maxLength);
        if (text == null) {
            valid[0] = false;
        }
        return text;
    }

    /**
     * Checks type, then blankness through Strings.isBlank, then length as counted by
     * String.length; the first failure records one error and returns null.
     */
    private String checkText(String path, Object value, int maxLength) {
        if (!(value instanceof String)) {
            error(path, "must be a string");
            return null;
        }
        String text = (String) value;
        if (Strings.isBlank(text)) {
            error(path, "must not be blank");
            return null;
        }
        if (text.length() > maxLength) {
            error(path, "must be at most " + maxLength + " characters");
            return null;
        }
        return text;
    }

    String id(At at, String key) {
        // IDs are capped at 128 characters before the character check; a failed type or length
        // check has already recorded its error, and its null skips the second check.
        String value = text(at, key, 128);
        if (value != null && !TriggerConstants.isValidId(value)) {
            error(at.display(key), "must contain only letters, digits, '_' or '-'");
            return null;
        }
        return value;
    }

    String optionalId(At at, String key) {
        // Same as id(), except that an absent key is not an error and simply returns null.
        String value = optionalText(at, key, 128);
        if (value != null && !TriggerConstants.isValidId(value)) {
            error(at.display(key), "must contain only letters, digits, '_' or '-'");
            return null;
        }
        return value;
    }

    Boolean bool(At at, String key) {
        Object value = present(at, key, true);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Boolean)) {
            error(at.display(key), "must be true or false");
            return null;
        }
        return (Boolean) value;
    }

    Long integer(At at, String key, long min, long max, boolean required) {
        Object value = present(at, key, required);
        if (value == null) {
            return null;
        }
        // min and max below are inclusive, and an out-of-range value gets one error naming both
        // bounds.
        Long number = integerValue(value);
        if (number == null) {
            error(at.display(key), "must be an integer");
            return null;
        }
        if (number < min || number > max) {
            error(at.display(key), "must be between " + min + " and " + max);
            return null;
        }
        return number;
    }

    /** The numeric value, or null when it is not an integer value within the 64-bit range. */
    static Long integerValue(Object value) {
        // Only integral types are accepted, so a value held as Double or BigDecimal is rejected as
        // not an integer.
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof BigInteger) {
            BigInteger big = (BigInteger) value;
            // A bit length below 64 means the value fits a signed long; anything larger returns
            // null and becomes "must be an integer".
            if (big.bitLength() < 64) {
                return big.longValue();
            }
        }
        return null;
    }

    Instant instant(At at, String key, boolean required) {
        Object value = present(at, key, required);
        if (value == null) {
            return null;
        }
        // A non-string value and a malformed string produce the same single error.
        Instant parsed = value instanceof String ? parseInstant((String) value) : null;
        if (parsed == null) {
            error(at.display(key), "must be an ISO-8601 UTC instant such as 2026-10-26T09:00:00Z");
        }
        return parsed;
    }

    /** Parses a strict UTC instant, or null. */
    static Instant parseInstant(String text) {
        // The shape is checked first, so only text with a literal Z reaches Instant.parse; an
        // offset such as +01:00, lowercase letters or more than nine fractional digits are
        // rejected without parsing, and a well-shaped month 13 fails in the parse.
        if (text == null || !INSTANT.matcher(text).matches()) {
            return null;
        }
        try {
            return Instant.parse(text);
        } catch (DateTimeException invalid) {
            // Well-shaped but not a real date or time.
            return null;
        }
    }

    String choice(At at, String key, Map<String, String> planned) {
        Object value = present(at, key, true);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            error(at.display(key), "must be a string");
            return null;
        }
        String text = (String) value;
        // Allowed string values have their own minimum versions per table path, kept apart from
        // field versions.
        Integer minimum = table.valueVersion(at.table(key), text);
        // A value known to the table but introduced after this version gets a version error; a
        // value the table does not know gets the planned message when one matches, otherwise
        // "unknown value"; both cases return null.
        if (minimum == null || minimum > version) {
            if (minimum != null) {
                error(at.display(key), "value '" + text + "' requires schemaVersion " + minimum);
            } else {
                String message = plannedMessage(planned, text);
                error(at.display(key), message != null ? message : "unknown value '" + text + "'");
            }
            return null;
        }
        return text;
    }

    /**
     * Known-but-unimplemented values are rejected with a named reason rather than parsed into
     * provisional behavior. Keys ending in ':' match any longer value with that prefix.
     */
    private static String plannedMessage(Map<String, String> planned, String text) {
        // A null map means there are no planned values, so the caller reports a plain unknown
        // value.
        if (planned == null) {
            return null;
        }
        // An exact key wins only when it is not a prefix key. A prefix key such as "p:" matches
        // "p:x" but not "p:" itself, because the value must be strictly longer; when several
        // prefix keys match, the first in the map's iteration order wins.
        if (planned.containsKey(text) && !text.endsWith(":")) {
            return planned.get(text);
        }
        for (Map.Entry<String, String> entry : planned.entrySet()) {
            String key = entry.getKey();
            if (key.endsWith(":") && text.startsWith(key) && text.length() > key.length()) {
                return entry.getValue();
            }
        }
        return null;
    }
}
