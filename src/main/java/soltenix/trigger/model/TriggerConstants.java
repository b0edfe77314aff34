/*
 * Holds the shared constants for triggers and the helpers that create and parse their identifiers.
 * Tenant owner domains are built and read through one lowercase UUID pattern, so tenantDomain and
 * tenantIdOf round-trip for any id that pattern accepts. Fire ids come from random UUIDs, which
 * fit the id grammar. deliveryId joins a fire id and a positive index with a colon, and fireIdOf
 * splits it off again. The class keeps no mutable state and cannot be instantiated.
 */
package soltenix.trigger.model;

import java.time.Duration;
import java.util.UUID;
import java.util.regex.Pattern;

/** Trigger constants and identifier helpers. */
public final class TriggerConstants {

    private TriggerConstants() {}

    /**
     * newIntentId adds this prefix and isTriggerIntentId checks only for it. The separator joins
     * and splits delivery ids; the id grammar has no colon, so a valid fire id never contains one.
     */
    public static final String INTENT_ID_PREFIX = "trigger-";
    public static final String INITIATOR_KIND = "trigger";
    public static final String DELIVERY_SEPARATOR = ":";

    /** Execution targets. */
    public static final String TARGET_THIS_DEVICE = "this-device";
    public static final String TARGET_HOSTED = "hosted";

    /** Owner domains. */
    public static final String OWNER_DOMAIN_LOCAL = "local";
    /** Prefix of the per-tenant owner domain; the suffix is the tenant id. */
    public static final String OWNER_DOMAIN_TENANT_PREFIX = "tenant:";

    /**
     * True only for "tenant:" followed by a lowercase canonical UUID; "local", null, or "tenant:"
     * with any other suffix give false.
     */
    public static boolean isTenantDomain(String ownerDomain) {
        return tenantIdOf(ownerDomain) != null;
    }

    /** The tenant id carried by a {@code tenant:<id>} domain, else null. */
    public static String tenantIdOf(String ownerDomain) {
        if (ownerDomain == null || !ownerDomain.startsWith(OWNER_DOMAIN_TENANT_PREFIX)) {
            return null;
        }
        String id = ownerDomain.substring(OWNER_DOMAIN_TENANT_PREFIX.length());
        // The prefix alone is not enough: an uppercase or malformed suffix yields null, the same
        // answer a local domain gets.
        return UUID_TEXT.matcher(id).matches() ? id : null;
    }

    /** The owner domain of a workspace tenant. */
    public static String tenantDomain(String tenantId) {
        // Where tenantIdOf answers null, this throws on a bad id, so every domain it returns is
        // one that tenantIdOf accepts.
        if (tenantId == null || !UUID_TEXT.matcher(tenantId).matches()) {
            throw new IllegalArgumentException("tenantId must be a lowercase canonical UUID: " + tenantId);
        }
        return OWNER_DOMAIN_TENANT_PREFIX + tenantId;
    }

    /** Approval-subject kind of a trigger owned by a workspace member. */
    public static final String SUBJECT_MEMBER = "member";

    /** Revision policy of hosted triggers. */
    public static final String REVISION_APPROVED_HOSTED_RELEASE = "approved-hosted-release";

    /** Hosted minimum schedule interval: fifteen minutes. */
    public static final Duration HOSTED_MIN_INTERVAL = Duration.ofMinutes(15);

    /** Hosted readiness window. */
    public static final Duration HOSTED_READY_WINDOW = Duration.ofSeconds(60);

    /** Number of retained fires. */
    public static final int RETAINED_FIRES = 500;

    /** Identifier grammar: 1 to 128 letters, digits, underscores or hyphens. */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");

    /** A delivery suffix: the delivery index is a positive integer below one million. */
    private static final Pattern DELIVERY_INDEX = Pattern.compile("[1-9][0-9]{0,5}");

    /** Only lowercase canonical UUID text is accepted for tenant ids. */
    static final Pattern UUID_TEXT = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    // === Identifiers =============================================================

    public static boolean isValidId(String value) {
        return value != null && ID.matcher(value).matches();
    }

    /** A new canonical lowercase UUID id (triggerId or fireId). */
    public static String newTriggerId() {
        // UUID.randomUUID().toString() is 36 lowercase hex digits and hyphens, so the result
        // matches both the id grammar and UUID_TEXT.
        return UUID.randomUUID().toString();
    }

    public static String newFireId() {
        return UUID.randomUUID().toString();
    }

    /** A new AppIntent id carrying the trigger prefix. */
    public static String newIntentId() {
        // The 8-character prefix plus a 36-character UUID makes 44 characters, still within the
        // 128 allowed by the id grammar.
        return INTENT_ID_PREFIX + UUID.randomUUID();
    }

    /** Only an AppIntent whose id begins {@code trigger-} is trigger-owned. */
    public static boolean isTriggerIntentId(String intentId) {
        return intentId != null && intentId.startsWith(INTENT_ID_PREFIX);
    }

    /** The delivery id of a fire: {@code <fireId>:<k>}. */
    public static String deliveryId(String fireId, int index) {
        // The id grammar excludes the colon, so the separator in the result is unambiguous; for
        // example fireId "f1" with index 2 gives "f1:2".
        if (!isValidId(fireId)) {
            throw new IllegalArgumentException("Invalid fireId: " + fireId);
        }
        if (index < 1) {
            throw new IllegalArgumentException("Delivery index must be at least 1");
        }
        return fireId + DELIVERY_SEPARATOR + index;
    }

    /** This-device fires use index 1. */
    public static String thisDeviceDeliveryId(String fireId) {
        return deliveryId(fireId, 1);
    }

    /** Hosted deliveries use the {@code <fireId>:<k>} shape with index 1. */
    public static String hostedDeliveryId(String fireId) {
        return deliveryId(fireId, 1);
    }

    /** The fireId embedded before the trailing {@code :<k>}, else null. */
    public static String fireIdOf(String deliveryId) {
        if (deliveryId == null) {
            return null;
        }
        // Splits at the last colon. A colon at position 0 or at the end leaves an empty part, so
        // ":3" and "f1:" give null.
        int separator = deliveryId.lastIndexOf(DELIVERY_SEPARATOR);
        if (separator <= 0 || separator == deliveryId.length() - 1) {
            return null;
        }
        String fireId = deliveryId.substring(0, separator);
        String index = deliveryId.substring(separator + 1);
        // The index must be one to six digits with no leading zero: "f1:7" gives "f1", while
        // "f1:0", "f1:07" and "f1:x" give null.
        if (!isValidId(fireId) || !DELIVERY_INDEX.matcher(index).matches()) {
            return null;
        }
        return fireId;
    }
}
