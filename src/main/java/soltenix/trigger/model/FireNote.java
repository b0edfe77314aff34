/*
 * Immutable value types for one line of the fire notes store. FireNote holds three required ids
 * and writtenAt, plus four optional parts: Missed, Wait, CatchUp and an OffCause. Each nested
 * value checks its own arguments in its constructor and throws IllegalArgumentException on bad
 * input. FireNote itself is built only through Builder. Builder collects fields without checking
 * them, and the private constructor checks them all at build time. That check also rejects missed
 * and cause set together, though both may be null. The two cause enums map to lowercase wire
 * strings, which FireNoteCodec writes and its version table accepts.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.Objects;

/**
 * Immutable value: one why-line in the fire notes store. A note references its
 * fire by id and carries only the why: missed moments, a wait window, a
 * catch-up, or an off cause. Missed and cause exclude each other.
 */
public final class FireNote {

    /** Why an unavailable moment was missed. */
    public enum MissedCause {
        NOT_RUNNING("not_running"),
        ASLEEP("asleep"),
        CLOCK_CHANGED("clock_changed");

        private final String wire;

        MissedCause(String wire) {
            this.wire = wire;
        }

        public String wire() {
            return wire;
        }

        /**
         * Linear scan over the constants. It returns null for an unknown value, and for null,
         * because equals(null) is false.
         */
        public static MissedCause fromWire(String value) {
            for (MissedCause cause : values()) {
                if (cause.wire.equals(value)) {
                    return cause;
                }
            }
            return null;
        }
    }

    /** Why a fire was off. */
    public enum OffCause {
        TRIGGER_OFF("trigger_off"),
        PAUSED("paused");

        private final String wire;

        OffCause(String wire) {
            this.wire = wire;
        }

        public String wire() {
            return wire;
        }

        /**
         * Same lookup as MissedCause.fromWire: null for any string that matches no constant.
         */
        public static OffCause fromWire(String value) {
            for (OffCause cause : values()) {
                if (cause.wire.equals(value)) {
                    return cause;
                }
            }
            return null;
        }
    }

    /**
     * Missed moments behind a run. countCapped marks the count as a lower
     * bound. firstSlotAt is the first missed scheduled time.
     */
    public static final class Missed {

        private final MissedCause cause;
        private final long count;
        private final boolean countCapped;
        private final Instant firstSlotAt;

        /**
         * A note reporting missed moments must name at least one, so count 0 or a negative count
         * is rejected. When countCapped is true, the real number may be larger than count.
         */
        public Missed(MissedCause cause, long count, boolean countCapped, Instant firstSlotAt) {
            if (cause == null) {
                throw new IllegalArgumentException("cause is required");
            }
            if (count < 1) {
                throw new IllegalArgumentException("count must be at least 1");
            }
            if (firstSlotAt == null) {
                throw new IllegalArgumentException("firstSlotAt is required");
            }
            this.cause = cause;
            this.count = count;
            this.countCapped = countCapped;
            this.firstSlotAt = firstSlotAt;
        }

        public MissedCause cause() {
            return cause;
        }

        public long count() {
            return count;
        }

        public boolean countCapped() {
            return countCapped;
        }

        public Instant firstSlotAt() {
            return firstSlotAt;
        }

        /**
         * The constructor rejects a null firstSlotAt, so calling equals on it directly cannot
         * throw.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Missed)) {
                return false;
            }
            Missed that = (Missed) other;
            return cause == that.cause
                    && count == that.count
                    && countCapped == that.countCapped
                    && firstSlotAt.equals(that.firstSlotAt);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cause, count, countCapped, firstSlotAt);
        }
    }

    /** When a due event first waited, and until when. */
    public static final class Wait {

        private final Instant since;
        private final Instant until;

        /**
         * until equal to since is accepted, so a zero-length window is valid. Only until strictly
         * before since is rejected.
         */
        public Wait(Instant since, Instant until) {
            if (since == null || until == null) {
                throw new IllegalArgumentException("since and until are required");
            }
            if (until.isBefore(since)) {
                throw new IllegalArgumentException("until must not be before since");
            }
            this.since = since;
            this.until = until;
        }

        public Instant since() {
            return since;
        }

        public Instant until() {
            return until;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Wait)) {
                return false;
            }
            Wait that = (Wait) other;
            return since.equals(that.since) && until.equals(that.until);
        }

