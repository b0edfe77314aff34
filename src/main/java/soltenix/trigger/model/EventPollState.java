/*
 * Holds the immutable polling bookkeeping for one event source of one trigger: ids already seen,
 * watermark and cursor, poll timing, failure count, last error and authorization flags. A Builder
 * collects the fields, and the constructor validates them and trims the seen-id list before
 * freezing it. To change a state, callers take toBuilder(), set fields and build a new instance.
 * toJson and parse convert to and from a JSON object with a fixed key set and schema version, and
 * parse returns null rather than throwing on unreadable text. status() turns the flags and
 * counters into a single label.
 */
package soltenix.trigger.model;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Per-source event polling state of one trigger. */
public final class EventPollState {
	/**
	 * Written by toJson, and parse requires exactly this value, so a stored object with any other
	 * version, or none, is rejected as unreadable.
	 */
	public static final int SCHEMA_VERSION = 1;
	/**
	 * Upper bound on remembered event ids; the constructor keeps only the newest this many.
	 */
	public static final int MAX_SEEN = 2000;
	/**
	 * Every key toJson writes; parse rejects an object carrying any key outside this set, while a
	 * missing required key fails later when its getter throws.
	 */
	private static final Set<String> KEYS = Set.of("schemaVersion", "triggerId", "sourceKey", "baselined", "watermark",
			"cursor", "seenIds", "lastPollAt", "lastSuccessAt", "lastEventAt", "nextPollAt", "consecutiveFailures",
			"lastError", "unauthorized", "unauthorizedStamp", "possiblyMissed");

	final String triggerId;
	final String sourceKey;
	final boolean baselined;
	final Instant watermark;
	final String cursor;
	final List<String> seenIds;
	final Instant lastPollAt;
	final Instant lastSuccessAt;
	final Instant lastEventAt;
	final Instant nextPollAt;
	final int consecutiveFailures;
	/**
	 * lastErrorCode, lastErrorMessage and lastErrorAt are flattened from one nested "lastError"
	 * object in the JSON form, which exists only when a code is set.
	 */
	final String lastErrorCode;
	final String lastErrorMessage;
	final Instant lastErrorAt;
	final boolean unauthorized;
	final String unauthorizedStamp;
	final boolean possiblyMissed;

	EventPollState(Builder b) {
		if (!TriggerConstants.isValidId(b.triggerId))
			throw new IllegalArgumentException("Invalid triggerId");
		// A source key must be exactly 32 lowercase hex characters, the length
		// EventSource.sourceKey produces.
		if (b.sourceKey == null || !b.sourceKey.matches("[0-9a-f]{32}"))
			throw new IllegalArgumentException("Invalid sourceKey");
		if (b.consecutiveFailures < 0)
			throw new IllegalArgumentException("consecutiveFailures must not be negative");
		triggerId = b.triggerId;
		sourceKey = b.sourceKey;
		baselined = b.baselined;
		watermark = b.watermark;
		cursor = b.cursor;
		// The builder's list is copied and then trimmed from the front, so with 2003 ids the first
		// three are removed and the last 2000 keep their order; later edits to the builder's list
		// do not reach this instance.
		List<String> seen = new ArrayList<>(b.seenIds);
		while (seen.size() > MAX_SEEN)
			seen.remove(0); // drop the oldest entries first
		seenIds = Collections.unmodifiableList(seen);
		lastPollAt = b.lastPollAt;
		lastSuccessAt = b.lastSuccessAt;
		lastEventAt = b.lastEventAt;
		nextPollAt = b.nextPollAt;
		consecutiveFailures = b.consecutiveFailures;
		lastErrorCode = b.lastErrorCode;
		lastErrorMessage = b.lastErrorMessage;
		lastErrorAt = b.lastErrorAt;
		unauthorized = b.unauthorized;
		unauthorizedStamp = b.unauthorizedStamp;
		possiblyMissed = b.possiblyMissed;
	}

	/**
	 * A fresh state is not baselined, has no watermark, cursor or error, and zero failures, so
	 * status() reports "initializing".
	 */
	public static EventPollState initial(String triggerId, String sourceKey) {
		Builder b = new Builder();
		b.triggerId = triggerId;
		b.sourceKey = sourceKey;
		return new EventPollState(b);
	}

