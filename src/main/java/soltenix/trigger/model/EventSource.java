/*
 * Describes one polled external-event input of a trigger and validates every part when
 * constructed. Parameters and input mapping are kept as JSON text and parsed again on each read,
 * so every caller gets its own mutable copy. sourceKey() hashes the identifying fields into the
 * 32-hex key that EventPollState requires, linking a source to its poll state.
 */
package soltenix.trigger.model;

import java.util.regex.Pattern;

import org.json.JSONObject;

/** One external-event input declared by a trigger. */
public final class EventSource {
	public static final String DELIVERY_POLL = "poll";
	public static final String DELIVERY_WEBHOOK = "webhook";
	/**
	 * The polling interval must lie between these bounds inclusive, 60 to 86400 seconds.
	 */
	public static final int MIN_INTERVAL_SECONDS = 60;
	public static final int DEFAULT_INTERVAL_SECONDS = 300;
	public static final int MAX_INTERVAL_SECONDS = 86400;
	public static final int MAX_PARAMETERS_BYTES = 16 * 1024;
	/**
	 * A lowercase letter followed by up to 63 lowercase letters, digits or underscores, 64
	 * characters at most.
	 */
	static final Pattern CONNECTOR = Pattern.compile("[a-z][a-z0-9_]{0,63}");
	/**
	 * Dot-separated segments that each start with a lowercase letter, so "mail.received" matches
	 * while "Mail", "a..b" and "a." do not.
	 */
	static final Pattern TRIGGER = Pattern.compile("[a-z][A-Za-z0-9_]*(\\.[a-z][A-Za-z0-9_]*)*");

	private final String connector;
	private final String trigger;
	private final String connectionRef;
	private final String parametersJson; // parsed on demand
	private final String delivery;
	private final int intervalSeconds;
	private final String inputMappingJson;

	public EventSource(String connector, String trigger, String connectionRef, JSONObject parameters,
			String delivery, int intervalSeconds, JSONObject inputMapping) {
		if (connector == null || !CONNECTOR.matcher(connector).matches())
			throw new IllegalArgumentException("Invalid connector");
		// The length cap of 128 is checked before the pattern is run.
		if (trigger == null || trigger.length() > 128 || !TRIGGER.matcher(trigger).matches())
			throw new IllegalArgumentException("Invalid trigger");
		if (!TriggerConstants.isValidId(connectionRef))
			throw new IllegalArgumentException("Invalid connectionRef");
		if (!DELIVERY_POLL.equals(delivery))
			throw new IllegalArgumentException("Invalid delivery");
		if (intervalSeconds < MIN_INTERVAL_SECONDS || intervalSeconds > MAX_INTERVAL_SECONDS)
			throw new IllegalArgumentException("Invalid intervalSeconds");
		// Null parameters or mapping count as an empty object, stored as "{}".
		JSONObject params = parameters == null ? new JSONObject() : parameters;
		if (params.toString().length() > MAX_PARAMETERS_BYTES)
			throw new IllegalArgumentException("parameters are too large");
		JSONObject mapping = inputMapping == null ? new JSONObject() : inputMapping;
		// EventInputMapping.check returns problem text or null; the text becomes the exception
		// message.
		String mappingProblem = EventInputMapping.check(mapping);
		if (mappingProblem != null)
			throw new IllegalArgumentException(mappingProblem);
		this.connector = connector;
		this.trigger = trigger;
		this.connectionRef = connectionRef;
		// Storing text means later changes to the caller's JSONObject cannot alter this source.
		this.parametersJson = params.toString();
		this.delivery = delivery;
		this.intervalSeconds = intervalSeconds;
		this.inputMappingJson = mapping.toString();
	}

	public String connector() { return connector; }
	public String trigger() { return trigger; }
	public String connectionRef() { return connectionRef; }
	public JSONObject parameters() { return new JSONObject(parametersJson); }
	public String delivery() { return delivery; }
	public int intervalSeconds() { return intervalSeconds; }
	public JSONObject inputMapping() { return new JSONObject(inputMappingJson); }

	/**
	 * Stable source identity: sha256 of the canonical encoding of
	 * {connectionRef, connector, parameters, trigger}, first 32 hex characters.
	 * Interval, delivery and mapping are not part of it.
	 */
	public String sourceKey() {
		// Because interval, delivery and mapping are left out, changing them keeps the same key
		// and thus the same poll state, while any parameter change gives a new key; 32 hex
		// characters are the first 128 bits of the digest.
		StringBuilder text = new StringBuilder();
		TriggerSchema.canonical(new JSONObject()
				.put("connector", connector)
				.put("trigger", trigger)
				.put("connectionRef", connectionRef)
				.put("parameters", parameters()), text);
		return EventFires.sha256Hex(text.toString()).substring(0, 32);
	}

	/**
	 * The same four fields that sourceKey() hashes, built without canonical encoding.
	 */
	JSONObject sourceJson() {
		return new JSONObject()
				.put("connector", connector)
				.put("trigger", trigger)
				.put("connectionRef", connectionRef)
				.put("parameters", parameters());
	}

	@Override
	public String toString() {
		return "EventSource{" + connector + "/" + trigger + ", every " + intervalSeconds + " s}";
	}
}
