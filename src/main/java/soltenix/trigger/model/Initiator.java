/*
 * Immutable lineage record attached to a fired run, in two forms. The scheduled form holds
 * trigger, fire, delivery, scheduled time and owner domain. The event form adds an event id, a
 * connector and trigger source, and an optional summary. The constructor enforces the rules for
 * both forms, and the factories build either form from a fire and its delivery. toJson and
 * fromJson convert to and from a closed JSON object that rejects unknown keys and non-string
 * values. Equality compares every field, while the hash uses deliveryId only.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/**
 * The lineage a fired run carries, covering both the scheduled and event paths.
 *
 * <p>Decoding accepts only the exact closed shape below.</p>
 */
public final class Initiator {
    private final String triggerId;
    private final String fireId;
    private final String deliveryId;
    private final Instant scheduledAt;
    private final String ownerDomain;
    private final String eventId;
    private final String sourceConnector;
    private final String sourceTrigger;
    private final String eventSummary;

    /** Longest {@code eventSummary} kept; longer summaries are truncated. */
    public static final int MAX_EVENT_SUMMARY = 120;

    /**
     * Scheduled form: all four event fields are null.
     */
    public Initiator(String triggerId, String fireId, String deliveryId, Instant scheduledAt, String ownerDomain) {
        this(triggerId, fireId, deliveryId, scheduledAt, ownerDomain, null, null, null, null);
    }

    /** Form without an event summary. */
    public Initiator(String triggerId, String fireId, String deliveryId, Instant scheduledAt, String ownerDomain,
                     String eventId, String sourceConnector, String sourceTrigger) {
        this(triggerId, fireId, deliveryId, scheduledAt, ownerDomain, eventId, sourceConnector, sourceTrigger, null);
    }

    public Initiator(String triggerId, String fireId, String deliveryId, Instant scheduledAt, String ownerDomain,
                     String eventId, String sourceConnector, String sourceTrigger, String eventSummary) {
        if (!TriggerConstants.isValidId(triggerId)) throw new IllegalArgumentException("Invalid triggerId");
        if (!TriggerConstants.isValidId(fireId)) throw new IllegalArgumentException("Invalid fireId");
        // The fire id derived from the delivery id by TriggerConstants.fireIdOf must equal fireId,
        // which ties every delivery to exactly one fire.
        if (!fireId.equals(TriggerConstants.fireIdOf(deliveryId))) {
            throw new IllegalArgumentException("deliveryId must belong to fireId");
        }
        if (scheduledAt == null) throw new IllegalArgumentException("scheduledAt is required");
        // An event fire carries the whole tuple; a scheduled fire carries none of it.
        if ((eventId != null) != (sourceConnector != null) || (eventId != null) != (sourceTrigger != null)) {
            throw new IllegalArgumentException("eventId and source are set together");
        }
        if (eventId != null) {
            // An event id must be 1 to 200 chars long.
            if (eventId.isEmpty() || eventId.length() > 200) {
                throw new IllegalArgumentException("Invalid eventId");
            }
            // Each source part must match its EventSource pattern in full, not just contain a
            // match.
            if (!EventSource.CONNECTOR.matcher(sourceConnector).matches()
                || !EventSource.TRIGGER.matcher(sourceTrigger).matches()) {
                throw new IllegalArgumentException("Invalid initiator source");
            }
            if (!EventFires.isEventFireId(fireId)) {
                throw new IllegalArgumentException("fireId must be an event fire id");
            }
        }
        this.triggerId = triggerId;
        this.fireId = fireId;
        this.deliveryId = deliveryId;
        this.scheduledAt = scheduledAt;
        this.ownerDomain = Strings.requireText(ownerDomain, "ownerDomain");
        this.eventId = eventId;
        this.sourceConnector = sourceConnector;
        this.sourceTrigger = sourceTrigger;
        // A summary is only allowed together with an event.
        if (eventSummary != null && eventId == null) {
            throw new IllegalArgumentException("eventSummary needs an eventId");
        }
        // Each run of control characters, such as a newline or tab, becomes one space before
        // trimming, so "a\n\tb " becomes "a b".
        String cleaned = eventSummary == null ? null : eventSummary.replaceAll("[\\p{Cntrl}]+", " ").trim();
        // A summary that cleans down to empty is stored as null; truncation happens after
        // trimming.
        this.eventSummary = cleaned == null || cleaned.isEmpty() ? null
            : cleaned.length() <= MAX_EVENT_SUMMARY ? cleaned : cleaned.substring(0, MAX_EVENT_SUMMARY);
    }

    public static Initiator of(FireAggregate fire, DeliveryRecord delivery, String ownerDomain) {
        return new Initiator(fire.triggerId(), fire.fireId(), delivery.deliveryId(),
            fire.scheduledAt(), ownerDomain);
    }

    /** Builds an event initiator when the fire has an event and a source is given; otherwise a
     * scheduled one. */
    public static Initiator of(FireAggregate fire, DeliveryRecord delivery, String ownerDomain, EventSource source) {
        // Falls back to the scheduled form when either the event or the source is missing, so an
        // event fire without a source yields a scheduled initiator.
        if (fire.event() == null || source == null) return of(fire, delivery, ownerDomain);
        // The event id and summary come from the fire's event, so the summary still goes through
        // the constructor's cleaning and truncation.
        return new Initiator(fire.triggerId(), fire.fireId(), delivery.deliveryId(),
            fire.scheduledAt(), ownerDomain,
            fire.event().id(), source.connector(), source.trigger(), fire.event().summary());
    }