	public String triggerId() { return triggerId; }
	public String sourceKey() { return sourceKey; }
	public boolean baselined() { return baselined; }
	public Instant watermark() { return watermark; }
	public String cursor() { return cursor; }
	public List<String> seenIds() { return seenIds; }
	public Instant lastPollAt() { return lastPollAt; }
	public Instant lastSuccessAt() { return lastSuccessAt; }
	public Instant lastEventAt() { return lastEventAt; }
	public Instant nextPollAt() { return nextPollAt; }
	public int consecutiveFailures() { return consecutiveFailures; }
	public String lastErrorCode() { return lastErrorCode; }
	public String lastErrorMessage() { return lastErrorMessage; }
	public Instant lastErrorAt() { return lastErrorAt; }
	public boolean unauthorized() { return unauthorized; }
	public String unauthorizedStamp() { return unauthorizedStamp; }
	public boolean possiblyMissed() { return possiblyMissed; }

	/**
	 * Checks run in priority order: unauthorized wins over any failure count, so 7 failures while
	 * unauthorized gives "connection_unauthorized"; otherwise 5 or more gives "error", 1 to 4
	 * gives "backoff", and 0 gives "ok" or "initializing" depending on baselined.
	 */
	public String status() {
		if (unauthorized)
			return "connection_unauthorized";
		if (consecutiveFailures >= 5)
			return "error";
		if (consecutiveFailures > 0)
			return "backoff";
		return baselined ? "ok" : "initializing";
	}

	public Builder toBuilder() {
		Builder b = new Builder();
		b.triggerId = triggerId;
		b.sourceKey = sourceKey;
		b.baselined = baselined;
		b.watermark = watermark;
		b.cursor = cursor;
		// seenIds here is unmodifiable, so the builder gets its own mutable copy that can be
		// appended to without touching this instance.
		b.seenIds = new ArrayList<>(seenIds);
		b.lastPollAt = lastPollAt;
		b.lastSuccessAt = lastSuccessAt;
		b.lastEventAt = lastEventAt;
		b.nextPollAt = nextPollAt;
		b.consecutiveFailures = consecutiveFailures;
		b.lastErrorCode = lastErrorCode;
		b.lastErrorMessage = lastErrorMessage;
		b.lastErrorAt = lastErrorAt;
		b.unauthorized = unauthorized;
		b.unauthorizedStamp = unauthorizedStamp;
		b.possiblyMissed = possiblyMissed;
		return b;
	}

	/**
	 * Null instants and strings are written as JSON null so every key is present; a missing error
	 * message is written as an empty string.
	 */
	public JSONObject toJson() {
		JSONObject error = lastErrorCode == null ? null : new JSONObject()
				.put("code", lastErrorCode)
				.put("message", lastErrorMessage == null ? "" : lastErrorMessage)
				.put("at", text(lastErrorAt));
		return new JSONObject()
				.put("schemaVersion", SCHEMA_VERSION)
				.put("triggerId", triggerId)
				.put("sourceKey", sourceKey)
				.put("baselined", baselined)
				.put("watermark", text(watermark))
				.put("cursor", cursor == null ? JSONObject.NULL : cursor)
				.put("seenIds", new JSONArray(seenIds))
				.put("lastPollAt", text(lastPollAt))
				.put("lastSuccessAt", text(lastSuccessAt))
				.put("lastEventAt", text(lastEventAt))
				.put("nextPollAt", text(nextPollAt))
				.put("consecutiveFailures", consecutiveFailures)
				.put("lastError", error == null ? JSONObject.NULL : error)
				.put("unauthorized", unauthorized)
				.put("unauthorizedStamp", unauthorizedStamp == null ? JSONObject.NULL : unauthorizedStamp)
				.put("possiblyMissed", possiblyMissed);
	}

