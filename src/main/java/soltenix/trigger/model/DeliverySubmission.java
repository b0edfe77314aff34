/*
 * Records what one delivery handed to the runner: the revision and the inputs and options of the
 * run. Inputs and options are kept as JSON text and parsed again on each read, as EventSource does,
 * so later changes to the caller's objects cannot alter a submission.
 */
package soltenix.trigger.model;

import org.json.JSONObject;

/** The revision, inputs and options submitted for one delivery. */
public final class DeliverySubmission {

    private final String revisionId;
    private final String inputsJson;
    private final String optionsJson;

    /** Null inputs or options count as an empty object. */
    public DeliverySubmission(String revisionId, JSONObject inputs, JSONObject options) {
        this.revisionId = Strings.requireText(revisionId, "revisionId");
        this.inputsJson = (inputs == null ? new JSONObject() : inputs).toString();
        this.optionsJson = (options == null ? new JSONObject() : options).toString();
    }

    public String revisionId() {
        return revisionId;
    }

    public JSONObject inputs() {
        return new JSONObject(inputsJson);
    }

    public JSONObject options() {
        return new JSONObject(optionsJson);
    }
}
