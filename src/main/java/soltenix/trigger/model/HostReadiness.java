/*
 * Contract for asking the host whether a fire may go ahead. request returns a Pending handle with
 * a deadline, an asynchronous outcome and a cancel operation. The outcome is a Readiness that
 * holds either the host's confirm or a skip reason with an optional code. Because the constructor
 * is private, the two factories are the only way to build one, so exactly one of confirm and
 * skipReason is set.
 */
package soltenix.trigger.model;

import java.time.Instant;
import java.util.concurrent.CompletionStage;

/** Asks the host whether it is ready for a fire. */
public interface HostReadiness {
    /** Requests readiness for one fire/delivery pair. */
    Pending request(FireAggregate fire, DeliveryRecord delivery);

    interface Pending {
        /** Deadline of this readiness request. */
        Instant deadline();

        /** Completes with the host's readiness answer. */
        CompletionStage<Readiness> outcome();

        /** Cancels the pending request with the given reason. */
        void cancel(String reason);
    }

    /** Host answer: a confirm when ready, otherwise a skip reason and optional code. */
    final class Readiness {
        private final TriggerEvent.HostConfirm confirm;
        private final SkipReason skipReason;
        private final String reasonCode;

        private Readiness(TriggerEvent.HostConfirm confirm, SkipReason skipReason, String reasonCode) {
            this.confirm = confirm;
            this.skipReason = skipReason;
            this.reasonCode = reasonCode;
        }

        public static Readiness ready(TriggerEvent.HostConfirm confirm) {
            if (confirm == null) throw new IllegalArgumentException("confirm is required");
            return new Readiness(confirm, null, null);
        }

        public static Readiness notReady(SkipReason skipReason, String reasonCode) {
            if (skipReason == null) throw new IllegalArgumentException("skipReason is required");
            // reasonCode may be null; only the skip reason is required.
            return new Readiness(null, skipReason, reasonCode);
        }

        /**
         * Readiness depends on the confirm alone; a not-ready answer always has a null confirm.
         */
        public boolean isReady() {
            return confirm != null;
        }

        public TriggerEvent.HostConfirm confirm() {
            return confirm;
        }

        public SkipReason skipReason() {
            return skipReason;
        }

        public String reasonCode() {
            return reasonCode;
        }
    }
}
