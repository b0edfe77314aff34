package soltenix.trigger.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Single-line JSON codec for fire records. One JSON object per line, no pretty-printing:
 *
 * <pre>
 * { "schemaVersion": 3, "fireRevision": 1,
 *   "fire":  { "fireId": "…", "triggerId": "…", "scheduledAt": "…", "state": "finished",
 *              "tenure": 0, "plannedAt": "…", "skipReason": "…", "outcome": "…",
 *              "finishedAt": "…", "event": { "id": "…", "occurredAt": "…", "summary": "…", "data": {…} } },
 *   "deliveries": [ … ] }
 * </pre>
 *
 * <p>The written {@code schemaVersion} is the lowest version that covers every field and value
 * the record uses.
 */
public final class FireRecordCodec {

    public static final int SUPPORTED_VERSION = 3;
    public static final SchemaVersionTable VERSIONS;

    static {
        SchemaVersionTable.Builder table = SchemaVersionTable.builder(SUPPORTED_VERSION)
                .field(1, "schemaVersion", "fireRevision", "fire", "deliveries",
                        "fire.fireId", "fire.triggerId", "fire.scheduledAt", "fire.state", "fire.tenure",
                        "fire.plannedAt", "fire.skipReason", "fire.outcome", "fire.finishedAt",
                        "deliveries.deliveryId", "deliveries.target", "deliveries.target.kind",
                        "deliveries.state", "deliveries.tenure", "deliveries.hostExposed",
                        "deliveries.released", "deliveries.updatedAt", "deliveries.intentId",
                        "deliveries.deadline", "deliveries.handshake", "deliveries.handshake.bindingId",
                        "deliveries.handshake.protection", "deliveries.handshake.protection.state",
                        "deliveries.handshake.protection.reason", "deliveries.handshake.shellInstanceId",
                        "deliveries.handshake.sessionSeq", "deliveries.handshake.confirmedAt",
                        "deliveries.submission", "deliveries.submission.revisionId",
                        "deliveries.submission.inputs", "deliveries.submission.options",
                        "deliveries.runId", "deliveries.result", "deliveries.skipReason",
                        "deliveries.errorCode", "deliveries.reviewReason")
                .value(1, "deliveries.target.kind", "this-device")
                .field(2, "deliveries.readiness", "deliveries.readiness.checkedAt",
                        "deliveries.readiness.tenure")
                .value(2, "deliveries.target.kind", "hosted")
                .field(3, "fire.event", "fire.event.id",
                        "fire.event.occurredAt", "fire.event.summary", "fire.event.data",
                        "fire.event.attempt");
        for (FireState item : FireState.values()) {
            table.value(1, "fire.state", item.wire());
        }
        for (FireOutcome item : FireOutcome.values()) {
            table.value(1, "fire.outcome", item.wire());
        }
        for (DeliveryState item : DeliveryState.values()) {
            table.value(1, "deliveries.state", item.wire());
        }
        for (SkipReason item : SkipReason.values()) {
            if (item.isFireLevel()) {
                table.value(item.minimumVersion(), "fire.skipReason", item.wire());
            }
            if (item.isDeliveryLevel()) {
                table.value(item.minimumVersion(), "deliveries.skipReason", item.wire());
            }
        }
        for (ReviewReason item : ReviewReason.values()) {
            table.value(item.minimumVersion(), "deliveries.reviewReason", item.wire());
        }
        VERSIONS = table.build();
    }

    private FireRecordCodec() {
    }

    public static JSONObject toJson(FireAggregate aggregate) {
        JSONObject fire = new JSONObject()
                .put("fireId", aggregate.fireId())
                .put("triggerId", aggregate.triggerId())
                .put("scheduledAt", aggregate.scheduledAt().toString())
                .put("state", aggregate.state().wire())
                .put("tenure", aggregate.tenure())
                .put("plannedAt", aggregate.plannedAt().toString());
        if (aggregate.skipReason() != null) {
            fire.put("skipReason", aggregate.skipReason().wire());
        }
        if (aggregate.outcome() != null) {
            fire.put("outcome", aggregate.outcome().wire());
        }
        if (aggregate.finishedAt() != null) {
            fire.put("finishedAt", aggregate.finishedAt().toString());
        }
        if (aggregate.event() != null) {
            fire.put("event", aggregate.event().toJson());
        }

        JSONArray deliveries = new JSONArray();
        for (DeliveryRecord delivery : aggregate.deliveries()) {
            deliveries.put(deliveryJson(delivery));
        }

        return new JSONObject()
                .put("schemaVersion", requiredVersion(aggregate))
                .put("fireRevision", aggregate.fireRevision())
                .put("fire", fire)
                .put("deliveries", deliveries);
    }

