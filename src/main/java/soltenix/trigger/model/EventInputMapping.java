/*
 * Checks the input mapping of an event source, which names for each automation input the event
 * field that fills it. The keys are free; each value must be a non-blank string.
 */
package soltenix.trigger.model;

import org.json.JSONObject;

/** The rule for an event source's input mapping. */
public final class EventInputMapping {

    private EventInputMapping() {}

    /** The problem with the mapping, or null when it is fine. */
    public static String check(JSONObject mapping) {
        for (String key : mapping.keySet()) {
            Object value = mapping.opt(key);
            if (!(value instanceof String) || Strings.isBlank((String) value)) {
                return "inputMapping." + key + ": must be a non-empty string";
            }
        }
        return null;
    }
}
