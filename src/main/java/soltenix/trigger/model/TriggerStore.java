/*
 * Declares storage operations for trigger files and fire aggregates without implementing any, and
 * every method may throw IOException. Trigger lookups return parse results rather than
 * definitions, so callers check isValid() before using one.
 */
package soltenix.trigger.model;

import java.io.IOException;
import java.util.List;

/**
 * Persistence port for trigger files and fire aggregates.
 */
public interface TriggerStore {

  // ── trigger files ──────────────────────────────────────────────────────────────

  List<TriggerParseResult> listTriggers() throws IOException;

  TriggerParseResult getTrigger(String triggerId) throws IOException;

  void putTrigger(TriggerDefinition definition) throws IOException;

  boolean deleteTrigger(String triggerId) throws IOException;

  // ── fire aggregates ────────────────────────────────────────────────────────────

  FireAggregate getFire(String fireId) throws IOException;

  StoreUpdate createFire(FireAggregate fire, long callerTenure) throws IOException;

  /**
   * Takes the fire revision the caller expects, the caller's tenure and the replacement
   * aggregate; what happens on a revision mismatch is up to the implementation.
   */
  StoreUpdate update(String fireId, long expectedFireRevision, long callerTenure,
      FireAggregate updated) throws IOException;

  List<FireAggregate> listUnresolved(String triggerId) throws IOException;

  // ── history ────────────────────────────────────────────────────────────────────

  List<FireAggregate> listFires(String triggerId, int limit) throws IOException;
}
