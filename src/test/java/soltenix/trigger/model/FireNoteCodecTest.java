/*
 * Checks the line codec for fire notes: one note must survive writing and parsing, and a list of
 * lines must reduce to the latest note per fire. It also pins what unreadable, invalid and
 * newer-schema lines do. An unreadable line makes every catch-up check answer yes, an invalid line
 * is reported by fire id, and a newer line freezes its fire.
 */
package soltenix.trigger.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FireNoteCodecTest {

    static final Instant T0 = FireTransitionsTest.T0;

    /**
     * Builds a note for fireId that records a catch-up of the fire named by of, so tests can ask
     * which fires have a catch-up.
     */
    static FireNote catchUpNote(String fireId, String of) {
        return FireNote.builder(fireId, "trigger-1", "plan-1", T0)
                .missed(new FireNote.Missed(FireNote.MissedCause.ASLEEP, 3, false, T0.minusSeconds(3600)))
                .waitWindow(new FireNote.Wait(T0, T0.plusSeconds(300)))
                .catchUp(new FireNote.CatchUp(of, T0.minusSeconds(600), null))
                .build();
    }

    @Test
    void writesParsesAndReducesNotes() {
        FireNote note = catchUpNote("fire-2", "fire-1");
        FireNoteCodec.Parsed parsed = FireNoteCodec.parse(FireNoteCodec.toLine(note));
        assertTrue(parsed.isValid(), parsed.errors().toString());
        assertEquals(note, parsed.note());

        FireNote off = FireNote.builder("fire-2", "trigger-1", "plan-1", T0.plusSeconds(1))
                .cause(FireNote.OffCause.PAUSED).build();
        // The blank line is skipped without counting as unreadable, and the later off note for
        // fire-2 replaces that fire's catch-up note.
        FireNoteCodec.Notes notes = FireNoteCodec.reduce(List.of(FireNoteCodec.toLine(note), "",
                FireNoteCodec.toLine(catchUpNote("fire-3", "fire-0")), FireNoteCodec.toLine(off)));
        assertTrue(notes.allReadable());
        assertEquals(off, notes.note("fire-2"));
        assertTrue(notes.hasCatchUpFor("fire-0"));
        // The catch-up of fire-1 was replaced by the later note for fire-2.
        assertFalse(notes.hasCatchUpFor("fire-1"));
    }

    @Test
    void untrustedLinesReportACatchUpEverywhere() {
        String good = FireNoteCodec.toLine(catchUpNote("fire-2", "fire-1"));
        // With any unreadable line the notes cannot rule out a catch-up, so hasCatchUpFor answers
        // true even for a fire that never appeared. Unreadable positions count from 1, so the
        // second entry is reported as 2.
        FireNoteCodec.Notes unreadable = FireNoteCodec.reduce(List.of(good, "{oops"));
        assertEquals(List.of(2), unreadable.unreadableLines());
        assertTrue(unreadable.hasCatchUpFor("fire-9"));
        assertTrue(unreadable.rewritable());

        String invalid = new JSONObject(good).put("missed", "lots").toString();
        assertEquals(ParseStatus.INVALID, FireNoteCodec.parse(invalid).status());
        // A well-formed line whose missed field has the wrong type is invalid, and the reduction
        // lists its fire id.
        assertEquals(Set.of("fire-2"), FireNoteCodec.reduce(List.of(good, invalid)).invalid());

        String newer = new JSONObject(good).put("schemaVersion", 2).toString();
        // The higher schema version freezes fire-2: the later readable line is not used, no notes
        // come out and rewriting is refused.
        FireNoteCodec.Notes frozen = FireNoteCodec.reduce(List.of(newer, good));
        assertEquals(Set.of("fire-2"), frozen.needsUpdate());
        assertFalse(frozen.rewritable());
        assertTrue(frozen.notes().isEmpty());
    }
}