	/** Null when the text is not readable event-poll state of this trigger. */
	public static EventPollState parse(String text, String triggerId) {
		try {
			// Null text is read as empty input.
			Object value = new JSONTokener(text == null ? "" : text).nextValue();
			// A top-level array or scalar is rejected quietly, without the warning that the catch
			// below logs.
			if (!(value instanceof JSONObject json))
				return null;
			// Three gates: a key outside KEYS, a schema version that differs or is missing (read
			// as -1), and a stored triggerId that is not the expected string; opt returns the raw
			// value, so a numeric triggerId never matches.
			if (!KEYS.containsAll(json.keySet()) || json.optInt("schemaVersion", -1) != SCHEMA_VERSION
					|| !triggerId.equals(json.opt("triggerId")))
				return null;
		
			Builder b = new Builder();
			b.triggerId = triggerId;
			b.sourceKey = json.getString("sourceKey");
			b.baselined = json.getBoolean("baselined");
			b.watermark = instant(json, "watermark");
			b.cursor = json.isNull("cursor") ? null : json.getString("cursor");
			JSONArray seen = json.getJSONArray("seenIds");
			// getString throws for a non-string entry, which makes the whole state unreadable
			// rather than skipping that id.
			for (int index = 0; index < seen.length(); ++index)
				b.seenIds.add(seen.getString(index));
			b.lastPollAt = instant(json, "lastPollAt");
			b.lastSuccessAt = instant(json, "lastSuccessAt");
			b.lastEventAt = instant(json, "lastEventAt");
			b.nextPollAt = instant(json, "nextPollAt");
			b.consecutiveFailures = json.getInt("consecutiveFailures");
			// isNull is also true for an absent key, so a missing "lastError" means no error.
			if (!json.isNull("lastError")) {
				JSONObject error = json.getJSONObject("lastError");
				b.lastErrorCode = error.getString("code");
				b.lastErrorMessage = error.optString("message", "");
				b.lastErrorAt = instant(error, "at");
			}
			b.unauthorized = json.getBoolean("unauthorized");
			b.unauthorizedStamp = json.isNull("unauthorizedStamp") ? null : json.getString("unauthorizedStamp");
			b.possiblyMissed = json.getBoolean("possiblyMissed");
			// The constructor validates the key, id and failure count again and trims seenIds, so
			// an over-long stored list is cut to MAX_SEEN on load.
			return new EventPollState(b);
		} catch (JSONException | IllegalArgumentException | DateTimeException unreadable) {
			Logger.getLogger("EventPollState").log(Level.WARNING,
					"Unreadable event poll state of " + triggerId + ": " + unreadable.getClass().getName()
							+ ": " + unreadable.getMessage(), unreadable);
			return null;
		}
	}

	/**
	 * Instants are stored as their ISO-8601 text from Instant.toString, or JSON null.
	 */
	private static Object text(Instant value) { return value == null ? JSONObject.NULL : value.toString(); }

	/**
	 * Absent or null keys give null; a non-string value makes getString throw JSONException, and
	 * text StrictJson.parseInstant does not accept becomes IllegalArgumentException; parse catches
	 * both.
	 */
	private static Instant instant(JSONObject json, String key) {
		if (!json.has(key) || json.isNull(key))
			return null;
		Instant parsed = StrictJson.parseInstant(json.getString(key));
		if (parsed == null)
			throw new IllegalArgumentException(key + " is not an instant");
		return parsed;
	}

	/**
	 * Fields are package-private and set directly by code in this package; only nextPollAt and
	 * resumeAuthorized are public setters.
	 */
	public static final class Builder {
		String triggerId;
		String sourceKey;
		boolean baselined;
		Instant watermark;
		String cursor;
		List<String> seenIds = new ArrayList<>();
		Instant lastPollAt;
		Instant lastSuccessAt;
		Instant lastEventAt;
		Instant nextPollAt;
		int consecutiveFailures;
		String lastErrorCode;
		String lastErrorMessage;
		Instant lastErrorAt;
		boolean unauthorized;
		String unauthorizedStamp;
		boolean possiblyMissed;

		Builder() {}

		public Builder nextPollAt(Instant value) { nextPollAt = value; return this; }

		/**
		 * Clears the unauthorized flag and stamp, resets failures to zero and schedules the next
		 * poll at now, so status() falls back to "ok" or "initializing"; the last-error fields are
		 * left as they were.
		 */
		public Builder resumeAuthorized(Instant now) {
			unauthorized = false;
			unauthorizedStamp = null;
			consecutiveFailures = 0;
			nextPollAt = now;
			return this;
		}

		/**
		 * Validation happens here through the constructor.
		 */
		public EventPollState build() { return new EventPollState(this); }
	}
}