        @Override
        public int hashCode() {
            return Objects.hash(since, until);
        }
    }

    /** A catch-up that this fire carried out. */
    public static final class CatchUp {

        private final String of;
        private final Instant slotAt;
        private final Instant waitUntil;

        /**
         * @param of the fire id this catch-up is for
         * @param slotAt the original slot
         * @param waitUntil nullable
         */
        public CatchUp(String of, Instant slotAt, Instant waitUntil) {
            // of goes through the same id check as the note's own ids. slotAt is required.
            // waitUntil is stored as given and may be null.
            if (!TriggerConstants.isValidId(of)) {
                throw new IllegalArgumentException("of must be a fire id");
            }
            if (slotAt == null) {
                throw new IllegalArgumentException("slotAt is required");
            }
            this.of = of;
            this.slotAt = slotAt;
            this.waitUntil = waitUntil;
        }

        public String of() {
            return of;
        }

        public Instant slotAt() {
            return slotAt;
        }

        /** Nullable. */
        public Instant waitUntil() {
            return waitUntil;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CatchUp)) {
                return false;
            }
            CatchUp that = (CatchUp) other;
            // waitUntil is the only nullable field here, so it alone uses Objects.equals.
            return of.equals(that.of)
                    && slotAt.equals(that.slotAt)
                    && Objects.equals(waitUntil, that.waitUntil);
        }

        @Override
        public int hashCode() {
            return Objects.hash(of, slotAt, waitUntil);
        }
    }

    private final String fireId;
    private final String triggerId;
    private final String planGeneration;
    private final Missed missed;
    private final Wait waitWindow;
    private final CatchUp catchUp;
    private final OffCause cause;
    private final Instant writtenAt;

    /**
     * All checks run here rather than in Builder, so a half-filled Builder never fails until
     * build. The three ids must pass TriggerConstants.isValidId, and writtenAt must be non-null.
     */
    private FireNote(Builder builder) {
        if (!TriggerConstants.isValidId(builder.fireId)) {
            throw new IllegalArgumentException("fireId must be an id");
        }
        if (!TriggerConstants.isValidId(builder.triggerId)) {
            throw new IllegalArgumentException("triggerId must be an id");
        }
        if (!TriggerConstants.isValidId(builder.planGeneration)) {
            throw new IllegalArgumentException("planGeneration must be an id");
        }
        if (builder.writtenAt == null) {
            throw new IllegalArgumentException("writtenAt is required");
        }
        // Only the pair missed and cause conflict. A note may carry neither, or either one
        // alongside wait and catchUp.
        if (builder.missed != null && builder.cause != null) {
            throw new IllegalArgumentException("missed and cause exclude each other");
        }
        this.fireId = builder.fireId;
        this.triggerId = builder.triggerId;
        this.planGeneration = builder.planGeneration;
        this.missed = builder.missed;
        this.waitWindow = builder.waitWindow;
        this.catchUp = builder.catchUp;
        this.cause = builder.cause;
        this.writtenAt = builder.writtenAt;
    }

    /**
     * Takes the four required fields up front, but checks nothing until build, so invalid ids
     * surface only then.
     */
    public static Builder builder(String fireId, String triggerId, String planGeneration,
                                  Instant writtenAt) {
        Builder result = new Builder();
        result.fireId = fireId;
        result.triggerId = triggerId;
        result.planGeneration = planGeneration;
        result.writtenAt = writtenAt;
        return result;
    }

    /**
     * Copies every field into a new Builder. The nested values are final classes with only final
     * fields, so the copy and this note can share them.
     */
    public Builder toBuilder() {
        Builder result = builder(fireId, triggerId, planGeneration, writtenAt);
        result.missed = missed;
        result.waitWindow = waitWindow;
        result.catchUp = catchUp;
        result.cause = cause;
        return result;
    }

    public String fireId() {
        return fireId;
    }

    public String triggerId() {
        return triggerId;
    }

    public String planGeneration() {
        return planGeneration;
    }

    /** Nullable: never set together with cause. */
    public Missed missed() {
        return missed;
    }

    /** Nullable. */
    public Wait waitWindow() {
        return waitWindow;
    }

    /** Nullable. */
    public CatchUp catchUp() {
        return catchUp;
    }

    /** Nullable: never set together with missed. */
    public OffCause cause() {
        return cause;
    }

    public Instant writtenAt() {
        return writtenAt;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FireNote)) {
            return false;
        }
        FireNote that = (FireNote) other;
        // Required fields are non-null after construction, so they use equals directly. The four
        // optional parts use Objects.equals, and the enum uses ==.
        return fireId.equals(that.fireId)
                && triggerId.equals(that.triggerId)
                && planGeneration.equals(that.planGeneration)
                && Objects.equals(missed, that.missed)
                && Objects.equals(waitWindow, that.waitWindow)
                && Objects.equals(catchUp, that.catchUp)
                && cause == that.cause
                && writtenAt.equals(that.writtenAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fireId, triggerId, planGeneration, missed, waitWindow, catchUp,
                cause, writtenAt);
    }

    @Override
    public String toString() {
        // Produces "FireNote" followed by the note's JSON encoding, so the text shows the same
        // keys as a stored line.
        return "FireNote" + FireNoteCodec.toJson(this);
    }

    /** Mutable draft of {@link FireNote}; validation lives in the constructor. */
    public static final class Builder {

        private String fireId;
        private String triggerId;
        private String planGeneration;
        private Missed missed;
        private Wait waitWindow;
        private CatchUp catchUp;
        private OffCause cause;
        private Instant writtenAt;

        private Builder() {
        }

        public Builder missed(Missed value) {
            this.missed = value;
            return this;
        }

        public Builder waitWindow(Wait value) {
            this.waitWindow = value;
            return this;
        }

        public Builder catchUp(CatchUp value) {
            this.catchUp = value;
            return this;
        }

        public Builder cause(OffCause value) {
            this.cause = value;
            return this;
        }

        /**
         * Lets toBuilder callers restamp a copied note with a new time. The non-null check still
         * waits for build.
         */
        public Builder writtenAt(Instant value) {
            this.writtenAt = value;
            return this;
        }

        /**
         * Each call constructs a new note from the Builder's current fields, so one Builder can
         * produce several notes.
         */
        public FireNote build() {
            return new FireNote(this);
        }
    }
}
