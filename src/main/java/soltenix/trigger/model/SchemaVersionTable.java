/*
 * Records the schema version that introduced each field path and each field value, and computes
 * the lowest version a document needs for the paths and values it uses. Tables are filled only
 * through Builder. Exact values are keyed as path=value, while prefix entries match a value by a
 * fixed prefix plus a regular expression over the rest. A built table is a read-only snapshot that
 * later builder calls cannot change.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class SchemaVersionTable {

    /**
     * Exact value entries are keyed as path=value.
     */
    private final Map<String, Integer> fields;
    private final Map<String, Integer> values;
    private final List<PrefixValue> prefixes;
    private final int supported;

    private SchemaVersionTable(
            Map<String, Integer> fields,
            Map<String, Integer> values,
            List<PrefixValue> prefixes,
            int supported) {
        // build passes fresh copies, and these wrappers keep callers from modifying them.
        this.fields = Collections.unmodifiableMap(fields);
        this.values = Collections.unmodifiableMap(values);
        this.prefixes = Collections.unmodifiableList(prefixes);
        this.supported = supported;
    }

    public int supportedVersion() {
        return supported;
    }

    public Integer fieldVersion(String path) {
        return fields.get(path);
    }

    public Integer valueVersion(String path, String value) {
        // An exact entry wins over any prefix entry. A null value is looked up only as an exact
        // key and never reaches the prefix entries.
        Integer exact = values.get(path + "=" + value);
        if (exact != null || value == null) {
            return exact;
        }
        // Prefix entries are tried in registration order, so the first match decides when several
        // overlap.
        for (PrefixValue prefix : prefixes) {
            if (prefix.matches(path, value)) {
                return prefix.version;
            }
        }
        return null;
    }

    /** Computes the minimum version needed; unregistered paths or values are rejected. */
    public int required(Collection<String> usedFieldPaths, Collection<String> usedValuePaths) {
        // Version 1 is the floor, so empty inputs require 1.
        int required = 1;
        for (String path : usedFieldPaths) {
            Integer version = fields.get(path);
            if (version == null) {
                throw new IllegalArgumentException("Unregistered field path: " + path);
            }
            required = Math.max(required, version);
        }
        for (String value : usedValuePaths) {
            // Each used value is split at its first '=', so the value part may itself contain '=',
            // and an entry without '=' is rejected. For example, a field path registered at 3 and
            // a value registered at 2 give 3.
            int separator = value.indexOf('=');
            Integer version = separator < 0
                    ? null
                    : valueVersion(value.substring(0, separator), value.substring(separator + 1));
            if (version == null) {
                throw new IllegalArgumentException("Unregistered field value: " + value);
            }
            required = Math.max(required, version);
        }
        return required;
    }

    static Builder builder(int supported) {
        return new Builder(supported);
    }

    private static final class PrefixValue {
        final int version;
        final String path;
        final String prefix;
        final Pattern remainder;

        PrefixValue(int version, String path, String prefix, Pattern remainder) {
            this.version = version;
            this.path = path;
            this.prefix = prefix;
            this.remainder = remainder;
        }

        boolean matches(String valuePath, String value) {
            // The path must be equal, the value must start with the prefix, and the whole
            // remainder must match the pattern. For example, prefix v with a digits-only pattern
            // accepts v12 but not v12a.
            return path.equals(valuePath)
                    && value.startsWith(prefix)
                    && remainder.matcher(value.substring(prefix.length())).matches();
        }
    }

    static final class Builder {
        private final Map<String, Integer> fields = new HashMap<>();
        private final Map<String, Integer> values = new HashMap<>();
        private final List<PrefixValue> prefixes = new ArrayList<>();
        private final int supported;

        private Builder(int supported) {
            this.supported = supported;
        }

        /**
         * Registering a path again overwrites its earlier version.
         */
        Builder field(int version, String... paths) {
            for (String path : paths) {
                fields.put(path, version);
            }
            return this;
        }

        Builder value(int version, String path, String... exactValues) {
            for (String value : exactValues) {
                // The key has the same path=value form that valueVersion looks up.
                values.put(path + "=" + value, version);
            }
            return this;
        }

        Builder prefix(int version, String path, String prefix, Pattern validRemainder) {
            // Registration order is kept because the first matching prefix wins.
            prefixes.add(new PrefixValue(version, path, prefix, validRemainder));
            return this;
        }

        SchemaVersionTable build() {
            // Copies make the table independent of any later builder calls.
            return new SchemaVersionTable(
                    new HashMap<>(fields), new HashMap<>(values), new ArrayList<>(prefixes), supported);
        }
    }
}
