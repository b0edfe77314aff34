/*
 * Bundles a foreground submission attempt: its initiator, trigger intent id, automation id, the
 * delivery submission and a condition to check before submitting. The constructor validates every
 * part, and the revision, inputs and options accessors read straight through to the submission.
 */
package soltenix.trigger.model;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** A foreground submission attempt. */
public final class SubmitRequest {

    private final Initiator initiator;
    private final String intentId;
    private final String automationId;
    private final DeliverySubmission submission;
    private final BooleanSupplier preSubmitCondition;

    public SubmitRequest(Initiator initiator, String intentId, String automationId, DeliverySubmission submission,
            BooleanSupplier preSubmitCondition) {
        // All checks run before any field is set, so a built request always has a non-null
        // initiator, submission and condition, an intent id that passes isTriggerIntentId and an
        // automation id that passes isValidId.
        if (initiator == null) {
            throw new IllegalArgumentException("initiator is required");
        }
        if (!TriggerConstants.isTriggerIntentId(intentId)) {
            throw new IllegalArgumentException("intentId must use the trigger prefix");
        }
        if (!TriggerConstants.isValidId(automationId)) {
            throw new IllegalArgumentException("Invalid automationId");
        }
        if (submission == null || preSubmitCondition == null) {
            throw new IllegalArgumentException("submission and preSubmitCondition are required");
        }
        this.initiator = initiator;
        this.intentId = intentId;
        this.automationId = automationId;
        this.submission = submission;
        this.preSubmitCondition = preSubmitCondition;
    }

    public Initiator initiator() {
        return initiator;
    }

    public String intentId() {
        return intentId;
    }

    public String automationId() {
        return automationId;
    }

    /**
     * Reads through to the submission on each call, so the result is whatever the submission
     * returns at that moment.
     */
    public String revisionId() {
        return submission.revisionId();
    }

    public JSONObject inputs() {
        return submission.inputs();
    }

    public JSONObject options() {
        return submission.options();
    }

    public DeliverySubmission submission() {
        return submission;
    }

    /**
     * The supplier is stored unevaluated; nothing in this class calls it.
     */
    public BooleanSupplier preSubmitCondition() {
        return preSubmitCondition;
    }
}
