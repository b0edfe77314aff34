/*
 * Declares what a run submitter must do: submit a request, gather reconcile facts for a delivery
 * in a phase, read host intent state, and confirm that a delivery was never submitted.
 */
package soltenix.trigger.model;

import java.io.IOException;

public interface RunSubmitter {

    String submit(SubmitRequest request) throws Exception;

    ReconcileFacts facts(FireAggregate aggregate, DeliveryRecord delivery,
                         ReconcileFacts.Phase phase) throws IOException;

    HostIntentState hostIntentState(DeliveryRecord delivery) throws IOException;

    boolean confirmUnsubmitted(DeliveryRecord delivery, ReconcileFacts facts) throws IOException;
}
