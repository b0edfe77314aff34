/*
 * Carries one resolved schedule slot as immutable values and renders it as JSON, with one key per
 * field except that actualLocalTime is written under localTime and the zone under zoneId. Equality
 * and hashing cover all nine fields, and toString reuses the JSON form.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Objects;

import org.json.JSONObject;

/**
 * One resolved schedule slot: the instant, its {@link #zone() zoneId}, the nominal date and time of
 * the rule and the actual local date, time and offset.
 */
public final class SlotDetail {

    /**
     * at is the absolute instant; localDate, actualLocalTime and offset describe that instant in
     * the zone, while nominalDate and nominalTime keep the rule's own date and time, which may
     * differ when shifted is true.
     */
    private final Instant at;
    private final ZoneId zone;
    private final LocalDate nominalDate;
    private final LocalTime nominalTime;
    private final LocalDate localDate;
    private final LocalTime actualLocalTime;
    private final ZoneOffset offset;
    private final boolean shifted;
    private final boolean repeatedResolved;

    /**
     * Package-private and unchecked: toJson and equals dereference every object field, so each one
     * must be non-null.
     */
    SlotDetail(Instant at, ZoneId zone, LocalDate nominalDate, LocalTime nominalTime,
            LocalDate localDate, LocalTime actualLocalTime, ZoneOffset offset,
            boolean shifted, boolean repeatedResolved) {
        this.at = at;
        this.zone = zone;
        this.nominalDate = nominalDate;
        this.nominalTime = nominalTime;
        this.localDate = localDate;
        this.actualLocalTime = actualLocalTime;
        this.offset = offset;
        this.shifted = shifted;
        this.repeatedResolved = repeatedResolved;
    }

    public Instant at() {
        return at;
    }

    public ZoneId zone() {
        return zone;
    }

    /** The date the rule nominally falls on. */
    public LocalDate nominalDate() {
        return nominalDate;
    }

    /** The rule's nominal wall-clock time. */
    public LocalTime nominalTime() {
        return nominalTime;
    }

    public LocalDate localDate() {
        return localDate;
    }

    public LocalTime actualLocalTime() {
        return actualLocalTime;
    }

    public ZoneOffset offset() {
        return offset;
    }

    /** True when the slot was shifted off its nominal wall-clock time. */
    public boolean shifted() {
        return shifted;
    }

    /** True when an ambiguous, repeated wall-clock time was resolved. */
    public boolean repeatedResolved() {
        return repeatedResolved;
    }

    /**
     * Dates and times use their ISO toString, the zone its getId and the offset its id, such as
     * +01:00 or Z for UTC; the calls chain because put() returns the same JSONObject.
     */
    public JSONObject toJson() {
        return new JSONObject()
                .put("at", at.toString())
                .put("zoneId", zone.getId())
                .put("nominalDate", nominalDate.toString())
                .put("nominalTime", nominalTime.toString())
                .put("localDate", localDate.toString())
                .put("localTime", actualLocalTime.toString())
                .put("offset", offset.getId())
                .put("shifted", shifted)
                .put("repeatedResolved", repeatedResolved);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SlotDetail)) {
            return false;
        }
        SlotDetail that = (SlotDetail) other;
        // The two booleans are compared first as the cheapest checks; all seven object fields must
        // then match as well.
        return shifted == that.shifted
                && repeatedResolved == that.repeatedResolved
                && at.equals(that.at)
                && zone.equals(that.zone)
                && nominalDate.equals(that.nominalDate)
                && nominalTime.equals(that.nominalTime)
                && localDate.equals(that.localDate)
                && actualLocalTime.equals(that.actualLocalTime)
                && offset.equals(that.offset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(at, zone, nominalDate, nominalTime, localDate, actualLocalTime,
                offset, shifted, repeatedResolved);
    }

    @Override
    public String toString() {
        // The class name is followed directly by the JSON text, with no separator.
        return "SlotDetail" + toJson();
    }
}