    /** The line as written (no trailing newline). */
    public static String toLine(FireAggregate aggregate) {
        return toJson(aggregate).toString();
    }

    public static int requiredVersion(FireAggregate aggregate) {
        List<String> paths = new ArrayList<>();
        List<String> values = new ArrayList<>();
        paths.add("schemaVersion");
        paths.add("fireRevision");
        paths.add("fire");
        paths.add("deliveries");
        if (aggregate.event() != null) {
            paths.add("fire.event");
            for (String key : aggregate.event().toJson().keySet()) {
                paths.add("fire.event." + key);
            }
        }
        values.add("fire.state=" + aggregate.state().wire());
        if (aggregate.skipReason() != null) {
            values.add("fire.skipReason=" + aggregate.skipReason().wire());
        }
        if (aggregate.outcome() != null) {
            values.add("fire.outcome=" + aggregate.outcome().wire());
        }
        for (DeliveryRecord delivery : aggregate.deliveries()) {
            JSONObject json = deliveryJson(delivery);
            for (String key : json.keySet()) {
                paths.add("deliveries." + key);
            }
            values.add("deliveries.state=" + delivery.state().wire());
            values.add("deliveries.target.kind=" + delivery.targetKind());
            if (delivery.skipReason() != null) {
                values.add("deliveries.skipReason=" + delivery.skipReason().wire());
            }
            if (delivery.reviewReason() != null) {
                values.add("deliveries.reviewReason=" + delivery.reviewReason().wire());
            }
        }
        return VERSIONS.required(paths, values);
    }

    private static JSONObject deliveryJson(DeliveryRecord d) {
        JSONObject json = new JSONObject()
                .put("deliveryId", d.deliveryId())
                .put("target", new JSONObject().put("kind", d.targetKind()))
                .put("state", d.state().wire())
                .put("tenure", d.tenure())
                .put("hostExposed", d.hostExposed())
                .put("released", d.released())
                .put("updatedAt", d.updatedAt().toString());
        if (d.intentId() != null) {
            json.put("intentId", d.intentId());
        }
        if (d.deadline() != null) {
            json.put("deadline", d.deadline().toString());
        }
        HostHandshake h = d.handshake();
        if (h != null) {
            json.put("handshake", new JSONObject()
                    .put("bindingId", h.bindingId() == null ? JSONObject.NULL : h.bindingId())
                    .put("protection", h.protection().toJson())
                    .put("shellInstanceId", h.shellInstanceId())
                    .put("sessionSeq", h.sessionSeq())
                    .put("confirmedAt", h.confirmedAt().toString()));
        }
        DeliveryReadiness r = d.readiness();
        if (r != null) {
            json.put("readiness", new JSONObject()
                    .put("checkedAt", r.checkedAt().toString())
                    .put("tenure", r.tenure()));
        }
        DeliverySubmission s = d.submission();
        if (s != null) {
            json.put("submission", new JSONObject()
                    .put("revisionId", s.revisionId())
                    .put("inputs", s.inputs())
                    .put("options", s.options()));
        }
        if (d.runId() != null) {
            json.put("runId", d.runId());
        }
        if (d.result() != null) {
            json.put("result", d.result());
        }
        if (d.skipReason() != null) {
            json.put("skipReason", d.skipReason().wire());
        }
        if (d.errorCode() != null) {
            json.put("errorCode", d.errorCode());
        }
        if (d.reviewReason() != null) {
            json.put("reviewReason", d.reviewReason().wire());
        }
        return json;
    }

    /** Parses one whole line; anything after the first JSON value makes it corrupt. */
    public static FireRecordParseResult parse(String line) {
        Object value = null;
        try {
            JSONTokener tokener = new JSONTokener(line == null ? "" : line);
            value = tokener.nextValue();
            if (tokener.nextClean() != '\u0000') {
                value = null;
            }
        } catch (JSONException invalid) {
            value = null;
        }
        if (!(value instanceof JSONObject)) {
            return failed(ParseStatus.CORRUPT, null, null, "content is not a JSON object");
        }
        return parse((JSONObject) value);
    }

