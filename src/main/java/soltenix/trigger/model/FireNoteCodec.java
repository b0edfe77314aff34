/*
 * Converts FireNote values to and from single-line JSON objects, and folds a whole notes file into
 * a per-fire view. VERSIONS lists the accepted field paths and enum wire values for each schema
 * version. read checks a parsed object against it through StrictJson, which collects every error
 * in one list rather than stopping at the first. parse(String) sorts a line into CORRUPT, INVALID,
 * NEEDS_UPDATE or VALID. It extracts a fire id hint first, so even failed lines can be tied to
 * their fire. reduce applies the same latest-wins, freeze-on-NEEDS_UPDATE rule as FireLog. Notes
 * then answers queries, reporting a catch-up as present whenever any line could not be judged.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads and writes the fire notes store line by line, one JSON object per line.
 */
public final class FireNoteCodec {

    /** The current layout version. */
    public static final int SUPPORTED_VERSION = 1;

    /** The accepted fields and values per version. */
    public static final SchemaVersionTable VERSIONS;

    static {
        // Field names use dotted paths for nested keys, such as "missed.cause". The table has to
        // list every key toJson writes, or the reader would not accept its own output.
        SchemaVersionTable.Builder table = SchemaVersionTable.builder(SUPPORTED_VERSION)
                .field(SUPPORTED_VERSION,
                        "schemaVersion", "fireId", "triggerId", "planGeneration",
                        "missed", "missed.cause", "missed.count", "missed.countCapped",
                        "missed.firstSlotAt",
                        "wait", "wait.since", "wait.until",
                        "catchUp", "catchUp.of", "catchUp.slotAt", "catchUp.waitUntil",
                        "cause", "writtenAt");
        // Accepted wire values come from the enums themselves, so adding a constant extends the
        // table with no second list to edit.
        for (FireNote.MissedCause cause : FireNote.MissedCause.values()) {
            table.value(SUPPORTED_VERSION, "missed.cause", cause.wire());
        }
        for (FireNote.OffCause cause : FireNote.OffCause.values()) {
            table.value(SUPPORTED_VERSION, "cause", cause.wire());
        }
        VERSIONS = table.build();
    }

    private FireNoteCodec() {
    }

    /** Encodes one note as a JSON object. */
    public static JSONObject toJson(FireNote note) {
        // Every key is always written, using JSONObject.NULL for absent parts. read treats a
        // missing key as an error, so omitting a null part would make the line INVALID.
        JSONObject json = new JSONObject()
                .put("schemaVersion", SUPPORTED_VERSION)
                .put("fireId", note.fireId())
                .put("triggerId", note.triggerId())
                .put("planGeneration", note.planGeneration());
        FireNote.Missed missed = note.missed();
        // Instants are written with Instant.toString, in ISO-8601 UTC form.
        json.put("missed", missed == null ? JSONObject.NULL
                : new JSONObject()
                .put("cause", missed.cause().wire())
                .put("count", missed.count())
                .put("countCapped", missed.countCapped())
                .put("firstSlotAt", missed.firstSlotAt().toString()));
        FireNote.Wait wait = note.waitWindow();
        json.put("wait", wait == null ? JSONObject.NULL
                : new JSONObject()
                .put("since", wait.since().toString())
                .put("until", wait.until().toString()));
        FireNote.CatchUp catchUp = note.catchUp();
        json.put("catchUp", catchUp == null ? JSONObject.NULL
                : new JSONObject()
                .put("of", catchUp.of())
                .put("slotAt", catchUp.slotAt().toString())
                .put("waitUntil", catchUp.waitUntil() == null ? JSONObject.NULL
                        : catchUp.waitUntil().toString()));
        json.put("cause", note.cause() == null ? JSONObject.NULL
                : note.cause().wire());
        json.put("writtenAt", note.writtenAt().toString());
        return json;
    }

    /** One note as the content of one file line, no line ending. */
    public static String toLine(FireNote note) {
        // JSONObject.toString emits no line breaks, so the note fits on one file line.
        return toJson(note).toString();
    }

    /**
     * Parses one line. Anything but a single JSON object is CORRUPT.
     */
    public static Parsed parse(String line) {
        Object value;
        try {
            // A null line is parsed as empty text, so it follows the same CORRUPT path as any
            // unparsable content.
            JSONTokener tokener = new JSONTokener(line == null ? "" : line);
            value = tokener.nextValue();
            // nextClean skips whitespace and returns 0 at end of input. Any other character means
            // text follows the value, so '{"a":1} x' is CORRUPT. Trailing spaces are allowed.
            if (tokener.nextClean() != 0) { // trailing content after the value
                value = null;
            }
        } catch (JSONException invalid) {
            value = null;
        }
        // Valid JSON that is not an object, such as [1] or 42, is also CORRUPT. A CORRUPT result
        // carries no version and no hint.
        if (!(value instanceof JSONObject)) {
            return failed(ParseStatus.CORRUPT, null, null, "content is not a JSON object");
        }
        return parse((JSONObject) value);
    }

