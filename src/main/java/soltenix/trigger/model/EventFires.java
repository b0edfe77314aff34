/*
 * Derives the fire id of a received external event from its trigger, event id and attempt, and
 * recognizes such ids. The id is a fixed prefix and the SHA-256 of the three parts, so it fits the
 * id grammar, is the same for the same triple and differs for another attempt. A random fire id
 * from TriggerConstants.newFireId never carries the prefix.
 */
package soltenix.trigger.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

/** Event fire ids. */
public final class EventFires {

    static final String PREFIX = "event-";
    private static final Pattern EVENT_FIRE_ID = Pattern.compile(PREFIX + "[0-9a-f]{64}");

    private EventFires() {}

    /**
     * The trigger id has no colon and the attempt is a number, so joining them before the event
     * id keeps every triple distinct.
     */
    public static String fireId(String triggerId, String eventId, int attempt) {
        return PREFIX + sha256Hex(triggerId + ":" + attempt + ":" + eventId);
    }

    public static boolean isEventFireId(String fireId) {
        return fireId != null && EVENT_FIRE_ID.matcher(fireId).matches();
    }

    /** Lowercase hex of the SHA-256 digest of the text's UTF-8 bytes. */
    public static String sha256Hex(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
