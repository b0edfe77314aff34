/*
 * Defines a closed family of event values whose fields are all final and whose constructors throw
 * IllegalArgumentException when an argument breaks a rule. Callers get events only through the
 * static factories, which pass their arguments to the nested constructors unchanged or, for
 * expandThisDevice, expandHosted, awaitHosted and the shorter markDone and markNeedsReview forms,
 * after building a list, a deadline or a null errorCode. Four kinds target no relation (Expand,
 * SkipFire, WriteOff, HostInstanceChanged), and deliveryId() returns null for them. The
 * DeliveryEvent subclasses validate a deliveryId first and report it. toString renders any event
 * as a small JSON object naming its class and, when present, its deliveryId.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Trigger events. A fire takes one of three shapes:
 *
 * <ul>
 * <li>a <b>pre-check</b> — {@link Expand} / {@link SkipFire} / {@link WriteOff};</li>
 * <li>the <b>host contract</b> — {@link AwaitHost} / {@link HostedReady} /
 *     {@link HostConfirm} / {@link HostRelease};</li>
 * <li>the <b>delivery record</b> — {@link BeginSubmit} … {@link ExpireIfPastDeadline},
 *     which target one relation and carry its {@code deliveryId}.</li>
 * </ul>
 *
 * <p>The constructors are package-private; events are created through the static
 * factories.
 */
public abstract class TriggerEvent {

  /**
   * Private, so only the classes nested in this file can extend TriggerEvent and no outside code
   * can add an event kind.
   */
  private TriggerEvent() {
  }

  /**
   * The relation this event acts on, or {@code null} for an event that targets no
   * single relation. Delivery-targeted events return their own {@code deliveryId}.
   */
  public String deliveryId() {
    // This null is the default for the four events with no target relation; DeliveryEvent
    // overrides it, and toString relies on the null to leave out the deliveryId key.
    return null;
  }

  /**
   * Fan the fire out to the given target kinds, in the supplied order. The list is
   * copied; an empty list is accepted.
   */
  public static Expand expand(List<String> targetKinds) {
    // The Expand constructor does both the null check and the copy, so a null list throws
    // IllegalArgumentException and later changes to the caller's list do not reach the event.
    return new Expand(targetKinds);
  }

  /** Fan out to this device only. */
  public static Expand expandThisDevice() {
    // The constructor copies this one-element list, so targetKinds() on the result is an
    // unmodifiable list holding just "this-device".
    final List<String> kinds = new ArrayList<>();
    kinds.add("this-device");
    return new Expand(kinds);
  }

  /** Fan out to the hosted target only. */
  public static Expand expandHosted() {
    // Same shape as expandThisDevice, giving an unmodifiable list holding just "hosted".
    final List<String> kinds = new ArrayList<>();
    kinds.add("hosted");
    return new Expand(kinds);
  }

  /** The pre-check said no — the whole fire is skipped. */
  public static SkipFire skipFire(SkipReason reason) {
    // The SkipFire constructor refuses null, any reason that is not fire-level, and NO_TARGET,
    // each with IllegalArgumentException.
    return new SkipFire(reason);
  }

  /** Write the whole fire off as draining or missed. */
  public static WriteOff writeOff(SkipReason reason) {
    // Only DRAINING and MISSED pass the WriteOff constructor; any other reason, null included,
    // throws.
    return new WriteOff(reason);
  }

  /** The host advertised a different shell identity. */
  public static HostInstanceChanged hostInstanceChanged(String newShellInstanceId) {
    // The id must have text; it is the only field this event carries, and the event targets no
    // relation.
    return new HostInstanceChanged(newShellInstanceId);
  }

  /**
   * A relation hands its lease to the host until {@code deadline}. The intent id must
   * be a trigger intent id.
   */
  public static AwaitHost awaitHost(String deliveryId, String intentId, Instant deadline) {
    // Checks run in the order deliveryId, intentId, deadline, so when several arguments are bad
    // the deliveryId error is the one thrown.
    return new AwaitHost(deliveryId, intentId, deadline);
  }

  /**
   * The hosted peer of {@link #awaitHost}: same {@link AwaitHost} carrier, but the
   * deadline is derived from {@code admittedAt} plus
   * {@link TriggerConstants#HOSTED_READY_WINDOW} instead of being supplied.
   */
  public static AwaitHost awaitHosted(String deliveryId, String intentId, Instant admittedAt) {
    // Checked here because the plus call below would otherwise fail with NullPointerException
    // rather than IllegalArgumentException.
    if (admittedAt == null) {
      throw new IllegalArgumentException("admittedAt is required");
    }
    // If the window were five minutes, an admittedAt of 12:00:00 would give a deadline of
    // 12:05:00; the constructor still validates deliveryId and intentId.
    return new AwaitHost(
        deliveryId, intentId, admittedAt.plus(TriggerConstants.HOSTED_READY_WINDOW));
  }