    /** Parses one line that is already a JSON object. */
    public static FireRecordParseResult parse(JSONObject json) {
        JSONObject rawFire = json.optJSONObject("fire");
        String hint = rawFire != null
                && rawFire.opt("fireId") instanceof String
                && TriggerConstants.isValidId(rawFire.optString("fireId"))
                        ? rawFire.optString("fireId") : null;

        Object rawVersion = json.opt("schemaVersion");
        Long version = rawVersion == null ? null : StrictJson.integerValue(rawVersion);
        if (version == null) {
            return failed(ParseStatus.INVALID, null, hint,
                    rawVersion == null ? "schemaVersion: is required" : "schemaVersion: must be an integer");
        }
        if (version > SUPPORTED_VERSION) {
            return failed(ParseStatus.NEEDS_UPDATE,
                    version > Integer.MAX_VALUE ? null : version.intValue(), hint,
                    "schemaVersion " + version + " is newer than the supported version "
                            + SUPPORTED_VERSION);
        }
        if (version < 1) {
            return failed(ParseStatus.INVALID, version.intValue(), hint,
                    "schemaVersion: must be at least 1");
        }

        List<String> errors = new ArrayList<>();
        FireAggregate aggregate = null;
        try {
            aggregate = read(json, version.intValue(), errors);
        } catch (IllegalArgumentException inconsistent) {
            errors.add(inconsistent.getMessage());
        }
        if (!errors.isEmpty() || aggregate == null) {
            return new FireRecordParseResult(ParseStatus.INVALID, null, version.intValue(),
                    hint, errors);
        }
        return new FireRecordParseResult(ParseStatus.VALID, aggregate, version.intValue(),
                hint, errors);
    }

    private static FireAggregate read(JSONObject json, int version, List<String> errors) {
        StrictJson in = new StrictJson(VERSIONS, version, errors);
        StrictJson.At root = new StrictJson.At(json, "", "");
        in.checkKeys(root);
        FireAggregate.Draft draft = new FireAggregate.Draft();
        Long revision = in.integer(root, "fireRevision", 1, Long.MAX_VALUE, true);

        StrictJson.At fire = in.object(root, "fire");
        if (fire != null) {
            draft.fireId = in.id(fire, "fireId");
            draft.triggerId = in.id(fire, "triggerId");
            draft.scheduledAt = in.instant(fire, "scheduledAt", true);
            draft.state = FireState.fromWire(in.choice(fire, "state", null));
            Long tenure = in.integer(fire, "tenure", Long.MIN_VALUE, Long.MAX_VALUE, true);
            draft.tenure = tenure == null ? 0 : tenure;
            draft.plannedAt = in.instant(fire, "plannedAt", true);
            if (fire.object.has("skipReason")) {
                draft.skipReason = SkipReason.fromWire(in.choice(fire, "skipReason", null));
            }
            if (fire.object.has("outcome")) {
                draft.outcome = FireOutcome.fromWire(in.choice(fire, "outcome", null));
            }
            draft.finishedAt = in.instant(fire, "finishedAt", false);
            if (fire.object.has("event")) {
                StrictJson.At event = in.object(fire, "event");
                if (event != null) {
                    draft.event = readEvent(in, event);
                }
            }
        }

        JSONArray deliveries = in.array(root, "deliveries");
        if (deliveries != null) {
            for (int index = 0; index < deliveries.length(); index++) {
                Object item = deliveries.opt(index);
                String display = "deliveries[" + index + "]";
                if (!(item instanceof JSONObject object)) {
                    in.error(display, "must be an object");
                    continue;
                }
                StrictJson.At at = new StrictJson.At(object, "deliveries", display);
                in.checkKeys(at);
                DeliveryRecord delivery = readDelivery(in, at);
                if (delivery != null) {
                    draft.deliveries.add(delivery);
                }
            }
        }
        if (!errors.isEmpty() || revision == null) {
            return null;
        }
        draft.fireRevision = revision;
        return draft.build();
    }

    private static FireEvent readEvent(StrictJson in, StrictJson.At at) {
        String id = in.text(at, "id", 200);
        Instant occurredAt = null;
        boolean occurredValid = true;
        if (!at.object.has("occurredAt")) {
            in.error(at.display("occurredAt"), "is required");
            occurredValid = false;
        } else if (at.object.opt("occurredAt") != JSONObject.NULL) {
            occurredAt = in.instant(at, "occurredAt", true);
            occurredValid = occurredAt != null;
        }
        Object summary = at.object.opt("summary");
        if (!(summary instanceof String text) || text.length() > FireEvent.MAX_SUMMARY) {
            in.error(at.display("summary"),
                    "must be a string of at most " + FireEvent.MAX_SUMMARY + " characters");
            summary = null;
        }
        JSONObject data = in.freeObject(at, "data", true);
        Long attempt = in.integer(at, "attempt", 2, 20, false);
        if (id == null || !occurredValid || summary == null || data == null
                || at.object.has("attempt") && attempt == null) {
            return null;
        }
        try {
            return new FireEvent(id, occurredAt, (String) summary, data,
                    attempt == null ? 1 : attempt.intValue());
        } catch (IllegalArgumentException invalid) {
            in.error(at.displayPath, invalid.getMessage());
            return null;
        }
    }