    /** Parses one note object that was already read as JSON. */
    public static Parsed parse(JSONObject json) {
        if (json == null) {
            return failed(ParseStatus.CORRUPT, null, null, "content is not a JSON object");
        }
        // The hint is taken before any other check, so INVALID and NEEDS_UPDATE results can still
        // name their fire. A numeric fireId, or a string failing the id check, gives no hint.
        String hint = (json.opt("fireId") instanceof String
                && TriggerConstants.isValidId(json.optString("fireId")))
                ? json.optString("fireId") : null;
        Object rawVersion = json.opt("schemaVersion");
        // StrictJson.integerValue decides what counts as an integer. A null result means the value
        // was present but not accepted as one.
        Long versionValue = rawVersion == null ? null : StrictJson.integerValue(rawVersion);
        if (versionValue == null) {
            return failed(ParseStatus.INVALID, null, hint, rawVersion == null
                    ? "schemaVersion: is required" : "schemaVersion: must be an integer");
        }
        // The newer-version check comes before field checks, so a line from a newer writer is
        // frozen as NEEDS_UPDATE rather than judged INVALID for fields this version does not know.
        if (versionValue > SUPPORTED_VERSION) {
            // The long is kept as an int only when it fits. For example, 3000000000 is reported
            // with a null schemaVersion, though the error text still shows the full number.
            Integer version = versionValue > Integer.MAX_VALUE ? null : versionValue.intValue();
            return failed(ParseStatus.NEEDS_UPDATE, version, hint,
                    "schemaVersion " + versionValue + " is newer than the supported version "
                            + SUPPORTED_VERSION);
        }
        if (versionValue < 1) {
            return failed(ParseStatus.INVALID, versionValue.intValue(), hint,
                    "schemaVersion: must be at least 1");
        }
        List<String> errors = new ArrayList<>();
        FireNote note;
        // Constructors of the value types throw IllegalArgumentException on bad combinations.
        // Catching it turns such a line into INVALID with the exception message as its error.
        try {
            note = read(json, versionValue.intValue(), errors);
        } catch (IllegalArgumentException inconsistent) {
            note = null;
            errors.add(inconsistent.getMessage());
        }
        // VALID requires both an empty error list and a built note. Any collected error makes the
        // line INVALID, and then no note is returned.
        if (errors.isEmpty() && note != null) {
            return new Parsed(ParseStatus.VALID, note, versionValue.intValue(), hint, errors);
        }
        return new Parsed(ParseStatus.INVALID, null, versionValue.intValue(), hint, errors);
    }