  /** The hosted target reported ready at {@code checkedAt}. */
  public static HostedReady hostedReady(String deliveryId, long tenure, Instant checkedAt) {
    // tenure has no range check, so any long, negative ones included, is accepted; only checkedAt
    // must be present.
    return new HostedReady(deliveryId, tenure, checkedAt);
  }

  /**
   * The host's self-report: its protection, session state, shell instance and session
   * sequence. The session state must be unlocked, locked or unknown.
   */
  public static HostConfirm hostConfirm(String deliveryId, long tenure, String bindingId,
      HostProtection protection, SessionState sessionState, String shellInstanceId,
      long sessionSeq) {
    // Besides null, the constructor rejects UNREPORTED for sessionState; it requires
    // shellInstanceId text and a sessionSeq of zero or more, and lets bindingId be null.
    return new HostConfirm(deliveryId, tenure, bindingId, protection, sessionState,
        shellInstanceId, sessionSeq);
  }

  /** The host gives the relation back. */
  public static HostRelease hostRelease(String deliveryId, HostReleaseReason reason) {
    return new HostRelease(deliveryId, reason);
  }

  // ── the delivery record ──────────────────────────────────────────────────────

  public static BeginSubmit beginSubmit(String deliveryId, DeliverySubmission submission) {
    // Only non-null is checked for submission; its contents are not examined here.
    return new BeginSubmit(deliveryId, submission);
  }

  /** The relation is running; {@code runId} may be {@code null}. */
  public static MarkRunning markRunning(String deliveryId, String runId) {
    // runId is stored as given, with no check of any kind.
    return new MarkRunning(deliveryId, runId);
  }

  /** The submission's outcome is unknown; {@code runId} may be {@code null}. */
  public static MarkUnknown markUnknown(String deliveryId, String runId) {
    return new MarkUnknown(deliveryId, runId);
  }

  /** A terminal outcome; {@code result} must have text. */
  public static MarkDone markDone(String deliveryId, String runId, String result) {
    // Passes a null errorCode to the four-argument constructor; result must still have text.
    return new MarkDone(deliveryId, runId, result, null);
  }

  public static MarkDone markDone(String deliveryId, String runId, String result,
      String errorCode) {
    // A blank errorCode is turned into null by the constructor, so readers of errorCode() need
    // test only for null.
    return new MarkDone(deliveryId, runId, result, errorCode);
  }

  public static MarkNeedsReview markNeedsReview(String deliveryId, ReviewReason reason) {
    // Passes a null errorCode; the constructor still requires a non-null reason.
    return new MarkNeedsReview(deliveryId, reason, null);
  }

  public static MarkNeedsReview markNeedsReview(String deliveryId, ReviewReason reason,
      String errorCode) {
    return new MarkNeedsReview(deliveryId, reason, errorCode);
  }

  /**
   * The reason must pass isDeliveryLevel(); errorCode is optional and a blank one is stored as
   * null.
   */
  public static Skip skip(String deliveryId, SkipReason reason, String errorCode) {
    return new Skip(deliveryId, reason, errorCode);
  }

  public static ExpireIfPastDeadline expireIfPastDeadline(String deliveryId) {
    // The event carries only the deliveryId and records no time of its own.
    return new ExpireIfPastDeadline(deliveryId);
  }

  // ── subtypes ─────────────────────────────────────────────────────────────────

  abstract static class DeliveryEvent extends TriggerEvent {
    /**
     * Set once from the value Strings.requireText returns, never reassigned.
     */
    private final String deliveryId;

    /**
     * Each subclass reaches this through super before checking its own arguments, so the
     * deliveryId check always runs first.
     */
    DeliveryEvent(String deliveryId) {
      this.deliveryId = Strings.requireText(deliveryId, "deliveryId");
    }

    @Override
    public String deliveryId() {
      return deliveryId;
    }
  }

  /** Fan out — see {@link #expand}. */
  public static final class Expand extends TriggerEvent {
    /**
     * Unmodifiable copy made in the constructor; the caller's order is kept and duplicates are not
     * removed.
     */
    private final List<String> targetKinds;

    Expand(List<String> targetKinds) {
      if (targetKinds == null) {
        throw new IllegalArgumentException("targetKinds is required");
      }
      // The copy detaches the event from the caller's list and the wrapper makes targetKinds()
      // read-only; an empty list passes.
      this.targetKinds = Collections.unmodifiableList(new ArrayList<>(targetKinds));
    }

    public List<String> targetKinds() {
      return targetKinds;
    }
  }

  /** A fire-level pre-check skip — see {@link #skipFire}. */
  public static final class SkipFire extends TriggerEvent {
    /** A fire-level reason other than {@link SkipReason#NO_TARGET}. */
    private final SkipReason reason;

