/*
 * Exercises how TriggerSchema parses, writes, validates and hashes trigger documents, and how the
 * TriggerDefinition builder makes the same definitions. One JSON fixture (a daily 09:30 Paris
 * trigger) is the reference: tests parse it, mutate fresh copies to provoke each parse status and
 * error path, and compare the results with builder output from the local helper. Hosted calendar
 * spacing, once and interval schedules, and zone id lookup through ZoneRulesSource are also
 * checked.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TriggerSchemaTest {

    /**
     * Every schedule and build call uses this one zone source, so parsed and built definitions
     * resolve zone ids against the same rules.
     */
    static final ZoneRulesSource ZONES = ZoneRulesSource.system();
    /**
     * Equals the acceptedAt, createdAt and updatedAt values in DOCUMENT, which lets a built
     * definition compare equal to the parsed one.
     */
    static final Instant CREATED = Instant.parse("2026-01-01T00:00:00Z");

    /** The README's document: a daily 09:30 Paris trigger owned by workspace "home". */
    static final String DOCUMENT = """
        {"schemaVersion": 3, "triggerId": "daily-report", "triggerName": "Daily report",
         "enabled": true, "type": "schedule",
         "owner": {"domain": "local", "workspaceId": "home"},
         "target": {"automationId": "report", "revisionPolicy": "head", "inputs": {},
                    "executionTarget": {"kind": "this-device"}},
         "config": {"schedule": {"kind": "daily", "times": ["09:30"], "zoneId": "Europe/Paris"},
                    "missedPolicy": "skip", "busyPolicy": "skip"},
         "approval": {"acceptedAt": "2026-01-01T00:00:00Z", "automationId": "report",
                      "subject": {"kind": "local-user"}},
         "createdAt": "2026-01-01T00:00:00Z", "updatedAt": "2026-01-01T00:00:00Z"}
        """;

    /**
     * Fills every fixture field except the schedule and returns the builder unbuilt, so tests can
     * add hosted fields or swap the schedule before build(ZONES).
     */
    static TriggerDefinition.Builder local(Schedule schedule) {
        return TriggerDefinition.builder().triggerId("daily-report").triggerName("Daily report")
                .workspaceId("home").automationId("report").schedule(schedule)
                .approval(CREATED, "report").createdAt(CREATED).updatedAt(CREATED);
    }

    /**
     * Parses the string again on each call, so one test's mutations never reach another.
     */
    static JSONObject document() {
        return new JSONObject(DOCUMENT);
    }

    @Test
    void parsesWritesAndBuildsTheSameDefinition() {
        TriggerParseResult parsed = TriggerSchema.parse(DOCUMENT);
        // The error list is the failure message, so a broken fixture shows its paths.
        assertTrue(parsed.isValid(), parsed.errors().toString());
        TriggerDefinition trigger = parsed.definition();
        // Writing with toJson and parsing again must give back an equal definition.
        assertEquals(trigger, TriggerSchema.parse(TriggerSchema.toJson(trigger)).definition());
        // A daily schedule requires version 3, which matches the fixture's schemaVersion.
        assertEquals(3, TriggerSchema.requiredVersion(trigger));

        TriggerDefinition built = local(CalendarSchedule.daily(List.of(LocalTime.of(9, 30)),
                ZONES.parse("Europe/Paris"))).build(ZONES);
        assertEquals(trigger, built);
        assertEquals(TriggerSchema.canonical(trigger), TriggerSchema.canonical(built));

        // The hash ignores key order and treats 2.50 and 2.5 as the same number, but the number 1
        // and the string "1" hash differently.
        assertEquals(TriggerSchema.inputsSha256(new JSONObject("{\"a\":1,\"b\":2.50}")),
                TriggerSchema.inputsSha256(new JSONObject("{\"b\":2.5,\"a\":1}")));
        assertNotEquals(TriggerSchema.inputsSha256(new JSONObject("{\"a\":1}")),
                TriggerSchema.inputsSha256(new JSONObject("{\"a\":\"1\"}")));
    }

    @Test
    void sortsDocumentsIntoCorruptNeedsUpdateAndInvalid() {
        // Both trailing text after the object and a top-level array count as CORRUPT.
        assertEquals(ParseStatus.CORRUPT, TriggerSchema.parse("{} x").status());
        assertEquals(ParseStatus.CORRUPT, TriggerSchema.parse("[1]").status());

        // A version above the supported range gives NEEDS_UPDATE, yet the result still reports the
        // version and a triggerId hint.
        TriggerParseResult newer = TriggerSchema.parse(document().put("schemaVersion", 6));
        assertEquals(ParseStatus.NEEDS_UPDATE, newer.status());
        assertEquals(6, newer.schemaVersion());
        assertEquals("daily-report", newer.triggerIdHint());

        // Version 0 yields exactly one error, in the "path: message" form the other tests match
        // on.
        assertEquals(List.of("schemaVersion: must be at least 1"),
                TriggerSchema.parse(document().put("schemaVersion", 0)).errors());
        // A daily schedule needs version 3.
        assertEquals(ParseStatus.INVALID, TriggerSchema.parse(document().put("schemaVersion", 2)).status());
    }

    @Test
    void reportsCrossFieldRulesByPath() {
        // Two separate faults in one document are both reported, so parsing collects errors
        // instead of stopping at the first one.
        JSONObject doc = document();
        doc.getJSONObject("owner").remove("workspaceId");
        doc.getJSONObject("approval").put("automationId", "other");
        List<String> errors = TriggerSchema.parse(doc).errors();
        assertTrue(errors.contains("owner.workspaceId: is required"), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("approval.automationId:")), errors.toString());

        // A hosted execution target is rejected while the owner is still local and no hosted
        // tenant fields exist.
        JSONObject hosted = document();
        hosted.getJSONObject("target").getJSONObject("executionTarget").put("kind", "hosted");
        assertTrue(TriggerSchema.parse(hosted).errors().stream()
                .anyMatch(e -> e.startsWith("target.executionTarget.kind:")));
    }

    @Test
    void hostedCalendarMustKeepTheMinimumInterval() {
        // Hash of the empty inputs that local() leaves on the target, as approvedRelease expects.
        String sha = TriggerSchema.inputsSha256(new JSONObject());
        TriggerDefinition.Builder hosted = local(CalendarSchedule.daily(
                List.of(LocalTime.of(9, 0), LocalTime.of(9, 10)), ZONES.parse("Europe/Paris")))
                .hostedTenant("0f8fad5b-d9cb-469f-a165-70867728950e")
                .approvalMember("user-1", TriggerDefinition.ROLE_ADMIN)
                .approvedRelease("release-1", sha, "run-1");
        // The times 09:00 and 09:10 are only 10 minutes apart, so build refuses and names the
        // times path.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> hosted.build(ZONES));
        assertTrue(refused.getMessage().contains("config.schedule.times"), refused.getMessage());

        // The same builder keeps its hosted fields, and 09:00 to 09:15 is 15 minutes, which
        // passes; the minimum therefore lies above 10 and at most 15 minutes.
        TriggerDefinition spaced = hosted.schedule(CalendarSchedule.daily(
                List.of(LocalTime.of(9, 0), LocalTime.of(9, 15)), ZONES.parse("Europe/Paris"))).build(ZONES);
        assertTrue(spaced.isHosted());
        assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", spaced.tenantId());
    }

    @Test
    void buildsOnceAndIntervalSchedules() {
        TriggerDefinition once = local(new OnceSchedule(LocalDateTime.of(2026, 5, 1, 8, 0),
                ZONES.parse("Asia/Tokyo"))).build(ZONES);
        assertEquals(once, TriggerSchema.parse(once.toJson()).definition());
        // Every 2 hours, anchored at CREATED.
        TriggerDefinition interval = local(new IntervalSchedule(2, IntervalSchedule.Unit.HOURS,
                CREATED)).build(ZONES);
        assertTrue(interval.isInterval());
        assertEquals(interval, TriggerSchema.parse(interval.toJson()).definition());
    }

    @Test
    void zoneIdsMustBeExactAndKnown() {
        // Only exact, known region ids resolve; offset forms and unknown regions return null
        // rather than throwing.
        assertEquals("Europe/Paris", ZONES.parse("Europe/Paris").getId());
        assertNull(ZONES.parse("UTC+9"));
        assertNull(ZONES.parse("+09:00"));
        assertNull(ZONES.parse("Mars/Olympus"));
        // A source built from an empty map knows no zones, so even a valid id resolves to null.
        assertNull(ZoneRulesSource.of(java.util.Map.of()).parse("Europe/Paris"));
    }
}