    private static FireNote read(JSONObject json, int schemaVersion, List<String> errors) {
        // One StrictJson per call shares the errors list, so every field check below adds to the
        // same report.
        StrictJson in = new StrictJson(VERSIONS, schemaVersion, errors);
        StrictJson.At root = new StrictJson.At(json, "", "");
        in.checkKeys(root);
        String fireId = in.id(root, "fireId");
        String triggerId = in.id(root, "triggerId");
        String planGeneration = in.id(root, "planGeneration");
        // Every required field is read even after an earlier one failed, so one pass reports all
        // problems on the line.
        Instant writtenAt = in.instant(root, "writtenAt", true);

        FireNote.Missed missed = null;
        // missed, wait and catchUp must each be present as a key. An explicit JSON null means the
        // part is absent.
        StrictJson.At missedAt = nullableObject(in, root, "missed");
        if (missedAt != null) {
            FireNote.MissedCause cause = FireNote.MissedCause.fromWire(
                    in.choice(missedAt, "cause", null));
            Long count = in.integer(missedAt, "count", 1L, Long.MAX_VALUE, true);
            Boolean countCapped = in.bool(missedAt, "countCapped");
            Instant firstSlotAt = in.instant(missedAt, "firstSlotAt", true);
            // The value is built only when all four parts parsed. A partial object leaves missed
            // null, and the errors already recorded keep the line INVALID.
            if (cause != null && count != null && countCapped != null && firstSlotAt != null) {
                missed = new FireNote.Missed(cause, count, countCapped, firstSlotAt);
            }
        }

        FireNote.Wait wait = null;
        StrictJson.At waitAt = nullableObject(in, root, "wait");
        if (waitAt != null) {
            Instant since = in.instant(waitAt, "since", true);
            Instant until = in.instant(waitAt, "until", true);
            // An inverted window is reported as an error on wait.until before construction, so it
            // never reaches the Wait constructor's exception.
            if (since != null && until != null && until.isBefore(since)) {
                in.error("wait.until", "must not be before wait.since");
            } else if (since != null && until != null) {
                wait = new FireNote.Wait(since, until);
            }
        }

        FireNote.CatchUp catchUp = null;
        StrictJson.At catchUpAt = nullableObject(in, root, "catchUp");
        if (catchUpAt != null) {
            String of = in.id(catchUpAt, "of");
            Instant slotAt = in.instant(catchUpAt, "slotAt", true);
            // A one-element array acts as an out-parameter. It lets nullableInstant report whether
            // waitUntil was acceptable, because a null return alone cannot tell explicit null from
            // a missing or bad value.
            boolean[] waitUntilPresent = new boolean[]{false};
            Instant waitUntil = nullableInstant(in, catchUpAt, "waitUntil", waitUntilPresent);
            if (of != null && slotAt != null && waitUntilPresent[0]) {
                catchUp = new FireNote.CatchUp(of, slotAt, waitUntil);
            }
        }

        FireNote.OffCause cause = null;
        // cause is read directly rather than through nullableObject because it is a string, not an
        // object. A missing key is an error, and explicit null means no off cause.
        boolean causePresent = root.object.has("cause");
        if (!causePresent) {
            in.error("cause", "is required");
        } else if (root.object.opt("cause") != JSONObject.NULL) {
            cause = FireNote.OffCause.fromWire(in.choice(root, "cause", null));
        }

        // This conflict is reported as a field error here, so the FireNote constructor's matching
        // check is not reached from this path.
        if (missed != null && cause != null) {
            in.error("cause", "must be null when missed is set");
        }
        // Returning null on any error keeps partly read values from ever becoming a note.
        if (!errors.isEmpty()) {
            return null;
        }
        return FireNote.builder(fireId, triggerId, planGeneration, writtenAt)
                .missed(missed)
                .waitWindow(wait)
                .catchUp(catchUp)
                .cause(cause)
                .build();
    }

    /**
     * Returns null for both a missing key and an explicit null. Only the missing case adds an
     * error, which is what makes it fail.
     */
    private static StrictJson.At nullableObject(StrictJson in, StrictJson.At at, String key) {
        if (!at.object.has(key)) {
            in.error(at.display(key), "is required");
            return null;
        }
        if (at.object.opt(key) == JSONObject.NULL) {
            return null;
        }
        return in.object(at, key);
    }

    /** Required-but-nullable instant; whether it was read acceptably is reported back. */
    private static Instant nullableInstant(StrictJson in, StrictJson.At at, String key,
                                           boolean[] present) {
        if (!at.object.has(key)) {
            in.error(at.display(key), "is required");
            return null;
        }
        if (at.object.opt(key) == JSONObject.NULL) {
            present[0] = true;
            return null;
        }
        Instant value = in.instant(at, key, true);
        present[0] = value != null;
        return value;
    }

    /**
     * Used for failures decided before field checking, so the error list has exactly one message.
     */
    private static Parsed failed(ParseStatus status, Integer schemaVersion, String fireIdHint,
                                 String error) {
        return new Parsed(status, null, schemaVersion, fireIdHint,
                Collections.singletonList(error));
    }

    /** Result of parsing one line; note is present iff VALID. */
    public static final class Parsed {

        private final ParseStatus status;
        private final FireNote note;
        private final Integer schemaVersion;
        private final String fireIdHint;
        private final List<String> errors;

        Parsed(ParseStatus status, FireNote note, Integer schemaVersion, String fireIdHint,
               List<String> errors) {
            this.status = status;
            this.note = note;
            this.schemaVersion = schemaVersion;
            this.fireIdHint = fireIdHint;
            // The error list is copied, so later edits to the caller's list cannot change this
            // result.
            this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
        }

        public ParseStatus status() {
            return status;
        }

        public boolean isValid() {
            return status == ParseStatus.VALID;
        }

        /** Nullable: present iff valid. */
        public FireNote note() {
            return note;
        }

        /** Nullable. */
        public Integer schemaVersion() {
            return schemaVersion;
        }

        /** Nullable: the fireId field, when it looked like an id. */
        public String fireIdHint() {
            return fireIdHint;
        }

