/*
 * Folds raw fire-log lines, in file order, into one snapshot per fire. reduce parses each
 * non-blank line with FireRecordCodec. It keys each line by the parsed fire id, or by the id hint
 * when the parse failed, and moves that fire between three collections: valid records, frozen
 * fires and invalid fires. Lines that name no fire go to a list of 1-based line numbers instead.
 * State copies the four collections into read-only views. Its rewritable check looks only at the
 * frozen set, so invalid fires and unreadable lines do not block a rewrite.
 */
package soltenix.trigger.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Latest-record-wins reading of the per-fire log. A valid record replaces the
 * fire's previous valid one; a NEEDS_UPDATE record freezes that fire, and every
 * later record for it is ignored. Blank lines name no fire and carry no fact,
 * so they are ignored everywhere.
 */
public final class FireLog {

    private FireLog() {
    }

    /**
     * @param lines raw fire-log lines, in file order, without line endings
     */
    public static State reduce(List<String> lines) {
        // A LinkedHashMap keeps insertion order. A fire removed by an invalid record and later put
        // back moves to the end of the order.
        Map<String, FireAggregate> fires = new LinkedHashMap<>();
        Set<String> needsUpdate = new LinkedHashSet<>();
        Set<String> invalid = new LinkedHashSet<>();
        List<Integer> unreadable = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            if (Strings.isBlank(line)) {
                continue; // no id, no fact
            }
            FireRecordParseResult result = FireRecordCodec.parse(line);
            // A failed parse still names its fire through the hint, so a bad line can replace or
            // freeze the fire it belongs to.
            String fireId = result.isValid()
                    ? result.aggregate().fireId()
                    : result.fireIdHint();
            if (fireId == null) {
                // No fire can be named: keep the line number visible, change nothing.
                unreadable.add(index + 1);
                continue;
            }
            // The frozen check runs before the switch, so nothing after a NEEDS_UPDATE record
            // changes that fire. For example, NEEDS_UPDATE for A followed by VALID for A leaves A
            // only in needsUpdate.
            if (needsUpdate.contains(fireId)) {
                continue;
            }
            // Trace for one fire: VALID v1, then INVALID, then VALID v2 gives fires {A: v2} with
            // invalid empty. Ending on INVALID instead leaves A only in invalid. The default
            // branch covers every status other than VALID and NEEDS_UPDATE.
            switch (result.status()) {
                case VALID:
                    fires.put(fireId, result.aggregate());
                    invalid.remove(fireId);
                    break;
                case NEEDS_UPDATE:
                    needsUpdate.add(fireId);
                    fires.remove(fireId);
                    invalid.remove(fireId);
                    break;
                default:
                    invalid.add(fireId);
                    fires.remove(fireId);
                    break;
            }
        }
        return new State(fires, needsUpdate, invalid, unreadable);
    }

    /** The fire log as found: the trustworthy chains plus what must be frozen. */
    public static final class State {

        private final Map<String, FireAggregate> fires;
        private final Set<String> needsUpdate;
        private final Set<String> invalid;
        private final List<Integer> unreadableLines;

        State(Map<String, FireAggregate> fires, Set<String> needsUpdate,
              Set<String> invalid, List<Integer> unreadableLines) {
            // Copying decouples the snapshot from reduce's working collections and keeps their
            // iteration order.
            this.fires = Collections.unmodifiableMap(new LinkedHashMap<>(fires));
            this.needsUpdate = Collections.unmodifiableSet(new LinkedHashSet<>(needsUpdate));
            this.invalid = Collections.unmodifiableSet(new LinkedHashSet<>(invalid));
            this.unreadableLines = Collections.unmodifiableList(new ArrayList<>(unreadableLines));
        }

        /** The latest trustworthy record per fire, by first appearance. */
        public Map<String, FireAggregate> fires() {
            return fires;
        }

        /** Fires frozen because a NEEDS_UPDATE record was read. */
        public Set<String> needsUpdate() {
            return needsUpdate;
        }

        /** Fires whose last record was invalid. */
        public Set<String> invalid() {
            return invalid;
        }

        /**
         * 1-based numbers of lines with no fire id to recognize.
         */
        public List<Integer> unreadableLines() {
            return unreadableLines;
        }

        /**
         * A lifecycle rewrite must not run while a fire is frozen for needing
         * an update: rewriting would forget that fire's history.
         */
        public boolean rewritable() {
            // Only frozen fires block a rewrite; invalid fires and unreadable lines still allow
            // one.
            return needsUpdate.isEmpty();
        }
    }

}
