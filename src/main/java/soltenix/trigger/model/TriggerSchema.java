/*
 * Converts trigger documents between JSON and TriggerDefinition, and derives canonical forms and
 * digests from them. Parsing first tokenizes the text and gates on schemaVersion. A single read
 * pass then fills a TriggerDefinition.Builder through a StrictJson reader that appends to one
 * shared error list. The owner, target and approval cross-field rules run only after every section
 * is read, using a Presence record of which keys existed. The VERSIONS table drives both
 * directions: it bounds which fields and values a declared version may use while reading, and
 * requiredVersion asks it for the smallest version covering what body emits. Separately,
 * inputsSha256 and canonical render sorted compact JSON for digests and comparisons.
 */
package soltenix.trigger.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses and serializes the trigger format, versions 1 through 5. A version
 * newer than this build is reported as NEEDS_UPDATE; a field or value is
 * accepted only from the version that introduced it.
 *
 * Contracts beyond the raw shape:
 *   - approval.automationId must equal target.automationId.
 *   - A hosted target needs a tenant:<uuid> owner and the
 *     approved-hosted-release revision policy, a tenant owner needs a member
 *     approval, and approved-hosted-release carries releaseId, inputsSha256
 *     and verifiedRunId.
 *   - A hosted schedule runs no more often than the minimum hosted interval,
 *     calendar slots included.
 */
public final class TriggerSchema {

    /** The version this build speaks. */
    public static final int SUPPORTED_VERSION = 5;

    /** The maximum length of triggerName. */
    public static final int MAX_NAME_LENGTH = 200;