        public List<String> errors() {
            return errors;
        }

        @Override
        public String toString() {
            return "FireNoteCodec.Parsed{" + status + ", fire=" + fireIdHint + ", errors=" + errors + "}";
        }
    }

    /**
     * Latest-valid-note view of the file: per fire, the last valid note wins.
     * A NEEDS_UPDATE note freezes its fire; later lines for it are ignored.
     */
    public static Notes reduce(List<String> lines) {
        // Same fold as FireLog.reduce, applied to note lines: the last valid note per fire wins, a
        // failed line moves its fire to invalid, and NEEDS_UPDATE freezes the fire.
        Map<String, FireNote> notes = new LinkedHashMap<>();
        Set<String> needsUpdate = new LinkedHashSet<>();
        Set<String> invalid = new LinkedHashSet<>();
        List<Integer> unreadable = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            if (Strings.isBlank(line)) {
                continue;
            }
            Parsed parsed = parse(line);
            // A failed line falls back to the hint from parse. A CORRUPT line has no hint and is
            // listed by its 1-based number.
            String fireId = parsed.isValid() ? parsed.note().fireId() : parsed.fireIdHint();
            if (fireId == null) {
                unreadable.add(index + 1);
            } else if (!needsUpdate.contains(fireId)) {
                switch (parsed.status()) {
                    case VALID:
                        // A valid note replaces the earlier one and clears an earlier invalid
                        // mark. For example, INVALID A then VALID A leaves A with a note and not
                        // in invalid.
                        notes.put(fireId, parsed.note());
                        invalid.remove(fireId);
                        break;
                    case NEEDS_UPDATE:
                        needsUpdate.add(fireId);
                        notes.remove(fireId);
                        invalid.remove(fireId);
                        break;
                    default:
                        invalid.add(fireId);
                        notes.remove(fireId);
                        break;
                }
            }
        }
        return new Notes(notes, needsUpdate, invalid, unreadable);
    }

    /** What a notes reader needs: the valid notes, plus what it must not rewrite. */
    public static final class Notes {

        private final Map<String, FireNote> notes;
        private final Set<String> needsUpdate;
        private final Set<String> invalid;
        private final List<Integer> unreadableLines;

        Notes(Map<String, FireNote> notes, Set<String> needsUpdate, Set<String> invalid,
              List<Integer> unreadableLines) {
            // Read-only copies keep their iteration order, so notes() lists fires in the order
            // reduce inserted them.
            this.notes = Collections.unmodifiableMap(new LinkedHashMap<>(notes));
            this.needsUpdate = Collections.unmodifiableSet(new LinkedHashSet<>(needsUpdate));
            this.invalid = Collections.unmodifiableSet(new LinkedHashSet<>(invalid));
            this.unreadableLines = Collections.unmodifiableList(new ArrayList<>(unreadableLines));
        }

        /** The latest valid note per fire, by first appearance. */
        public Map<String, FireNote> notes() {
            return notes;
        }

        /** Nullable. */
        public FireNote note(String fireId) {
            return notes.get(fireId);
        }

        /**
         * Whether a note records a catch-up of the given fire.
         *
         * Fails safe: while the reduction cannot be trusted — a NEEDS_UPDATE,
         * invalid, or unreadable note exists — it reports a catch-up as
         * present.
         */
        public boolean hasCatchUpFor(String fireId) {
            // Any line that could not be judged might hold a catch-up, so the answer is true. For
            // example, a single unreadable line makes this true for every fire id.
            if (!allReadable()) {
                return true;
            }
            // A linear scan over the latest notes. A catch-up counts only if it sits in a fire's
            // last valid note.
            for (FireNote note : notes.values()) {
                if (note.catchUp() != null && note.catchUp().of().equals(fireId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Every non-blank line read and judged: no fire needs an update, no
         * fire's last note is invalid, and every line named a fire.
         */
        public boolean allReadable() {
            // Only this state makes a false from hasCatchUpFor reliable.
            return needsUpdate.isEmpty() && invalid.isEmpty() && unreadableLines.isEmpty();
        }

        public Set<String> needsUpdate() {
            return needsUpdate;
        }

        public Set<String> invalid() {
            return invalid;
        }

        public List<Integer> unreadableLines() {
            return unreadableLines;
        }

        /** Whether a lifecycle rewrite may run: no fire is frozen for needing an update. */
        public boolean rewritable() {
            // Unlike allReadable, this ignores invalid fires and unreadable lines, so a rewrite
            // can run while those exist.
            return needsUpdate.isEmpty();
        }
    }

}
