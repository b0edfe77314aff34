/*
 * Exercises event-driven triggers within the model: an event source's definition and its stable
 * source key, the poll state's status and strict parsing, the fire ids derived from events, and
 * the initiator written for a delivery. The helpers build a polled mail source and an event fire
 * whose single this-device delivery is planned. They reuse the fixed instant and step helper of
 * FireTransitionsTest, so tenure 7 matches throughout.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EventsTest {

    static final Instant T0 = FireTransitionsTest.T0;

    /**
     * Only the folder, interval and mapping vary, so tests can see which of them enter the source
     * key; the connection and delivery mode stay fixed.
     */
    static EventSource source(String folder, int interval, JSONObject mapping) {
        return new EventSource("mail", "mail.received", "conn-1", new JSONObject().put("folder", folder),
                EventSource.DELIVERY_POLL, interval, mapping);
    }

    /** An event fire whose this-device delivery is planned. */
    static FireAggregate eventFire(FireEvent event) {
        FireAggregate fire = FireAggregate.plannedEvent("trigger-1", event, T0, 7, T0);
        // The fire was planned at tenure 7, so the expansion step also uses tenure 7 and is not
        // refused as stale.
        return FireTransitionsTest.step(fire, TriggerEvent.expandThisDevice(), 7).aggregate();
    }

    @Test
    void anEventTriggerPollsItsSourceAndPlansAFirePerEvent() {
        EventSource source = source("inbox", 300, new JSONObject().put("subject", "event.subject"));
        TriggerDefinition trigger = TriggerSchemaTest.local(null).connectorEvent(source).build(ZoneRulesSource.system());
        // Writing the definition to JSON and parsing it back must keep it an event trigger with
        // the same source key.
        TriggerDefinition read = TriggerSchema.parse(trigger.toJson()).definition();
        assertTrue(read.isEvent());
        assertEquals(source.sourceKey(), read.eventSource().sourceKey());
        JSONObject blank = trigger.toJson();
        // Two faults at once, a whitespace-only mapping value, which EventInputMapping.check
        // refuses, and a 30-second interval, so the parse must report both rather than only the
        // first.
        blank.getJSONObject("config").getJSONObject("inputMapping").put("subject", " ");
        blank.getJSONObject("config").put("intervalSeconds", 30);
        TriggerParseResult refused = TriggerSchema.parse(blank);
        assertEquals(2, refused.errors().size(), refused.errors().toString());

        String key = source.sourceKey();
        // The key is 32 lowercase hex digits; it stays the same when only the interval and mapping
        // change and differs when the folder does, so the folder enters the key and the interval
        // and mapping do not.
        assertTrue(key.matches("[0-9a-f]{32}"));
        assertEquals(key, source("inbox", 600, new JSONObject()).sourceKey());
        assertNotEquals(key, source("archive", 300, new JSONObject()).sourceKey());

        EventPollState state = EventPollState.initial("daily-report", key);
        assertEquals("initializing", state.status());
        EventPollState.Builder polled = state.toBuilder().nextPollAt(T0.plusSeconds(300));
        // Once the state is baselined with a seen id recorded, its status reads ok instead of
        // initializing.
        polled.baselined = true;
        polled.seenIds.add("msg-1");
        EventPollState saved = polled.build();
        assertEquals("ok", saved.status());
        // Parsing the saved JSON for the same trigger gives back identical text, so every written
        // field survives the round trip.
        EventPollState loaded = EventPollState.parse(saved.toJson().toString(), "daily-report");
        assertEquals(saved.toJson().toString(), loaded.toJson().toString());

        FireEvent event = new FireEvent("msg-1", T0, "New mail", new JSONObject().put("subject", "Hi"));
        FireAggregate fire = FireAggregate.plannedEvent("daily-report", event, T0, 7, T0);
        // The same trigger, event and attempt give the same id, while attempt 2 gives another,
        // because EventFires.fireId hashes all three.
        assertEquals(fire.fireId(), FireAggregate.plannedEvent("daily-report", event, T0, 7, T0).fireId());
        assertNotEquals(fire.fireId(), FireAggregate.plannedEvent("daily-report", event.withAttempt(2), T0, 7, T0).fireId());
        assertTrue(EventFires.isEventFireId(fire.fireId()));
        // A random id from newFireId does not match the event pattern, so the two kinds of fire id
        // cannot be confused.
        assertFalse(EventFires.isEventFireId(TriggerConstants.newFireId()));
        assertEquals("Hi", fire.event().data().getString("subject"));
    }

    @Test
    void pollStatusAndUnreadableState() {
        String key = source("inbox", 300, null).sourceKey();
        EventPollState.Builder failing = EventPollState.initial("daily-report", key).toBuilder();
        // Status follows the failure count: 4 consecutive failures read as backoff, 5 read as
        // error.
        failing.consecutiveFailures = 4;
        assertEquals("backoff", failing.build().status());
        failing.consecutiveFailures = 5;
        assertEquals("error", failing.build().status());
        // The unauthorized flag outranks the failure count, and resumeAuthorized brings the status
        // back to initializing.
        failing.unauthorized = true;
        assertEquals("connection_unauthorized", failing.build().status());
        assertEquals("initializing", failing.resumeAuthorized(T0).build().status());

        String text = EventPollState.initial("daily-report", key).toJson().toString();
        // parse returns null instead of throwing when the stored trigger differs, an unknown key
        // appears, the watermark is not a readable value or the text is not a JSON object.
        assertNull(EventPollState.parse(text, "other-trigger"));
        assertNull(EventPollState.parse(new JSONObject(text).put("extra", 1).toString(), "daily-report"));
        assertNull(EventPollState.parse(new JSONObject(text).put("watermark", "yesterday").toString(), "daily-report"));
        assertNull(EventPollState.parse("[]", "daily-report"));
    }

    @Test
    void initiatorsRoundTripBothForms() {
        // The newline, tab and trailing space in the summary are collapsed and trimmed, giving New
        // mail.
        FireEvent event = new FireEvent("msg-1", T0, "New\n\tmail ", null);
        FireAggregate fire = eventFire(event);
        DeliveryRecord delivery = fire.deliveries().get(0);
        Initiator initiator = Initiator.of(fire, delivery, "local", source("inbox", 300, null));
        assertEquals("New mail", initiator.eventSummary());
        // The source trigger is the source's event type, mail.received, not the trigger id.
        assertEquals("mail.received", initiator.sourceTrigger());
        assertEquals(initiator, Initiator.fromJson(initiator.toJson()));

        FireAggregate finished = FireTransitionsTest.finishedFire();
        // A scheduled fire with no source gives an initiator without an event id, and it also
        // round-trips.
        Initiator scheduled = Initiator.of(finished, finished.deliveries().get(0), "local", null);
        assertNull(scheduled.eventId());
        assertEquals(scheduled, Initiator.fromJson(scheduled.toJson()));

        // fromJson is strict: an unknown key, an unknown kind, or a delivery id that does not
        // belong to the fire each throw.
        assertThrows(IllegalArgumentException.class, () -> Initiator.fromJson(scheduled.toJson().put("extra", "x")));
        assertThrows(IllegalArgumentException.class, () -> Initiator.fromJson(scheduled.toJson().put("kind", "manual")));
        assertThrows(IllegalArgumentException.class,
                () -> Initiator.fromJson(scheduled.toJson().put("deliveryId", "fire-9:1")));
        // An event initiator needs an event fire id.
        assertThrows(IllegalArgumentException.class, () -> Initiator.fromJson(initiator.toJson()
                .put("fireId", "fire-1").put("deliveryId", "fire-1:1")));
    }
}
