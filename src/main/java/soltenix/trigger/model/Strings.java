/*
 * Holds the two text checks that the model's classes share: whether a string is blank, and a
 * guard that returns a required text or throws naming the field.
 */
package soltenix.trigger.model;

/** Text helpers. */
public final class Strings {

    private Strings() {}

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /** Returns the value, or throws IllegalArgumentException naming the field when it is blank. */
    public static String requireText(String value, String name) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
