/*
 * Checks FireLog.reduce and FireRecordCodec over lines of fire records. The latest record per fire
 * wins, unreadable and invalid lines are reported, and a record from a newer schema freezes its
 * fire and blocks rewriting. It also checks that a record is written with the lowest schema
 * version that can hold it.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FireRecordTest {

    /**
     * Serializes the fire and overwrites one key, giving a line that differs from a valid record
     * in exactly that field.
     */
    static String line(FireAggregate fire, String key, Object value) {
        return new JSONObject(FireRecordCodec.toLine(fire)).put(key, value).toString();
    }

    @Test
    void reducesALogToTheLatestRecordPerFire() {
        FireAggregate finished = FireTransitionsTest.finishedFire();
        // The fourth entry is unreadable and the last gives fire-3 revision 0, so fire-3 is
        // reported invalid and left out, while fire-1 keeps its finished record over the planned
        // one.
        FireLog.State state = FireLog.reduce(List.of(
                FireRecordCodec.toLine(FireTransitionsTest.planned("fire-1")),
                "",
                "not json",
                FireRecordCodec.toLine(finished),
                FireRecordCodec.toLine(FireTransitionsTest.planned("fire-3")),
                line(FireTransitionsTest.planned("fire-3"), "fireRevision", 0)));
        assertEquals(Set.of("fire-1"), state.fires().keySet());
        assertEquals(FireRecordCodec.toLine(finished), FireRecordCodec.toLine(state.fires().get("fire-1")));
        assertEquals(List.of(3), state.unreadableLines());
        assertEquals(Set.of("fire-3"), state.invalid());
        assertTrue(state.rewritable());
    }

    @Test
    void aNewerRecordFreezesItsFire() {
        FireAggregate planned = FireTransitionsTest.planned("fire-2");
        String newer = line(planned, "schemaVersion", 9);
        // The newer line sits between two current ones, yet the later readable copy does not bring
        // fire-2 back.
        FireLog.State state = FireLog.reduce(List.of(
                FireRecordCodec.toLine(planned), newer, FireRecordCodec.toLine(planned)));
        assertEquals(Set.of("fire-2"), state.needsUpdate());
        assertTrue(state.fires().isEmpty());
        assertFalse(state.rewritable());
        assertEquals(ParseStatus.NEEDS_UPDATE, FireRecordCodec.parse(newer).status());
    }

    @Test
    void writesTheLowestVersionThatHoldsTheRecord() {
        FireAggregate planned = FireTransitionsTest.planned("fire-4");
        assertEquals(1, FireRecordCodec.requiredVersion(planned));
        // Skipping the fire with QUEUE_FULL raises the version the record needs from 1 to 3.
        FireAggregate full = FireTransitions.next(planned, TriggerEvent.skipFire(SkipReason.QUEUE_FULL),
                new TransitionContext(7, FireTransitionsTest.T0, FireTransitionsTest.SESSION)).aggregate();
        assertEquals(3, FireRecordCodec.requiredVersion(full));
        assertTrue(FireRecordCodec.parse(FireRecordCodec.toLine(full)).isValid());

        // Claiming version 2 for a record that needs 3 makes it invalid, but the parse still
        // reports the fire id as a hint.
        FireRecordParseResult tooOld = FireRecordCodec.parse(line(full, "schemaVersion", 2));
        assertEquals(ParseStatus.INVALID, tooOld.status());
        assertEquals("fire-4", tooOld.fireIdHint());
        FireRecordParseResult extra = FireRecordCodec.parse(line(planned, "surprise", 1));
        assertEquals(ParseStatus.INVALID, extra.status());
        // Two JSON objects on one line do not parse as one record, which counts as corrupt rather
        // than invalid.
        assertEquals(ParseStatus.CORRUPT, FireRecordCodec.parse("{} {}").status());
    }
}