    private static DeliveryRecord readDelivery(StrictJson in, StrictJson.At at) {
        DeliveryRecord.Draft d = new DeliveryRecord.Draft();
        d.deliveryId = in.text(at, "deliveryId", 140);
        StrictJson.At target = in.object(at, "target");
        if (target != null) {
            d.targetKind = in.choice(target, "kind", null);
        }
        d.state = DeliveryState.fromWire(in.choice(at, "state", null));
        Long tenure = in.integer(at, "tenure", Long.MIN_VALUE, Long.MAX_VALUE, true);
        Boolean exposed = in.bool(at, "hostExposed");
        Boolean released = in.bool(at, "released");
        d.updatedAt = in.instant(at, "updatedAt", true);
        d.intentId = in.optionalText(at, "intentId", 200);
        d.deadline = in.instant(at, "deadline", false);

        if (at.object.has("handshake")) {
            StrictJson.At handshake = in.object(at, "handshake");
            if (handshake != null) {
                d.handshake = readHandshake(in, handshake);
            }
        }
        if (at.object.has("readiness")) {
            StrictJson.At readiness = in.object(at, "readiness");
            if (readiness != null) {
                Instant checkedAt = in.instant(readiness, "checkedAt", true);
                Long readinessTenure = in.integer(readiness, "tenure", Long.MIN_VALUE, Long.MAX_VALUE, true);
                if (checkedAt != null && readinessTenure != null) {
                    d.readiness = new DeliveryReadiness(checkedAt, readinessTenure);
                }
            }
        }
        if (at.object.has("submission")) {
            StrictJson.At submission = in.object(at, "submission");
            if (submission != null) {
                String revisionId = in.text(submission, "revisionId", 200);
                JSONObject inputs = in.freeObject(submission, "inputs", true);
                JSONObject options = in.freeObject(submission, "options", true);
                if (revisionId != null && inputs != null && options != null) {
                    d.submission = new DeliverySubmission(revisionId, inputs, options);
                }
            }
        }
        d.runId = in.optionalText(at, "runId", 200);
        d.result = in.optionalText(at, "result", 64);
        if (at.object.has("skipReason")) {
            d.skipReason = SkipReason.fromWire(in.choice(at, "skipReason", null));
        }
        d.errorCode = in.optionalText(at, "errorCode", 200);
        if (at.object.has("reviewReason")) {
            d.reviewReason = ReviewReason.fromWire(in.choice(at, "reviewReason", null));
        }

        if (tenure == null || exposed == null || released == null) {
            return null;
        }
        d.tenure = tenure;
        d.hostExposed = exposed;
        d.released = released;
        if (d.deliveryId == null || d.targetKind == null || d.state == null || d.updatedAt == null) {
            return null;
        }
        return d.build();
    }

    private static HostHandshake readHandshake(StrictJson in, StrictJson.At at) {
        boolean[] valid = new boolean[1];
        String bindingId = in.nullableText(at, "bindingId", 200, valid);
        boolean bindingValid = valid[0];
        StrictJson.At protection = in.object(at, "protection");
        HostProtection hostProtection = null;
        if (protection != null) {
            String state = in.text(protection, "state", 64);
            String reason = in.nullableText(protection, "reason", 500, valid);
            if (state != null && valid[0]) {
                hostProtection = new HostProtection(state, reason);
            }
        }
        String shellInstanceId = in.text(at, "shellInstanceId", 200);
        Long sessionSeq = in.integer(at, "sessionSeq", 0, Long.MAX_VALUE, true);
        Instant confirmedAt = in.instant(at, "confirmedAt", true);
        if (!bindingValid || hostProtection == null || shellInstanceId == null
                || sessionSeq == null || confirmedAt == null) {
            return null;
        }
        return new HostHandshake(bindingId, hostProtection, shellInstanceId, sessionSeq, confirmedAt);
    }

    private static FireRecordParseResult failed(ParseStatus status, Integer version,
            String hint, String error) {
        List<String> errors = new ArrayList<>();
        errors.add(error);
        return new FireRecordParseResult(status, null, version, hint, errors);
    }
}