    SkipFire(SkipReason reason) {
      // Null is tested first so isFireLevel() is never called on null; NO_TARGET is refused
      // whatever isFireLevel() says about it.
      if (reason == null || !reason.isFireLevel() || reason == SkipReason.NO_TARGET) {
        throw new IllegalArgumentException(
            "A fire is skipped with a fire-level pre-check reason");
      }
      this.reason = reason;
    }

    public SkipReason reason() {
      return reason;
    }
  }

  /** See {@link #writeOff}. */
  public static final class WriteOff extends TriggerEvent {
    private final SkipReason reason;

    WriteOff(SkipReason reason) {
      // A null reason fails both comparisons, so it is refused without a separate null test.
      if (reason != SkipReason.DRAINING && reason != SkipReason.MISSED) {
        throw new IllegalArgumentException("A fire is written off as draining or missed");
      }
      this.reason = reason;
    }

    public SkipReason reason() {
      return reason;
    }
  }

  /** See {@link #hostInstanceChanged}. */
  public static final class HostInstanceChanged extends TriggerEvent {
    private final String shellInstanceId;

    HostInstanceChanged(String shellInstanceId) {
      this.shellInstanceId = Strings.requireText(shellInstanceId, "shellInstanceId");
    }

    public String shellInstanceId() {
      return shellInstanceId;
    }
  }

  /** See {@link #awaitHost} and {@link #awaitHosted}. */
  public static final class AwaitHost extends DeliveryEvent {
    private final String intentId;
    private final Instant deadline;

    AwaitHost(String deliveryId, String intentId, Instant deadline) {
      super(deliveryId);
      // Runs after super(deliveryId); the rule for a valid intent id is decided by
      // TriggerConstants.isTriggerIntentId, not here.
      if (!TriggerConstants.isTriggerIntentId(intentId)) {
        throw new IllegalArgumentException("intentId must start with trigger-");
      }
      if (deadline == null) {
        throw new IllegalArgumentException("deadline is required");
      }
      this.intentId = intentId;
      this.deadline = deadline;
    }

    public String intentId() {
      return intentId;
    }

    public Instant deadline() {
      return deadline;
    }
  }

  /** See {@link #hostedReady}. */
  public static final class HostedReady extends DeliveryEvent {
    private final long tenure;
    private final Instant checkedAt;

    HostedReady(String deliveryId, long tenure, Instant checkedAt) {
      super(deliveryId);
      if (checkedAt == null) {
        throw new IllegalArgumentException("checkedAt is required");
      }
      this.tenure = tenure;
      this.checkedAt = checkedAt;
    }

    public long tenure() {
      return tenure;
    }

    public Instant checkedAt() {
      return checkedAt;
    }
  }

  /** The host's self-report — see {@link #hostConfirm}. */
  public static final class HostConfirm extends DeliveryEvent {
    /**
     * Stored without a range check, as in HostedReady.
     */
    private final long tenure;
    private final String bindingId;
    private final HostProtection protection;
    private final SessionState sessionState;
    private final String shellInstanceId;
    private final long sessionSeq;

    HostConfirm(String deliveryId, long tenure, String bindingId,
        HostProtection protection, SessionState sessionState,
        String shellInstanceId, long sessionSeq) {
      super(deliveryId);
      // A null bindingId is allowed; a present one must have text.
      if (bindingId != null) {
        // Called only as a check: the return value is discarded and the parameter itself is stored
        // below.
        Strings.requireText(bindingId, "bindingId");
      }
      if (protection == null) {
        throw new IllegalArgumentException("protection is required");
      }
      // Null and UNREPORTED are refused; the remaining states are the three named in the message.
      if (sessionState == null || sessionState == SessionState.UNREPORTED) {
        throw new IllegalArgumentException(
            "sessionState must be unlocked, locked or unknown");
      }
      Strings.requireText(shellInstanceId, "shellInstanceId");
      // Zero is accepted; only a negative sequence number is refused.
      if (sessionSeq < 0) {
        throw new IllegalArgumentException("sessionSeq must not be negative");
      }
      // Assignment waits until every check above has passed.
      this.tenure = tenure;
      this.bindingId = bindingId;
      this.protection = protection;
      this.sessionState = sessionState;
      this.shellInstanceId = shellInstanceId;
      this.sessionSeq = sessionSeq;
    }

    public long tenure() {
      return tenure;
    }

    /** Nullable. */
    public String bindingId() {
      return bindingId;
    }

    public HostProtection protection() {
      return protection;
    }

    public SessionState sessionState() {
      return sessionState;
    }

    public String shellInstanceId() {
      return shellInstanceId;
    }

    public long sessionSeq() {
      return sessionSeq;
    }