    /** The wire discriminator of this initiator. */
    public String kind() {
        return "trigger";
    }

    public String triggerId() {
        return triggerId;
    }

    public String fireId() {
        return fireId;
    }

    public String deliveryId() {
        return deliveryId;
    }

    public Instant scheduledAt() {
        return scheduledAt;
    }

    public String ownerDomain() {
        return ownerDomain;
    }

    public String eventId() {
        return eventId;
    }

    public String sourceConnector() {
        return sourceConnector;
    }

    public String eventSummary() {
        return eventSummary;
    }

    /** The trigger of the event source. */
    public String sourceTrigger() {
        return sourceTrigger;
    }

    public JSONObject toJson() {
        // scheduledAt is written with Instant.toString, the ISO-8601 UTC form that fromJson reads
        // back.
        JSONObject json = new JSONObject()
            .put("kind", kind())
            .put("triggerId", triggerId)
            .put("fireId", fireId)
            .put("deliveryId", deliveryId)
            .put("scheduledAt", scheduledAt.toString())
            .put("ownerDomain", ownerDomain);
        // Event keys are written only for the event form; a scheduled initiator leaves them out
        // instead of writing nulls, and the summary is left out when absent.
        if (eventId != null) {
            json.put("eventId", eventId)
                .put("source", new JSONObject()
                    .put("connector", sourceConnector)
                    .put("trigger", sourceTrigger));
            if (eventSummary != null) json.put("eventSummary", eventSummary);
        }
        return json;
    }

    /** Decodes an initiator, rejecting unknown fields and non-string values. */
    public static Initiator fromJson(JSONObject json) {
        if (json == null) throw new IllegalArgumentException("initiator is required");
        // Only these keys are allowed; any other key throws, while required keys that are absent
        // are caught later by text().
        List<String> allowed = new ArrayList<>();
        for (String key : new String[]{"kind", "triggerId", "fireId", "deliveryId", "scheduledAt",
                "ownerDomain", "eventId", "source", "eventSummary"}) {
            allowed.add(key);
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                throw new IllegalArgumentException("Unknown initiator field: " + key);
            }
        }
        // kind must be exactly the string "trigger"; a missing kind reads as null and fails too.
        if (!"trigger".equals(json.opt("kind"))) {
            throw new IllegalArgumentException("initiator kind must be trigger");
        }
        // A non-string scheduledAt is turned into null here, so it fails with the same error as
        // one that does not parse.
        Instant scheduledAt = json.opt("scheduledAt") instanceof String
            ? StrictJson.parseInstant(json.getString("scheduledAt")) : null;
        if (scheduledAt == null) {
            throw new IllegalArgumentException("initiator scheduledAt must be an ISO-8601 UTC instant");
        }
        String eventId = null, sourceConnector = null, sourceTrigger = null, eventSummary = null;
        // The summary is read whenever it is present; without an event the constructor then
        // rejects it.
        if (json.has("eventSummary")) eventSummary = text(json, "eventSummary");
        // Either key starts event decoding, so eventId without source, or source without eventId,
        // fails here.
        if (json.has("eventId") || json.has("source")) {
            eventId = text(json, "eventId");
            Object source = json.opt("source");
            // source must have exactly the keys connector and trigger, no more and no fewer.
            if (!(source instanceof JSONObject) || !((JSONObject) source).keySet().equals(Set.of("connector", "trigger"))) {
                throw new IllegalArgumentException("initiator source must be {connector, trigger}");
            }
            sourceConnector = text((JSONObject) source, "connector");
            sourceTrigger = text((JSONObject) source, "trigger");
        }
        // Id formats, the fire and delivery pairing and the event rules are checked by the
        // constructor, so decoded and hand-built initiators follow the same rules.
        return new Initiator(
            text(json, "triggerId"),
            text(json, "fireId"),
            text(json, "deliveryId"),
            scheduledAt,
            text(json, "ownerDomain"),
            eventId,
            sourceConnector,
            sourceTrigger,
            eventSummary);
    }

    /**
     * opt gives null for a missing key and JSONObject.NULL for JSON null; neither is a String, so
     * missing, null and non-string values all fail with the same message.
     */
    private static String text(JSONObject json, String field) {
        Object value = json.opt(field);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("initiator " + field + " must be a string");
        }
        return (String) value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Initiator)) return false;
        Initiator that = (Initiator) other;
        return triggerId.equals(that.triggerId)
            && fireId.equals(that.fireId)
            && deliveryId.equals(that.deliveryId)
            && scheduledAt.equals(that.scheduledAt)
            && ownerDomain.equals(that.ownerDomain)
            && Objects.equals(eventId, that.eventId)
            && Objects.equals(sourceConnector, that.sourceConnector)
            && Objects.equals(sourceTrigger, that.sourceTrigger)
            && Objects.equals(eventSummary, that.eventSummary);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal initiators share a deliveryId; initiators that
        // differ only in other fields share a hash.
        return deliveryId.hashCode();
    }
}