    /**
     * Used with matches(), so the whole string must be exactly 64 lowercase hex characters; an
     * uppercase digit fails.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("[0-9a-f]{64}");
    /**
     * Anchored, with two-digit hours 00 to 23 and minutes 00 to 59; "24:00" and "7:30" are
     * rejected. readTimes relies on the fixed HH:mm positions this guarantees.
     */
    private static final Pattern LOCAL_TIME = Pattern.compile("^([01][0-9]|2[0-3]):[0-5][0-9]$");
    /**
     * The STRICT resolver with the uuuu year rejects impossible dates such as 2023-02-29 instead
     * of adjusting them, and the pattern allows neither seconds nor an offset.
     */
    private static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm",
            Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);
    /**
     * Checked in readZone before the text reaches the zone rules; a longer string is reported as
     * an unknown time zone.
     */
    private static final int MAX_ZONE_ID_LENGTH = 64;

    // The schedule keys each schedule kind allows.
    private static final Set<String> INTERVAL_KEYS = keys("kind", "every", "unit", "anchor", "anchorAt");
    /**
     * A daily schedule has no days, so readSchedule reports a days key on a daily schedule once
     * the declared version knows that field (3 and up).
     */
    private static final Set<String> DAILY_KEYS = keys("kind", "times", "zoneId");
    private static final Set<String> WEEKLY_KEYS = keys("kind", "days", "times", "zoneId");
    /**
     * A once schedule names a single local date and time in at, instead of times.
     */
    private static final Set<String> ONCE_KEYS = keys("kind", "at", "zoneId");

    /**
     * The version table: the version that introduced each field, plus the
     * per-version values of the enum-like fields.
     */
    public static final SchemaVersionTable VERSIONS = SchemaVersionTable.builder(SUPPORTED_VERSION)
            .field(1, "schemaVersion", "triggerId", "triggerName", "enabled", "type",
                    "owner", "owner.domain", "owner.workspaceId",
                    "target", "target.automationId", "target.revisionPolicy",
                    "target.inputs", "target.executionTarget", "target.executionTarget.kind",
                    "config", "config.schedule", "config.schedule.kind",
                    "config.schedule.every", "config.schedule.unit",
                    "config.schedule.anchor", "config.schedule.anchorAt",
                    "config.missedPolicy", "config.busyPolicy",
                    "approval", "approval.acceptedAt", "approval.automationId",
                    "approval.subject", "approval.subject.kind", "createdAt", "updatedAt")
            .field(2, "approval.subject.by", "approval.subject.role",
                    "approval.releaseId", "approval.inputsSha256", "approval.verifiedRunId")
            // Version 3 — the calendar schedule kinds and their fields.
            .field(3, "config.schedule.times", "config.schedule.days",
                    "config.schedule.at", "config.schedule.zoneId")
            // Version 4 — connector_event triggers.
            .field(4, "config.source", "config.source.connector", "config.source.trigger",
                    "config.source.connectionRef", "config.source.parameters",
                    "config.delivery", "config.intervalSeconds", "config.inputMapping")
            .value(4, "type", "connector_event")
            .value(4, "config.busyPolicy", "queue")
            .value(4, "config.delivery", "poll")
            .value(1, "type", "schedule")
            .value(1, "owner.domain", "local")
            // Version 2 — hosted targets on a tenant:<uuid> owner.
            .prefix(2, "owner.domain", "tenant:", TriggerConstants.UUID_TEXT)
            .value(1, "target.revisionPolicy", "head")
            .value(2, "target.revisionPolicy", "approved-hosted-release")
            .value(1, "target.executionTarget.kind", "this-device")
            .value(2, "target.executionTarget.kind", "hosted")
            .value(1, "config.schedule.kind", "interval")
            .value(1, "config.schedule.unit",
                    IntervalSchedule.Unit.MINUTES.wire(), IntervalSchedule.Unit.HOURS.wire())
            .value(1, "config.schedule.anchor", "start")
            .value(1, "config.missedPolicy", "skip")
            .value(1, "config.busyPolicy", "skip")
            .value(1, "approval.subject.kind", "local-user")
            .value(2, "approval.subject.kind", "member")
            .value(2, "approval.subject.role", "admin", "editor", "runner")
            .value(5, "approval.subject.role", "personal")
            .value(3, "config.schedule.kind", "daily", "weekly", "once")
            .value(3, "config.missedPolicy", "catch_up_once")
            .value(3, "config.busyPolicy", "wait")
            .build();

    // Planned values — {value: reason}, reported as not supported yet.

    private static final Map<String, String> PLANNED_TYPES = new HashMap<>();
    /**
     * Each map is handed to in.choice for its field, keyed by wire value, with the message from
     * the class comment's planned-value rule as the value; the static block below fills them.
     */
    private static final Map<String, String> PLANNED_KINDS = new HashMap<>();
    private static final Map<String, String> PLANNED_ANCHORS = new HashMap<>();
    private static final Map<String, String> PLANNED_MISSED = new HashMap<>();
    private static final Map<String, String> PLANNED_BUSY = new HashMap<>();
    private static final Map<String, String> PLANNED_REVISIONS = new HashMap<>();
    private static final Map<String, String> PLANNED_TARGETS = new HashMap<>();
    private static final Map<String, String> PLANNED_DELIVERIES = new HashMap<>();

    static {
        // Future trigger types.
        for (String type : new String[] { "email", "folder", "webhook" }) {
            // For example, type "email" yields the message "trigger type 'email' is not supported
            // yet".
            PLANNED_TYPES.put(type, "trigger type '" + type + "' is not supported yet");
        }
        // Cron expressions are not served yet.
        PLANNED_KINDS.put("cron", "schedule kind 'cron' is not supported yet");
        // Completion-anchored cadence is rejected, not reinterpreted.
        PLANNED_ANCHORS.put("completion", "interval anchor 'completion' is not supported yet");
        // Neither value appears among the revisionPolicy values in VERSIONS, so both reach the
        // reader only through this map.
        PLANNED_REVISIONS.put("pinned", "revisionPolicy 'pinned' is not supported yet");
        PLANNED_REVISIONS.put("latest-release", "revisionPolicy 'latest-release' is not supported yet");
        // Device targets are listed here; "this-device" and "hosted" are the execution target
        // kinds in VERSIONS.
        PLANNED_TARGETS.put("device", "execution target 'device' is not supported yet");
        PLANNED_TARGETS.put("device-group", "execution target 'device-group' is not supported yet");
        // The delivery map applies only to connector_event config, where "poll" is the only
        // delivery value in VERSIONS.
        PLANNED_DELIVERIES.put("webhook", "delivery 'webhook' is not supported yet");
    }

    /**
     * JSON objects whose keys are free, exempt from the unknown-field rules:
     * the automation's inputs and the event source's parameters and input
     * mapping.
     */
    private static final Set<String> FREE_OBJECTS = keys(
            "target.inputs", "config.source.parameters", "config.inputMapping");

    /**
     * Only static members; no instances are made.
     */
    private TriggerSchema() {}

    /**
     * Parses raw JSON text with the system zone rules. Malformed JSON is
     * CORRUPT; well-formed values that break the contracts are INVALID.
     */
    public static TriggerParseResult parse(String text) {
        // Same CORRUPT and INVALID split as the two-argument form, with the system zone rules
        // supplied.
        return parse(text, ZoneRulesSource.system());
    }

    /**
     * Parses raw JSON text. Malformed JSON is CORRUPT; well-formed values that
     * break the contracts are INVALID.
     */
    public static TriggerParseResult parse(String text, ZoneRulesSource zones) {
        // The zone source is checked before the text, so a null source throws even when the text
        // is malformed.
        if (zones == null) {
            throw new IllegalArgumentException("zones are required");
        }
        Object top;
        try {
            // Null text is tokenized as the empty string; nextValue then throws, and the result is
            // CORRUPT.
            JSONTokener tokener = new JSONTokener(text == null ? "" : text);
            top = tokener.nextValue();
            // nextClean skips whitespace and returns '\0' at the end of input, so trailing
            // whitespace is allowed but "{} x" or "{}{}" become CORRUPT.
            if (tokener.nextClean() != '\0') {
                top = null; // trailing content after the value
            }
        } catch (JSONException notJson) {
            top = null;
        }
        // A top-level array, string, number or literal is CORRUPT too; no version or trigger id
        // hint is available for it.
        if (!(top instanceof JSONObject)) {
            List<String> errors = new ArrayList<String>();
            errors.add("content is not a JSON object");
            return TriggerParseResult.failed(ParseStatus.CORRUPT, null, null, errors);
        }
        // The instanceof test above guarantees the cast.
        return parse((JSONObject) top, zones);
    }

    /** Parses an in-memory value with the system zone rules. */
    public static TriggerParseResult parse(JSONObject json) {
        // Same as the text form without tokenizing: null gives CORRUPT, and everything else goes
        // through the full parse.
        return parse(json, ZoneRulesSource.system());
    }

    /** Parses an in-memory value with the default minimum hosted interval. */
    public static TriggerParseResult parse(JSONObject json, ZoneRulesSource zones) {
        // Callers that need a different hosted floor use the three-argument form.
        return parse(json, zones, TriggerConstants.HOSTED_MIN_INTERVAL);
    }

    /**
     * The full parse: bad arguments throw, a null object is CORRUPT, and schemaVersion is judged
     * before any other field is read. A failed result carries the declared version where it fits
     * an int, and the trigger id hint.
     */
    public static TriggerParseResult parse(
            JSONObject json, ZoneRulesSource zones, Duration minimumHostedInterval) {
        // A null, zero or negative minimum throws IllegalArgumentException instead of being
        // reported as a parse error.
        if (minimumHostedInterval == null
                || minimumHostedInterval.isNegative()
                || minimumHostedInterval.isZero()) {
            throw new IllegalArgumentException("minimumHostedInterval must be positive");
        }
        if (zones == null) {
            throw new IllegalArgumentException("zones are required");
        }
        List<String> errors = new ArrayList<String>();
        // Checked after the argument checks, so a null object with bad arguments still throws.
        if (json == null) {
            errors.add("content is not a JSON object");
            return TriggerParseResult.failed(ParseStatus.CORRUPT, null, null, errors);
        }
        // Only a string triggerId that passes isValidId is echoed as the hint of a failed result;
        // a numeric or malformed id gives a null hint.
        String hint = json.opt("triggerId") instanceof String
                && TriggerConstants.isValidId(json.optString("triggerId"))
                ? json.optString("triggerId") : null;

        Object versionNode = json.opt("schemaVersion");
        // A value that integerValue does not accept becomes null and is reported as not an
        // integer, while an absent key is reported as required.
        Long version = versionNode == null ? null : StrictJson.integerValue(versionNode);
        if (version == null) {
            errors.add(versionNode == null ? "schemaVersion: is required"
                    : "schemaVersion: must be an integer");
            return TriggerParseResult.failed(ParseStatus.INVALID, null, hint, errors);
        }
        // For example, schemaVersion 6 gives NEEDS_UPDATE with version 6, while 2^40 gives
        // NEEDS_UPDATE with a null version because it does not fit an int.
        if (version > SUPPORTED_VERSION) {
            // A newer version keeps the JSON untouched instead of
            // reinterpreting future fields.
            errors.add("schemaVersion " + version + " is newer than the supported version "
                + SUPPORTED_VERSION);
            return TriggerParseResult.failed(ParseStatus.NEEDS_UPDATE,
                    version > Integer.MAX_VALUE ? null : version.intValue(), hint, errors);
        }
        // Zero and negative versions are INVALID, not NEEDS_UPDATE.
        if (version < 1) {
            errors.add("schemaVersion: must be at least 1");
            return TriggerParseResult.failed(ParseStatus.INVALID, version.intValue(), hint, errors);
        }

        // From here the version lies between 1 and SUPPORTED_VERSION, so intValue is exact.
        int declaredVersion = version.intValue();
        TriggerDefinition definition = read(
                json, declaredVersion, zones, errors, minimumHostedInterval);
        // A definition is returned only when the shared error list stayed empty through the whole
        // read.
        if (errors.isEmpty() && definition != null) {
            return TriggerParseResult.valid(definition, declaredVersion);
        }
        return TriggerParseResult.failed(ParseStatus.INVALID, declaredVersion, hint, errors);
    }

    /**
     * Field presence seen during the read pass, by key presence in the JSON
     * rather than by the parsed value, checked afterwards by checkOwnerRules
     * and checkApprovalRules.
     */
    private static final class Presence {
        /**
         * Set from the raw prefix even when the UUID after it is malformed, so checkOwnerRules
         * still enforces the tenant workspaceId rule for a malformed tenant domain.
         */
        boolean tenantLike; // owner.domain is a string with the tenant: prefix
        boolean workspaceId; // owner.workspaceId is present
        boolean subject; // approval.subject is an object
        boolean by; // approval.subject.by is present
        boolean role; // approval.subject.role is present
        /**
         * These presence flags count a key even when its value fails to parse, so
         * checkApprovalRules judges whether release fields exist, not whether they are valid.
         */
        boolean releaseId; // approval.releaseId is present
        boolean inputsSha256; // approval.inputsSha256 is present
        boolean verifiedRunId; // approval.verifiedRunId is present
    }

    /**
     * Reads every section into the builder, recording errors in the shared list instead of
     * stopping, so one pass reports as many problems as it can. It returns null when any error was
     * recorded.
     */
    private static TriggerDefinition read(
            JSONObject json, int version, ZoneRulesSource zones,
            List<String> errors, Duration minimumHostedInterval) {
        // The reader is bound to the declared version and the shared error list; VERSIONS tells it
        // which fields and values that version accepts.
        StrictJson in = new StrictJson(VERSIONS, version, errors);
        // An At pairs a JSON object with two path prefixes: one for table lookups and one for
        // displayed error paths. The root has empty prefixes, so nested paths come out as
        // owner.domain and so on.
        StrictJson.At doc = new StrictJson.At(json, "", "");
        // The root keys are checked against the version table before any field is read.
        in.checkKeys(doc);

        TriggerDefinition.Builder b = TriggerDefinition.builder();
        Presence has = new Presence();
        b.triggerId = in.id(doc, "triggerId");
        // triggerName may be at most MAX_NAME_LENGTH characters.
        b.triggerName = in.text(doc, "triggerName", MAX_NAME_LENGTH);
        // Held in a local and copied to the builder only after all checks pass.
        Boolean enabled = in.bool(doc, "enabled");
        b.type = in.choice(doc, "type", PLANNED_TYPES);

        // Owner and target are read first: the execution target decides
        // whether the hosted rules apply.
        StrictJson.At owner = in.object(doc, "owner");
        // Reset so that a null domain means absent or unreadable; the cross-field checks test for
        // null and skip the rules that need a value.
        b.ownerDomain = null;
        if (owner != null) {
            b.ownerDomain = readDomain(in, owner, has);
            // Presence is recorded from the key before the value is validated, so a malformed
            // workspaceId still counts as present for the tenant rule.
            has.workspaceId = owner.object.has("workspaceId");
            b.workspaceId = in.optionalId(owner, "workspaceId");
        }
        StrictJson.At target = in.object(doc, "target");
        b.revisionPolicy = null;
        b.executionTargetKind = null;
        if (target != null) {
            b.automationId = in.id(target, "automationId");
            b.revisionPolicy = in.choice(target, "revisionPolicy", PLANNED_REVISIONS);
            // The inputs are read as a free object, so FREE_OBJECTS exempts their keys from the
            // unknown-field rules.
            b.inputs = in.freeObject(target, "inputs", true);
            StrictJson.At executionTarget = in.object(target, "executionTarget");
            if (executionTarget != null) {
                b.executionTargetKind = in.choice(executionTarget, "kind", PLANNED_TARGETS);
            }
        }
        // Derived only from a parsed kind; a bad or missing kind leaves hosted false, so the
        // hosted-only rules below are not applied.
        boolean hosted = "hosted".equals(b.executionTargetKind);

        StrictJson.At config = in.object(doc, "config");
        b.missedPolicy = null;
        b.busyPolicy = null;
        // The branch follows the parsed type. If type failed to parse, the config is read as a
        // schedule config, and its event fields are then reported as foreign.
        if (config != null && "connector_event".equals(b.type)) {
            // A connector_event trigger has no schedule and no missedPolicy.
            b.schedule = null;
            // The error is recorded and reading continues, so the event config's own errors are
            // reported as well.
            if (hosted) {
                in.error("target.executionTarget.kind",
                        "a connector_event trigger runs only on 'this-device' in this version");
            }
            b.eventSource = readEventConfig(in, config);
            // 'queue' is the only busyPolicy a connector_event trigger accepts.
            b.busyPolicy = in.choice(config, "busyPolicy", PLANNED_BUSY);
            // For example, busyPolicy "skip" passes in.choice as a version 1 value but is rejected
            // here for an event trigger.
            if (b.busyPolicy != null && !"queue".equals(b.busyPolicy)) {
                in.error(config.display("busyPolicy"),
                        "a connector_event trigger uses busyPolicy 'queue'");
            }
        } else if (config != null) {
            // A schedule trigger rejects the event fields, queue included.
            for (String eventField : new String[] {
                    "source", "delivery", "intervalSeconds", "inputMapping" }) {
                // Each event field present on a schedule trigger is reported separately under its
                // own path.
                if (config.object.has(eventField)) {
                    in.error(config.display(eventField),
                            "only a connector_event trigger has this field");
                }
            }
            // The raw value is tested because 'queue' is a valid busyPolicy value from version 4,
            // so in.choice alone would accept it on a schedule trigger.
            if ("queue".equals(config.object.opt("busyPolicy"))) {
                in.error(config.display("busyPolicy"),
                        "'queue' is the busy policy of connector_event triggers");
            }

            StrictJson.At schedule = in.object(config, "schedule");
            if (schedule != null) {
                // hosted is passed down so the interval reader can enforce the minimum hosted
                // interval.
                b.schedule = readSchedule(in, schedule, version, hosted, zones,
                        minimumHostedInterval);
            }
            // A hosted trigger accepts only 'skip' for missedPolicy and
            // busyPolicy.
            if (hosted && otherThanSkip(config, "missedPolicy")) {
                // otherThanSkip looks only at a string value. An absent or non-string value falls
                // to in.choice, which reports it. A hosted "catch_up_once" is reported here
                // instead, and missedPolicy stays null.
                in.error(config.display("missedPolicy"),
                        "a hosted trigger accepts only 'skip'; missedPolicy '"
                        + config.object.optString("missedPolicy")
                        + "' is not supported for hosted triggers yet");
            } else {
                b.missedPolicy = in.choice(config, "missedPolicy", PLANNED_MISSED);
            }
            if (hosted && otherThanSkip(config, "busyPolicy")) {
                // Same rule as missedPolicy; a hosted "wait" is reported here with its value in
                // the message.
                in.error(config.display("busyPolicy"),
                        "a hosted trigger accepts only 'skip'; busyPolicy '"
                        + config.object.optString("busyPolicy")
                        + "' is not supported for hosted triggers yet");
            } else {
                b.busyPolicy = in.choice(config, "busyPolicy", PLANNED_BUSY);
            }
        }

        StrictJson.At approval = in.object(doc, "approval");
        b.approvalSubjectKind = null;
        if (approval != null) {
            // Each approval field is read independently, so one bad field does not stop the others
            // from being reported.
            b.approvalAcceptedAt = in.instant(approval, "acceptedAt", true);
            b.approvalAutomationId = in.id(approval, "automationId");
            StrictJson.At subject = in.object(approval, "subject");
            if (subject != null) {
                // Set only when in.object yields a subject; a subject of the wrong type leaves it
                // false, and checkApprovalRules skips the subject rules.
                has.subject = true;
                // No planned values are given for the subject kind or role, so only the VERSIONS
                // values for the declared version are accepted.
                b.approvalSubjectKind = in.choice(subject, "kind", null);
                has.by = subject.object.has("by");
                b.approvalSubjectBy = in.optionalId(subject, "by");
                has.role = subject.object.has("role");
                // The role is optional at read time and read only when present; checkApprovalRules
                // decides whether it was needed.
                if (has.role) {
                    b.approvalSubjectRole = in.choice(subject, "role", null);
                }
            }
            // The approved release: its id, the digest of the approved inputs
            // and the id of the verification run.
            has.releaseId = approval.object.has("releaseId");
            b.approvalReleaseId = in.optionalId(approval, "releaseId");
            has.inputsSha256 = approval.object.has("inputsSha256");
            // The length limit is applied first, then the exact hex pattern. A 64-character value
            // with uppercase letters fails the pattern and is reported on inputsSha256.
            b.approvalInputsSha256 = in.optionalText(
                    approval, "inputsSha256", 64);
            if (b.approvalInputsSha256 != null
                    && !SHA256_HEX.matcher(b.approvalInputsSha256).matches()) {
                in.error(approval.display("inputsSha256"),
                        "must be a SHA-256 in 64 lowercase hex digits");
                b.approvalInputsSha256 = null;
            }
            has.verifiedRunId = approval.object.has("verifiedRunId");
            b.approvalVerifiedRunId = in.optionalId(approval, "verifiedRunId");
        }

        b.createdAt = in.instant(doc, "createdAt", true);
        b.updatedAt = in.instant(doc, "updatedAt", true);

        // A hosted calendar must keep the minimum hosted interval between its
        // resolved slots.
        if (hosted && b.schedule instanceof CalendarSchedule && b.createdAt != null
                && !HostedCalendarSpacing.valid(
                        (CalendarSchedule) b.schedule, zones, b.createdAt, minimumHostedInterval)) {
            // The minutes in the message come from Duration.toMinutes, which truncates; a minimum
            // of 90 seconds would read as 1.
            in.error("config.schedule.times", "a hosted trigger runs at most once every "
                    + minimumHostedInterval.toMinutes()
                    + " minutes, including resolved calendar slots");
        }

        // The approval binds the automation it was given for.
        if (b.automationId != null && b.approvalAutomationId != null
                && !b.automationId.equals(b.approvalAutomationId)) {
            // Compared only when both ids parsed, so a bad id reports its own error without a
            // duplicate mismatch error.
            in.error("approval.automationId",
                    "must equal target.automationId; changing the automation needs a new approval");
        }
        // The owner, target and approval rules, checked once all sides are read.
        if (owner != null) {
            // The owner rules run only when owner is an object; without one, there is nothing for
            // them to compare.
            checkOwnerRules(in, b, has);
        }
        if (approval != null) {
            // The approval rules likewise need the approval object, and they run after the owner
            // rules so both sets of errors are listed.
            checkApprovalRules(in, b, has);
        }

        // Any error anywhere, including in the cross-field rules above, discards the builder.
        if (!errors.isEmpty()) {
            return null;
        }
        // enabled is set last, just before the definition is built from the builder.
        b.enabled = enabled;
        return new TriggerDefinition(b);
    }

    /**
     * Reads owner.domain and records whether it is shaped like a tenant domain;
     * a tenant: value without a lowercase canonical UUID is invalid.
     */
    private static String readDomain(StrictJson in, StrictJson.At owner, Presence has) {
        Object raw = owner.object.opt("domain");
        // The prefix is tested on the raw value before any parsing, so has.tenantLike holds even
        // when the rest is malformed.
        has.tenantLike = raw instanceof String && ((String) raw).startsWith("tenant:");
        // For example, "tenant:ABC" is reported here and yields null. ownerDomain then stays null,
        // so the target and approval checks that need a parsed domain are skipped.
        if (has.tenantLike && !TriggerConstants.isTenantDomain((String) raw)) {
            in.error(owner.display("domain"),
                    "must be tenant:<uuid> with a lowercase canonical UUID, not '" + raw + "'");
            return null;
        }
        // Any other string goes through the version table: "local" from version 1, and the tenant:
        // prefix with a UUID from version 2.
        return in.choice(owner, "domain", null);
    }

    /**
     * The owner and target rules: a tenant:<uuid> owner omits workspaceId and
     * every other owner carries it; a tenant:<uuid> owner requires a hosted
     * target, a hosted target requires that owner, and a hosted target
     * requires approved-hosted-release and the other way round. The
     * approval-side checks live in checkApprovalRules.
     */
    private static void checkOwnerRules(StrictJson in, TriggerDefinition.Builder b, Presence has) {
        // True only for a parsed, well-formed tenant domain; a null domain gives false.
        boolean tenant = TriggerConstants.isTenantDomain(b.ownerDomain);
        // has.tenantLike is used here instead of tenant. A malformed "tenant:x" owner that also
        // carries workspaceId is therefore still told to omit it, and a local owner without one is
        // told it is required.
        if (has.tenantLike && has.workspaceId) {
            in.error("owner.workspaceId",
                    "must be omitted for a tenant:<uuid> owner; hosted releases belong to no workspace");
        } else if (!has.tenantLike && !has.workspaceId) {
            in.error("owner.workspaceId", "is required");
        }
        boolean hosted = "hosted".equals(b.executionTargetKind);
        // The owner-target pairing is checked only when both values parsed, to avoid reporting on
        // an already failed field.
        if (b.ownerDomain != null && b.executionTargetKind != null) {
            if (tenant && !hosted) {
                in.error("target.executionTarget.kind",
                        "a tenant:<uuid> owner allows only 'hosted', not '"
                                + b.executionTargetKind + "'");
            } else if (hosted && !tenant) {
                in.error("target.executionTarget.kind",
                        "'hosted' needs a tenant:<uuid> owner");
            }
        }
        boolean approvedRelease = "approved-hosted-release".equals(b.revisionPolicy);
        // Both directions are enforced: "hosted" with "head" is an error on revisionPolicy, and so
        // is "approved-hosted-release" with "this-device".
        if (b.revisionPolicy != null && b.executionTargetKind != null) {
            if (hosted && !approvedRelease) {
                in.error("target.revisionPolicy",
                        "a hosted target allows only 'approved-hosted-release', not '"
                                + b.revisionPolicy + "'");
            } else if (approvedRelease && !hosted) {
                in.error("target.revisionPolicy",
                        "'approved-hosted-release' needs a hosted target");
            }
        }
    }

    /**
     * The approval rules: a tenant:<uuid> owner needs a member approval, a
     * member approval needs a tenant:<uuid> owner and names its approver and
     * role; approved-hosted-release requires releaseId, inputsSha256 and
     * verifiedRunId, and no other revisionPolicy carries any of them.
     */
    private static void checkApprovalRules(
            StrictJson in, TriggerDefinition.Builder b, Presence has) {
        // Same parsed-domain test as in checkOwnerRules.
        boolean tenant = TriggerConstants.isTenantDomain(b.ownerDomain);
        // The subject rules apply only once the kind has parsed.
        String kind = b.approvalSubjectKind;
        // A subject that is missing, or whose kind failed to parse, skips every subject rule.
        if (has.subject && kind != null) {
            boolean member = "member".equals(kind);
            // With a null domain the kind-owner pairing cannot be judged, so only the by and role
            // rules below apply.
            if (b.ownerDomain != null) {
                if (tenant && !member) {
                    in.error("approval.subject.kind",
                            "a tenant:<uuid> owner needs a 'member' approval, not '" + kind + "'");
                } else if (member && !tenant) {
                    in.error("approval.subject.kind", "'member' needs a tenant:<uuid> owner");
                }
            }
            // A member approval must name both its approver and its role; a local-user approval
            // may carry neither. Presence is judged by the key, not by a parsed value.
            if (member) {
                if (!has.by) {
                    in.error("approval.subject.by", "is required for a member approval");
                }
                if (!has.role) {
                    in.error("approval.subject.role", "is required for a member approval");
                }
            } else {
                if (has.by) {
                    in.error("approval.subject.by", "only a member approval names its approver");
                }
                if (has.role) {
                    in.error("approval.subject.role", "only a member approval carries a role");
                }
            }
        }
        // Without a parsed revisionPolicy, the release-field rules cannot tell required from
        // forbidden, so they are skipped.
        if (b.revisionPolicy == null) {
            return;
        }
        boolean approvedRelease = "approved-hosted-release".equals(b.revisionPolicy);
        // Each violation reports on its own field.
        String[] names = { "releaseId", "inputsSha256", "verifiedRunId" };
        // Parallel to names, in the same order, so index i pairs each field with its presence
        // flag.
        boolean[] present = { has.releaseId, has.inputsSha256, has.verifiedRunId };
        for (int i = 0; i < names.length; i++) {
            // For example, "approved-hosted-release" without verifiedRunId is reported on
            // approval.verifiedRunId, while "head" with a releaseId is reported on
            // approval.releaseId.
            if (approvedRelease && !present[i]) {
                in.error("approval." + names[i],
                        "is required for revisionPolicy 'approved-hosted-release'");
            } else if (!approvedRelease && present[i]) {
                in.error("approval." + names[i],
                        "only revisionPolicy 'approved-hosted-release' carries an approved release");
            }
        }
    }

    /**
     * Reads the event source, delivery, poll interval and input mapping, recording an error for
     * each bad part. It returns an EventSource only when all seven parts parsed, otherwise null.
     */
    private static EventSource readEventConfig(StrictJson in, StrictJson.At config) {
        // A connector_event trigger has no clock: schedule and missedPolicy
        // are invalid.
        for (String scheduleField : new String[] { "schedule", "missedPolicy" }) {
            // Each clock field present is reported under its own path.
            if (config.object.has(scheduleField)) {
                in.error(config.display(scheduleField),
                        "a connector_event trigger has no " + scheduleField);
            }
        }
        StrictJson.At sourceAt = in.object(config, "source");
        String connector = null;
        String eventType = null;
        String connectionRef = null;
        JSONObject parameters = null;
        if (sourceAt != null) {
            // The connector id is limited to 64 characters, then must match EventSource.CONNECTOR;
            // a mismatch is reported and the value discarded.
            connector = in.text(sourceAt, "connector", 64);
            if (connector != null && !EventSource.CONNECTOR.matcher(connector).matches()) {
                in.error(sourceAt.display("connector"),
                        "must be a connector id such as github");
                connector = null;
            }
            // The trigger id is limited to 128 characters and checked against EventSource.TRIGGER
            // in the same way.
            eventType = in.text(sourceAt, "trigger", 128);
            if (eventType != null && !EventSource.TRIGGER.matcher(eventType).matches()) {
                in.error(sourceAt.display("trigger"),
                        "must be a catalog trigger id such as issue.created");
                eventType = null;
            }
            connectionRef = in.id(sourceAt, "connectionRef");
            // A free object: the filter vocabulary belongs to the connector.
            parameters = in.freeObject(sourceAt, "parameters", true);
            // Size is measured on the compact JSON text of the parameters in characters, as
            // EventSource measures it.
            if (parameters != null
                    && parameters.toString().length() > EventSource.MAX_PARAMETERS_BYTES) {
                in.error(sourceAt.display("parameters"),
                        "must be at most " + EventSource.MAX_PARAMETERS_BYTES + " characters");
                parameters = null;
            }
        }
        String delivery = in.choice(config, "delivery", PLANNED_DELIVERIES);
        // intervalSeconds must lie within the polling interval bounds of EventSource.
        Long interval = in.integer(config, "intervalSeconds", EventSource.MIN_INTERVAL_SECONDS,
                EventSource.MAX_INTERVAL_SECONDS, true);
        // The mapping's keys are free; its values are checked by
        // EventInputMapping.
        JSONObject mapping = in.freeObject(config, "inputMapping", true);
        if (mapping != null) {
            // check returns a violation message or null; the message is reported under the
            // "config" path, and the mapping is dropped.
            String violation = EventInputMapping.check(mapping);
            if (violation != null) {
                in.error("config", violation);
                mapping = null;
            }
        }

        // Any part missing or invalid yields null; its error is already in the list, so read
        // returns null too.
        if (connector == null || eventType == null || connectionRef == null
                || parameters == null || delivery == null
                || interval == null || mapping == null) {
            return null;
        }
        return new EventSource(connector, eventType, connectionRef, parameters,
                delivery, interval.intValue(), mapping);
    }

    /**
     * True only for a string other than "skip": "wait" gives true, while an absent key, a number
     * or "skip" gives false.
     */
    private static boolean otherThanSkip(StrictJson.At config, String field) {
        Object node = config.object.opt(field);
        return node instanceof String && !"skip".equals(node);
    }

    // ----- Schedule ----------------------------------------------------------

    /** Parses a schedule object alone, at the supported version. */
    public static ScheduleParseResult parseSchedule(JSONObject json, ZoneRulesSource zones) {
        // A null zone source throws here too, before the schedule is examined.
        if (zones == null) {
            throw new IllegalArgumentException("zones are required");
        }
        List<String> errors = new ArrayList<String>();
        if (json == null) {
            errors.add("config.schedule: must be an object");
            return new ScheduleParseResult(null, errors);
        }
        // A standalone schedule is read at SUPPORTED_VERSION and as non-hosted, so the hosted
        // minimum interval passed below is never applied.
        StrictJson in = new StrictJson(VERSIONS, SUPPORTED_VERSION, errors);
        // Both prefixes are "config.schedule", so table lookups and error paths match those of a
        // full trigger document.
        StrictJson.At doc = new StrictJson.At(json, "config.schedule", "config.schedule");
        in.checkKeys(doc);
        Schedule schedule = readSchedule(in, doc, SUPPORTED_VERSION, false, zones,
                TriggerConstants.HOSTED_MIN_INTERVAL);
        // The schedule is returned only when no error was recorded; otherwise the result carries
        // just the errors.
        return new ScheduleParseResult(errors.isEmpty() ? schedule : null, errors);
    }

    /**
     * Reads the kind, rejects keys that belong to other kinds, then hands the object to the reader
     * for that kind. The result is null when the kind fails, the kind reader fails, or a foreign
     * key is present.
     */
    private static Schedule readSchedule(
            StrictJson in, StrictJson.At schedule, int version, boolean hosted,
            ZoneRulesSource zones, Duration minimumHostedInterval) {
        // Without a parsed kind, neither the key-scope check nor any kind reader runs.
        String kind = in.choice(schedule, "kind", PLANNED_KINDS);
        if (kind == null) {
            return null;
        }
        // Schedule keys known at the declared version but belonging to
        // another kind are rejected.
        Set<String> allowed = "interval".equals(kind) ? INTERVAL_KEYS
                : "daily".equals(kind) ? DAILY_KEYS
                : "weekly".equals(kind) ? WEEKLY_KEYS : ONCE_KEYS;
        // Once the kind has parsed, it is one of interval, daily, weekly or once, so the last
        // branch above covers once.
        boolean outOfScope = false;
        // The keys are iterated sorted, so errors come out in a stable alphabetical order.
        for (String key : new TreeSet<String>(schedule.object.keySet())) {
            // Keys absent from the table give null and are not judged here, and keys newer than
            // the declared version are skipped. For example, a weekly schedule at version 3 with
            // "every" is flagged because every dates from version 1 and is not in WEEKLY_KEYS.
            Integer minimum = VERSIONS.fieldVersion(schedule.table(key));
            if (minimum != null && minimum <= version && !allowed.contains(key)) {
                in.error(schedule.display(key),
                        "not allowed for schedule kind '" + kind + "'");
                outOfScope = true;
            }
        }
        Schedule parsed;
        if ("interval".equals(kind)) {
            parsed = readInterval(in, schedule, hosted, minimumHostedInterval);
        } else if ("once".equals(kind)) {
            parsed = readOnce(in, schedule, zones);
        } else {
            parsed = readCalendar(in, schedule, kind, zones);
        }
        // The kind reader still runs, so its own errors are reported, but its result is discarded
        // when a foreign key was found.
        return outOfScope ? null : parsed;
    }

    private static IntervalSchedule readInterval(
            StrictJson in, StrictJson.At schedule, boolean hosted,
            Duration minimumHostedInterval) {
        // No planned values are passed; fromWire maps the text to a unit, and an unreadable unit
        // gives a null Unit.
        String unitText = in.choice(schedule, "unit", null);
        IntervalSchedule.Unit unit = IntervalSchedule.Unit.fromWire(unitText);
        // The ceiling depends on the unit; an unknown unit uses the minutes
        // ceiling.
        long maxEvery = unit == null ? IntervalSchedule.Unit.MINUTES.maxEvery() : unit.maxEvery();
        Long every = in.integer(schedule, "every", 1L, maxEvery, true);
        String anchor = in.choice(schedule, "anchor", PLANNED_ANCHORS);
        Instant anchorAt = in.instant(schedule, "anchorAt", true);
        // All four values are read before this test, so each field reports its own error.
        if (unit == null || every == null || anchor == null || anchorAt == null) {
            return null;
        }
        IntervalSchedule interval = new IntervalSchedule(every, unit, anchorAt);
        // compareTo < 0 lets a period exactly equal to the minimum pass; only strictly shorter
        // periods are rejected.
        if (hosted && interval.period().compareTo(minimumHostedInterval) < 0) {
            in.error(schedule.display("every"), "a hosted trigger runs at most once every "
                    + minimumHostedInterval.toMinutes() + " minutes");
            return null;
        }
        return interval;
    }

    private static CalendarSchedule readCalendar(
            StrictJson in, StrictJson.At schedule, String kind, ZoneRulesSource zones) {
        boolean weekly = "weekly".equals(kind);
        // A daily schedule runs on all seven days; only weekly reads the days array.
        Set<DayOfWeek> days = weekly ? readDays(in, schedule) : EnumSet.allOf(DayOfWeek.class);
        List<LocalTime> times = readTimes(in, schedule);
        ZoneId zone = readZone(in, schedule, zones);
        // All three readers run before this test, so days, times and zone errors are reported
        // together.
        if (times == null || days == null || zone == null) {
            return null;
        }
        return weekly ? CalendarSchedule.weekly(days, times, zone)
                : CalendarSchedule.daily(times, zone);
    }

    private static OnceSchedule readOnce(
            StrictJson in, StrictJson.At schedule, ZoneRulesSource zones) {
        // The wire form is a strict uuuu-MM-dd'T'HH:mm local date and time,
        // without offset or seconds.
        Object raw = schedule.object.opt("at");
        LocalDateTime at = null;
        // A missing at says "is required", while a non-string and an unparsable string share one
        // message.
        if (raw == null) {
            in.error(schedule.display("at"), "is required");
        } else if (!(raw instanceof String)) {
            in.error(schedule.display("at"), "not a valid local date and time");
        } else {
            try {
                // The strict formatter rejects "2024-02-30T10:00" and "2024-01-01T10:00:00", the
                // latter because of its seconds.
                at = LocalDateTime.parse((String) raw, LOCAL_DATE_TIME);
            } catch (DateTimeParseException nope) {
                in.error(schedule.display("at"), "not a valid local date and time");
            }
        }
        // The zone is read even when at failed, so both errors appear.
        ZoneId zone = readZone(in, schedule, zones);
        if (at == null || zone == null) {
            return null;
        }
        return new OnceSchedule(at, zone);
    }

    private static List<LocalTime> readTimes(StrictJson in, StrictJson.At schedule) {
        JSONArray array = in.array(schedule, "times");
        // A missing or non-array times gives null with no further checks.
        if (array == null) {
            return null;
        }
        String path = schedule.display("times");
        // An empty array is one error on the array path itself, not an element error.
        if (array.isEmpty()) {
            in.error(path, "must not be empty");
            return null;
        }
        List<LocalTime> times = new ArrayList<LocalTime>();
        Set<LocalTime> seen = new HashSet<LocalTime>();
        boolean failed = false;
        boolean duplicate = false;
        for (int index = 0; index < array.length(); index++) {
            Object node = array.opt(index);
            // The regex guarantees the HH:mm positions, so "07:30" becomes 07:30 from substrings 0
            // to 2 and 3 to 5 without a parse failure.
            if (node instanceof String && LOCAL_TIME.matcher((String) node).matches()) {
                LocalTime time = LocalTime.of(
                        Integer.parseInt(((String) node).substring(0, 2)),
                        Integer.parseInt(((String) node).substring(3, 5)));
                // A duplicate is noted but the scan continues, so every malformed element is still
                // reported with its index.
                if (!seen.add(time)) {
                    duplicate = true;
                }
                times.add(time);
            } else {
                in.error(path + "[" + index + "]", "must be HH:mm");
                failed = true;
            }
        }
        if (duplicate) {
            in.error(path, "must not repeat");
        }
        // Either a malformed element or a repeat gives null; a repeat is reported once, however
        // many there are.
        return failed || duplicate ? null : times;
    }

    private static Set<DayOfWeek> readDays(StrictJson in, StrictJson.At schedule) {
        JSONArray array = in.array(schedule, "days");
        if (array == null) {
            return null;
        }
        String path = schedule.display("days");
        if (array.isEmpty()) {
            in.error(path, "must not be empty");
            return null;
        }
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        boolean failed = false;
        boolean duplicate = false;
        for (int index = 0; index < array.length(); index++) {
            Object node = array.opt(index);
            // Non-string elements and strings that dayFromWire does not recognise are both
            // reported with their index.
            DayOfWeek day = node instanceof String ? CalendarSchedule.dayFromWire((String) node) : null;
            if (day == null) {
                in.error(path + "[" + index + "]", "must be one of mon, tue, wed, thu, fri, sat, sun");
                failed = true;
            } else if (!days.add(day)) {
                duplicate = true;
            }
        }
        if (duplicate) {
            in.error(path, "must not repeat");
        }
        return failed || duplicate ? null : days;
    }

    private static ZoneId readZone(
            StrictJson in, StrictJson.At schedule, ZoneRulesSource zones) {
        // An absent zoneId says "is required". A non-string, a string over MAX_ZONE_ID_LENGTH, or
        // text the zone source does not resolve all say "unknown time zone".
        Object raw = schedule.object.opt("zoneId");
        if (raw == null) {
            in.error(schedule.display("zoneId"), "is required");
            return null;
        }
        ZoneId zone = raw instanceof String && ((String) raw).length() <= MAX_ZONE_ID_LENGTH
                ? zones.parse((String) raw)
                : null;
        if (zone == null) {
            in.error(schedule.display("zoneId"), "unknown time zone");
        }
        return zone;
    }

    /**
     * Writes each schedule kind in the key shape readSchedule accepts for it; any other Schedule
     * class throws IllegalArgumentException.
     */
    public static JSONObject scheduleToJson(Schedule schedule) {
        JSONObject json = new JSONObject().put("kind", schedule.kind());
        if (schedule instanceof IntervalSchedule) {
            IntervalSchedule s = (IntervalSchedule) schedule;
            // anchorAt is written with Instant.toString, an ISO-8601 instant in UTC.
            return json.put("every", s.every())
                    .put("unit", s.unit().wire())
                    .put("anchor", s.anchor())
                    .put("anchorAt", s.anchorAt().toString());
        }
        if (schedule instanceof OnceSchedule) {
            OnceSchedule s = (OnceSchedule) schedule;
            // The same strict formatter as the reader is used, so the written at parses back
            // unchanged.
            return json.put("at", LOCAL_DATE_TIME.format(s.at()))
                    .put("zoneId", s.zone().getId());
        }
        if (schedule instanceof CalendarSchedule) {
            CalendarSchedule s = (CalendarSchedule) schedule;
            JSONArray times = new JSONArray();
            for (LocalTime time : s.times()) {
                // LocalTime.toString omits zero seconds, so a time read from HH:mm is written back
                // as HH:mm, matching LOCAL_TIME.
                times.put(time.toString());
            }
            if ("weekly".equals(s.kind())) {
                JSONArray days = new JSONArray();
                for (DayOfWeek day : s.days()) {
                    days.put(CalendarSchedule.dayWire(day));
                }
                json.put("days", days);
            }
            return json.put("times", times).put("zoneId", s.zone().getId());
        }
        throw new IllegalArgumentException("Unsupported schedule: " + schedule);
    }

    private static Set<String> keys(String...names) {
        // Wrapping in an unmodifiable set keeps the shared key sets from changing after class
        // load.
        return Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(names)));
    }

    // ----- Serialization -----------------------------------------------------

    /**
     * Renders a definition to JSON with the smallest schemaVersion that can
     * express it.
     */
    public static JSONObject toJson(TriggerDefinition definition) {
        // The body is built first, and schemaVersion is derived from exactly what it emits.
        JSONObject json = body(definition);
        json.put("schemaVersion", requiredVersion(definition));
        return json;
    }

    /**
     * The smallest version the definition needs, from the field paths of its
     * body (free objects excluded) and the values of its enum-like fields.
     */
    public static int requiredVersion(TriggerDefinition definition) {
        // Paths come from the rendered body, descending through nested objects but not into free
        // objects. schemaVersion itself is added because body omits it.
        List<String> paths = new ArrayList<String>();
        collectPaths(body(definition), "", paths);
        paths.add("schemaVersion");
        List<String> values = new ArrayList<String>();
        // Values are passed as "field=value" strings for the enum-like fields. For example, type
        // connector_event requires version 4, and a daily schedule kind requires version 3.
        values.add("type=" + definition.type());
        values.add("owner.domain=" + definition.ownerDomain());
        values.add("target.revisionPolicy=" + definition.revisionPolicy());
        values.add("target.executionTarget.kind=" + definition.executionTargetKind());
        Schedule schedule = definition.schedule();
        if (schedule != null) {
            values.add("config.schedule.kind=" + schedule.kind());
            if (schedule instanceof IntervalSchedule) {
                values.add("config.schedule.unit=" + ((IntervalSchedule) schedule).unit().wire());
                values.add("config.schedule.anchor=" + ((IntervalSchedule) schedule).anchor());
            }
            // missedPolicy counts only for schedule triggers, since an event config does not carry
            // it.
            values.add("config.missedPolicy=" + definition.missedPolicy());
        } else {
            // An event trigger: its delivery value counts instead.
            values.add("config.delivery=" + definition.eventSource().delivery());
        }
        values.add("config.busyPolicy=" + definition.busyPolicy());
        values.add("approval.subject.kind=" + definition.approvalSubjectKind());
        // The role is added only when set, so a local-user approval is not held to the role
        // values; role "personal" alone raises the result to 5.
        if (definition.approvalSubjectRole() != null) {
            values.add("approval.subject.role=" + definition.approvalSubjectRole());
        }
        return VERSIONS.required(paths, values);
    }

    /**
     * Adds every key path, then recurses into nested objects except free objects, whose keys
     * belong to no schema version. Iteration order does not matter, since the table takes the
     * newest version among them.
     */
    private static void collectPaths(JSONObject object, String prefix, List<String> out) {
        Iterator<String> names = object.keys();
        while (names.hasNext()) {
            String name = names.next();
            String path = prefix.isEmpty() ? name : prefix + "." + name;
            out.add(path);
            Object value = object.opt(name);
            if (value instanceof JSONObject && !FREE_OBJECTS.contains(path)) {
                collectPaths((JSONObject) value, path, out);
            }
        }
    }

    /** The document body without schemaVersion. */
    private static JSONObject body(TriggerDefinition d) {
        // The body is the shape read() accepts; optional fields go through putIfPresent, so an
        // absent one is omitted rather than written.
        JSONObject owner = new JSONObject().put("domain", d.ownerDomain());
        if (d.workspaceId() != null) {
            owner.put("workspaceId", d.workspaceId());
        }
        JSONObject subject = new JSONObject().put("kind", d.approvalSubjectKind());
        putIfPresent(subject, "by", d.approvalSubjectBy());
        putIfPresent(subject, "role", d.approvalSubjectRole());
        // The release fields are added only when set, matching the rule that only
        // approved-hosted-release carries them.
        JSONObject approval = new JSONObject()
                .put("acceptedAt", d.approvalAcceptedAt().toString())
                .put("automationId", d.approvalAutomationId())
                .put("subject", subject);
        putIfPresent(approval, "releaseId", d.approvalReleaseId());
        putIfPresent(approval, "inputsSha256", d.approvalInputsSha256());
        putIfPresent(approval, "verifiedRunId", d.approvalVerifiedRunId());
        return new JSONObject()
                .put("triggerId", d.triggerId())
                .put("triggerName", d.triggerName())
                .put("enabled", d.enabled())
                .put("type", d.type())
                .put("owner", owner)
                .put("target", new JSONObject()
                        .put("automationId", d.automationId())
                        .put("revisionPolicy", d.revisionPolicy())
                        .put("inputs", d.inputs())
                        .put("executionTarget",
                                new JSONObject().put("kind", d.executionTargetKind())))
                .put("config", configJson(d))
                .put("approval", approval)
                .put("createdAt", d.createdAt().toString())
                .put("updatedAt", d.updatedAt().toString());
    }

    /**
     * A definition without an event source is written as a schedule config with both policies; an
     * event trigger is written with its source fields and busyPolicy only.
     */
    private static JSONObject configJson(TriggerDefinition d) {
        if (d.eventSource() == null) {
            return new JSONObject()
                    .put("schedule", scheduleToJson(d.schedule()))
                    .put("missedPolicy", d.missedPolicy())
                    .put("busyPolicy", d.busyPolicy());
        }
        // missedPolicy is not written for an event trigger, matching readEventConfig, which
        // rejects it.
        return eventConfigJson(d.eventSource())
                .put("busyPolicy", d.busyPolicy());
    }

    private static JSONObject eventConfigJson(EventSource s) {
        return new JSONObject()
                .put("source", s.sourceJson())
                .put("delivery", s.delivery())
                .put("intervalSeconds", s.intervalSeconds())
                .put("inputMapping", s.inputMapping());
    }

    /**
     * The JSON of a partly filled builder: only the fields it carries are
     * written.
     */
    static JSONObject draftJson(TriggerDefinition.Builder b) {
        // A draft always claims SUPPORTED_VERSION instead of requiredVersion, because a partial
        // builder may lack the fields that computation reads.
        JSONObject json = new JSONObject().put("schemaVersion", SUPPORTED_VERSION);
        putIfPresent(json, "triggerId", b.triggerId);
        putIfPresent(json, "triggerName", b.triggerName);
        json.put("enabled", b.enabled);
        putIfPresent(json, "type", b.type);
        JSONObject owner = new JSONObject();
        putIfPresent(owner, "domain", b.ownerDomain);
        putIfPresent(owner, "workspaceId", b.workspaceId);
        json.put("owner", owner);
        JSONObject target = new JSONObject();
        putIfPresent(target, "automationId", b.automationId);
        putIfPresent(target, "revisionPolicy", b.revisionPolicy);
        if (b.inputs != null) {
            // The inputs are copied through their text, so the draft holds a new object and does
            // not share the builder's inputs.
            target.put("inputs", new JSONObject(b.inputs.toString()));
        }
        JSONObject executionTarget = new JSONObject();
        putIfPresent(executionTarget, "kind", b.executionTargetKind);
        target.put("executionTarget", executionTarget);
        json.put("target", target);
        // An event source and a schedule may both be present in a draft; each is written as it
        // stands, without the read-time exclusions.
        JSONObject config = b.eventSource != null
                ? eventConfigJson(b.eventSource) : new JSONObject();
        if (b.schedule != null) {
            config.put("schedule", scheduleToJson(b.schedule));
        }
        putIfPresent(config, "missedPolicy", b.missedPolicy);
        putIfPresent(config, "busyPolicy", b.busyPolicy);
        json.put("config", config);
        JSONObject approval = new JSONObject();
        // Instants are written as their ISO-8601 text only when set.
        if (b.approvalAcceptedAt != null) {
            approval.put("acceptedAt", b.approvalAcceptedAt.toString());
        }
        putIfPresent(approval, "automationId", b.approvalAutomationId);
        JSONObject subject = new JSONObject();
        putIfPresent(subject, "kind", b.approvalSubjectKind);
        putIfPresent(subject, "by", b.approvalSubjectBy);
        putIfPresent(subject, "role", b.approvalSubjectRole);
        // An empty subject object is still written, so the draft keeps the approval's shape.
        approval.put("subject", subject);
        putIfPresent(approval, "releaseId", b.approvalReleaseId);
        putIfPresent(approval, "inputsSha256", b.approvalInputsSha256);
        putIfPresent(approval, "verifiedRunId", b.approvalVerifiedRunId);
        json.put("approval", approval);
        if (b.createdAt != null) {
            json.put("createdAt", b.createdAt.toString());
        }
        if (b.updatedAt != null) {
            json.put("updatedAt", b.updatedAt.toString());
        }
        return json;
    }

    private static void putIfPresent(JSONObject json, String name, String value) {
        if (value != null) {
            json.put(name, value);
        }
    }

    /**
     * The number form used in the inputs digest: the plain decimal without
     * trailing zeros; NaN and infinity are refused.
     */
    public static String canonicalNumber(Number value) {
        // A null number throws instead of rendering.
        if (value == null) {
            throw new IllegalArgumentException("number is required");
        }
        return canonicalNumberValue(value);
    }

    /**
     * The lowercase hex SHA-256 of the inputs in canonical form: object keys
     * sorted, no whitespace, numbers by canonicalNumber, UTF-8.
     */
    public static String inputsSha256(JSONObject inputs) {
        // Null inputs throw; an empty object digests the text "{}".
        if (inputs == null) {
            throw new IllegalArgumentException("inputs are required");
        }
        StringBuilder text = new StringBuilder();
        digestText(inputs, text);
        try {
            byte[] digest = MessageDigest
                    .getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, high nibble first, giving 64 characters
            // that match SHA256_HEX.
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException cannot) {
            // SHA-256 is a required algorithm of every Java platform, so this path is reported as
            // an illegal state.
            throw new IllegalStateException("SHA-256 is not available", cannot);
        }
    }

    private static String canonicalNumberValue(Number number) {
        final BigDecimal value;
        try {
            if (number instanceof BigDecimal) {
                value = (BigDecimal) number;
            } else if (number instanceof BigInteger) {
                value = new BigDecimal((BigInteger) number);
            } else if (number instanceof Integer || number instanceof Long
                    || number instanceof Short || number instanceof Byte) {
                // Integral primitives convert exactly through long.
                value = BigDecimal.valueOf(number.longValue());
            } else {
                // NaN and infinity are refused with their own message; a finite double uses its
                // shortest text, so 0.1 becomes "0.1" and not the full binary expansion.
                if ((number instanceof Double || number instanceof Float)
                        && (Double.isNaN(number.doubleValue())
                                || Double.isInfinite(number.doubleValue()))) {
                    throw new IllegalArgumentException("inputs must not contain NaN or infinity");
                }
                // The exact decimal value of the number's text form.
                value = new BigDecimal(number.toString());
            }
        } catch (NumberFormatException unrepresentable) {
            // Any other Number whose text is not a decimal literal is reported as having no
            // decimal form.
            throw new IllegalArgumentException("number without a decimal form: " + number,
                    unrepresentable);
        }
        // For example, 1.50 gives "1.5" and 100 gives "100" rather than 1E+2. Zero of any scale,
        // including -0.0, gives "0".
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Writes the canonical digest text recursively: object keys sorted by natural String order,
     * arrays kept in order, strings quoted by JSONObject.quote and numbers in canonicalNumber
     * form.
     */
    private static void digestText(Object value, StringBuilder out) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            out.append('{');
            boolean first = true;
            for (String name : new TreeSet<String>(object.keySet())) {
                // A comma goes before every member but the first, so no whitespace or trailing
                // separator is emitted.
                if (!first) out.append(',');
                first = false;
                out.append(JSONObject.quote(name)).append(':');
                digestText(object.opt(name), out);
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) out.append(',');
                digestText(array.opt(index), out);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else if (value instanceof Number) {
            // Numbers go through the public check, so NaN and infinity here throw
            // IllegalArgumentException.
            out.append(canonicalNumber((Number) value));
        } else if (value instanceof Boolean) {
            out.append(((Boolean) value).booleanValue() ? "true" : "false");
        } else if (value == null || JSONObject.NULL.equals(value)) {
            out.append("null");
        } else {
            // Values outside the JSON model are refused, naming their class, instead of being
            // stringified into the digest.
            throw new IllegalArgumentException("inputs hold a value that is not JSON: "
                    + value.getClass().getName());
        }
    }

    /**
     * The compact JSON of a definition with object keys sorted by
     * String.compareTo.
     */
    static String canonical(TriggerDefinition definition) {
        // The rendering goes through toJson, so it includes the derived schemaVersion.
        StringBuilder out = new StringBuilder();
        canonical(toJson(definition), out);
        return out.toString();
    }

    /**
     * Same sorted compact shape as digestText, except that numbers and literals are rendered by
     * JSONObject.valueToString instead of canonicalNumber.
     */
    static void canonical(Object value, StringBuilder out) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            out.append('{');
            boolean first = true;
            // The TreeSet sorts keys by String.compareTo, so equal definitions render to identical
            // text whatever their key insertion order.
            for (String name : new TreeSet<String>(object.keySet())) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(JSONObject.quote(name)).append(':');
                canonical(object.opt(name), out);
            }
            out.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            out.append('[');
            for (int index = 0; index < array.length(); index++) {
                if (index > 0) {
                    out.append(',');
                }
                canonical(array.opt(index), out);
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else {
            // Numbers, booleans and JSONObject.NULL take org.json's own text form.
            out.append(JSONObject.valueToString(value));
        }
    }
}