    /** This report as a session snapshot. */
    public SessionSnapshot asReport() {
      // Only shellInstanceId, sessionSeq and sessionState go into the snapshot; tenure, bindingId
      // and protection are left out.
      return SessionSnapshot.of(shellInstanceId, sessionSeq, sessionState);
    }
  }

  /** See {@link #hostRelease}. */
  public static final class HostRelease extends DeliveryEvent {
    private final HostReleaseReason reason;

    HostRelease(String deliveryId, HostReleaseReason reason) {
      super(deliveryId);
      if (reason == null) {
        throw new IllegalArgumentException("reason is required");
      }
      this.reason = reason;
    }

    public HostReleaseReason reason() {
      return reason;
    }
  }

  /** See {@link #beginSubmit}. */
  public static final class BeginSubmit extends DeliveryEvent {
    private final DeliverySubmission submission;

    BeginSubmit(String deliveryId, DeliverySubmission submission) {
      super(deliveryId);
      if (submission == null) {
        throw new IllegalArgumentException("submission is required");
      }
      this.submission = submission;
    }

    public DeliverySubmission submission() {
      return submission;
    }
  }

  /** See {@link #markRunning}. */
  public static final class MarkRunning extends DeliveryEvent {
    private final String runId;

    MarkRunning(String deliveryId, String runId) {
      super(deliveryId);
      this.runId = runId;
    }

    /** Nullable. */
    public String runId() {
      return runId;
    }
  }

  /** See {@link #markUnknown}. */
  public static final class MarkUnknown extends DeliveryEvent {
    private final String runId;

    MarkUnknown(String deliveryId, String runId) {
      super(deliveryId);
      this.runId = runId;
    }

    /** Nullable. */
    public String runId() {
      return runId;
    }
  }

  /** A terminal outcome — see the overloads. */
  public static final class MarkDone extends DeliveryEvent {
    private final String runId;
    private final String result;
    private final String errorCode;

    /**
     * Checks run deliveryId first through super, then result; runId is never checked.
     */
    MarkDone(String deliveryId, String runId, String result, String errorCode) {
      super(deliveryId);
      this.runId = runId;
      this.result = Strings.requireText(result, "result");
      // Whatever Strings.isBlank treats as blank becomes null; any other code is kept unchanged.
      this.errorCode = Strings.isBlank(errorCode) ? null : errorCode;
    }

    public String runId() {
      return runId;
    }

    public String result() {
      return result;
    }

    public String errorCode() {
      return errorCode;
    }
  }

  /** See {@link #markNeedsReview}. */
  public static final class MarkNeedsReview extends DeliveryEvent {
    private final ReviewReason reason;
    private final String errorCode;

    MarkNeedsReview(String deliveryId, ReviewReason reason, String errorCode) {
      super(deliveryId);
      if (reason == null) {
        throw new IllegalArgumentException("reason is required");
      }
      this.reason = reason;
      // Same errorCode handling as MarkDone, applied after the reason check.
      this.errorCode = Strings.isBlank(errorCode) ? null : errorCode;
    }

    public ReviewReason reason() {
      return reason;
    }

    public String errorCode() {
      return errorCode;
    }
  }

  /** Delivery-level skips — see {@link #skip}. */
  public static final class Skip extends DeliveryEvent {
    private final SkipReason reason;
    private final String errorCode;

    Skip(String deliveryId, SkipReason reason, String errorCode) {
      super(deliveryId);
      // Null is tested before isDeliveryLevel() is called; unlike SkipFire, no single reason is
      // excluded by name.
      if (reason == null || !reason.isDeliveryLevel()) {
        throw new IllegalArgumentException(
            "A delivery is skipped with a delivery-level reason");
      }
      this.reason = reason;
      this.errorCode = Strings.isBlank(errorCode) ? null : errorCode;
    }

    public SkipReason reason() {
      return reason;
    }

    public String errorCode() {
      return errorCode;
    }
  }

  /** Deadline expiry — see {@link #expireIfPastDeadline}. */
  public static final class ExpireIfPastDeadline extends DeliveryEvent {
    /**
     * No fields beyond the inherited deliveryId; the event's class alone says what is asked.
     */
    ExpireIfPastDeadline(String deliveryId) {
      super(deliveryId);
    }
  }

  @Override
  public String toString() {
    // getSimpleName gives the nested class name, such as MarkDone, so the text names the kind but
    // none of its other fields.
    final JSONObject json = new JSONObject().put("event", getClass().getSimpleName());
    // Events without a relation produce only the event key, as in {"event":"Expand"}; a MarkDone
    // for delivery d1 also gets "deliveryId":"d1".
    if (deliveryId() != null) {
      json.put("deliveryId", deliveryId());
    }
    return json.toString();
  }
}
