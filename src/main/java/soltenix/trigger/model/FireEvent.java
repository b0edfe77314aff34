/*
 * Represents one received external event: id, optional time, summary, JSON payload and receipt
 * attempt. The constructor checks bounds on each field and keeps the payload as compact JSON text,
 * parsed again on every data() call. withAttempt builds the same event for a later receipt, and
 * toJson writes the attempt only when it is above 1. equals compares all fields, with the payload
 * compared by content, while hashCode uses the id alone.
 */
package soltenix.trigger.model;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A received external event.
 *
 * <p>The payload is opaque here and kept as JSON text; {@link #data()} returns
 * a fresh copy each time.
 */
public final class FireEvent {

	public static final int MAX_SUMMARY = 300;
	public static final int MAX_DATA_BYTES = 16 * 1024;

	private final String id;
	private final Instant occurredAt;
	private final String summary;
	private final String dataJson;
	private final int attempt;

	public FireEvent(String id, Instant occurredAt, String summary, JSONObject data) {
		// A first receipt, attempt 1.
		this(id, occurredAt, summary, data, 1);
	}

	public FireEvent(String id, Instant occurredAt, String summary, JSONObject data, int attempt) {
		// Attempts run from 1 to 20 inclusive; this is checked before the other fields.
		if (attempt < 1 || attempt > 20)
			throw new IllegalArgumentException("Invalid event attempt");
		this.attempt = attempt;
		if (id == null || id.isEmpty() || id.length() > 200)
			throw new IllegalArgumentException("Invalid event id");
		if (summary == null || summary.length() > MAX_SUMMARY)
			throw new IllegalArgumentException("Invalid event summary");
		String text = (data == null ? new JSONObject() : data).toString();
		// Size is counted in UTF-8 bytes of the compact text, so non-ASCII characters take 2 to 4
		// bytes each against the limit.
		if (text.getBytes(StandardCharsets.UTF_8).length > MAX_DATA_BYTES)
			throw new IllegalArgumentException("Event data is larger than " + MAX_DATA_BYTES + " bytes");
		this.id = id;
		this.occurredAt = occurredAt;
		this.summary = summary;
		this.dataJson = text;
	}

	public String id() { return id; }

	/** Which receipt this is: 1 for a first receipt. */
	public int attempt() { return attempt; }

	public FireEvent withAttempt(int next) {
		// All other fields are copied and the constructor checks the new attempt, so
		// withAttempt(21) throws.
		return new FireEvent(id, occurredAt, summary, data(), next);
	}

	/** Null when the time of the event is not known. */
	public Instant occurredAt() { return occurredAt; }
	public String summary() { return summary; }
	public JSONObject data() { return new JSONObject(dataJson); }

	JSONObject toJson() {
		JSONObject json = new JSONObject()
				.put("id", id)
				.put("occurredAt", occurredAt == null ? JSONObject.NULL : occurredAt.toString())
				.put("summary", summary)
				.put("data", data());
		// A first-receipt event has no "attempt" key in its JSON.
		if (attempt > 1)
			json.put("attempt", attempt);
		return json;
	}

	@Override public boolean equals(Object other) {
		if (!(other instanceof FireEvent that))
			return false;
		// Payloads are compared with similar, so key order in the JSON does not matter.
		return id.equals(that.id) && attempt == that.attempt
				&& Objects.equals(occurredAt, that.occurredAt)
				&& summary.equals(that.summary) && data().similar(that.data());
	}

	/**
	 * Equal events have the same id, so hashing by id alone stays consistent with equals.
	 */
	@Override public int hashCode() { return id.hashCode(); }
}
