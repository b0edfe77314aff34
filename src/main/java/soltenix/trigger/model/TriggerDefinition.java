/*
 * Models one trigger as an immutable value assembled by its nested builder and checked by
 * TriggerSchema. The builder starts from defaults for a local, this-device schedule trigger. build
 * renders the fields as draft JSON, parses that under a set of zone rules, and returns the
 * definition the parse produces or throws with its errors. Presets such as connectorEvent and
 * hostedTenant overwrite several fields at once, so later single-field setters can undo them.
 * Inputs are held as JSON text and re-parsed on each read; equality, hashing and the JSON form are
 * all delegated to TriggerSchema.
 */
package soltenix.trigger.model;

import java.time.Instant;

import org.json.JSONObject;

/**
 * An immutable, validated trigger definition. Equality and hashing use the
 * canonical form produced by {@link TriggerSchema}.
 */
public final class TriggerDefinition {

    /** The schedule type: an interval trigger. */
    public static final String TYPE_SCHEDULE = "schedule";

    /** The event type: a connector event trigger. */
    public static final String TYPE_CONNECTOR_EVENT = "connector_event";

    /** Busy policy of event triggers: queue pending events. */
    public static final String POLICY_QUEUE = "queue";

    /** Upper bound of queued pending events. */
    public static final int MAX_QUEUED_EVENTS = 100;

    /** Default revision policy. */
    public static final String REVISION_HEAD = "head";

    /** Missed-fire and busy policy: skip. */
    public static final String POLICY_SKIP = "skip";

    /** Missed-fire policy: catch up once. */
    public static final String POLICY_CATCH_UP_ONCE = "catch_up_once";

    /** Busy policy: wait. */
    public static final String POLICY_WAIT = "wait";

    /** The approval-subject kind of a trigger owned by the local app user. */
    public static final String SUBJECT_LOCAL_USER = "local-user";

    /** Approval roles. */
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_EDITOR = "editor";
    public static final String ROLE_RUNNER = "runner";
    public static final String ROLE_PERSONAL = "personal";

    private final String triggerId;
    private final String triggerName;
    private final boolean enabled;
    private final String type;
    private final String ownerDomain;
    /** Workspace id; null for tenant hosted triggers. */
    private final String workspaceId;
    private final String automationId;
    private final String revisionPolicy;
    /** JSON text of the inputs object. */
    private final String inputsJson;
    private final String executionTargetKind;
    private final Schedule schedule;
    private final EventSource eventSource;
    private final String missedPolicy;
    private final String busyPolicy;
    /** Approval: acceptance time plus the automation captured at acceptance. */
    private final Instant approvalAcceptedAt;
    private final String approvalAutomationId;
    /** Approval subject: "local-user", or "member" for tenant-domain triggers. */
    private final String approvalSubjectKind;
    /** The member user id and granted approval role of a "member" subject. */
    private final String approvalSubjectBy;
    private final String approvalSubjectRole;
    /**
     * Release approval: the approved release id, the inputs digest and the
     * verified run id recorded at acceptance.
     */
    private final String approvalReleaseId;
    private final String approvalInputsSha256;
    private final String approvalVerifiedRunId;
    private final Instant createdAt;
    private final Instant updatedAt;

    /**
     * Package-private; it performs no checks of its own and copies each builder field as is.
     * Builder.build returns a definition only after TriggerSchema.parse reports the draft valid.
     */
    TriggerDefinition(Builder builder) {
        this.triggerId = builder.triggerId;
        this.triggerName = builder.triggerName;
        this.enabled = builder.enabled;
        this.type = builder.type;
        this.ownerDomain = builder.ownerDomain;
        this.workspaceId = builder.workspaceId;
        this.automationId = builder.automationId;
        this.revisionPolicy = builder.revisionPolicy;
        // Serializing here detaches the value from the builder's JSONObject, so later edits to the
        // builder cannot reach this instance. Null inputs become the empty object "{}".
        this.inputsJson = builder.inputs == null ? "{}" : builder.inputs.toString();
        this.executionTargetKind = builder.executionTargetKind;
        this.schedule = builder.schedule;
        this.eventSource = builder.eventSource;
        this.missedPolicy = builder.missedPolicy;
        this.busyPolicy = builder.busyPolicy;
        this.approvalAcceptedAt = builder.approvalAcceptedAt;
        this.approvalAutomationId = builder.approvalAutomationId;
        this.approvalSubjectKind = builder.approvalSubjectKind;
        this.approvalSubjectBy = builder.approvalSubjectBy;
        this.approvalSubjectRole = builder.approvalSubjectRole;
        this.approvalReleaseId = builder.approvalReleaseId;
        this.approvalInputsSha256 = builder.approvalInputsSha256;
        this.approvalVerifiedRunId = builder.approvalVerifiedRunId;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
    }

    public String triggerId() {
        return triggerId;
    }

    public String triggerName() {
        return triggerName;
    }

    public boolean enabled() {
        return enabled;
    }

    public String type() {
        return type;
    }

    public String ownerDomain() {
        return ownerDomain;
    }

    /** The workspace tenant of a per-tenant owner domain, else null (local). */
    public String tenantId() {
        // Delegates to TriggerConstants.tenantIdOf, so a local domain and a tenant domain whose
        // suffix is not a lowercase canonical UUID both give null.
        return TriggerConstants.tenantIdOf(ownerDomain);
    }

    /** True when the execution target is hosted. */
    public boolean isHosted() {
        // Looks only at the target kind; owner domain and revision policy are not consulted, so a
        // local-domain trigger with target hosted still counts.
        return TriggerConstants.TARGET_HOSTED.equals(executionTargetKind);
    }

    /** Null for tenant hosted triggers. */
    public String workspaceId() {
        return workspaceId;
    }

    public String automationId() {
        return automationId;
    }

    public String revisionPolicy() {
        return revisionPolicy;
    }

    /** A fresh mutable copy of the inputs JSON object. */
    public JSONObject inputs() {
        // Each call parses inputsJson anew, so edits to the returned object never change this
        // definition, and two calls return distinct objects.
        return new JSONObject(inputsJson);
    }

    public String executionTargetKind() {
        return executionTargetKind;
    }

    /** The interval schedule, or null when this is an event trigger. */
    public Schedule schedule() {
        return schedule;
    }

    /** The connector-event source, or null when this is an interval trigger. */
    public EventSource eventSource() {
        return eventSource;
    }

    /**
     * Decided by the event source alone, not by type. isEvent and isInterval are both false when
     * neither schedule nor event source is set.
     */
    public boolean isEvent() {
        return eventSource != null;
    }

    /** True when this is an interval trigger. */
    public boolean isInterval() {
        // True only for an IntervalSchedule instance, so a null schedule gives false.
        return schedule instanceof IntervalSchedule;
    }

    /** Null for event triggers. */
    public String missedPolicy() {
        return missedPolicy;
    }

    public String busyPolicy() {
        return busyPolicy;
    }

    public Instant approvalAcceptedAt() {
        return approvalAcceptedAt;
    }

    /** The automation captured at acceptance. */
    public String approvalAutomationId() {
        return approvalAutomationId;
    }

    public String approvalSubjectKind() {
        return approvalSubjectKind;
    }

    /** The member user id of a "member" subject, else null. */
    public String approvalSubjectBy() {
        return approvalSubjectBy;
    }

    /** The granted member approval role of a "member" subject, else null. */
    public String approvalSubjectRole() {
        return approvalSubjectRole;
    }

    public String approvalReleaseId() {
        return approvalReleaseId;
    }

    public String approvalInputsSha256() {
        return approvalInputsSha256;
    }

    public String approvalVerifiedRunId() {
        return approvalVerifiedRunId;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public Instant updatedAt() {
        return updatedAt;
    }

    /** The JSON form, including triggerId. */
    public JSONObject toJson() {
        return TriggerSchema.toJson(this);
    }

    /** A new builder seeded from this value. */
    public Builder toBuilder() {
        // Copies every field, id and timestamps included, so the builder keeps this triggerId
        // unless the caller resets it.
        Builder builder = new Builder();
        builder.triggerId = triggerId;
        builder.triggerName = triggerName;
        builder.enabled = enabled;
        builder.type = type;
        builder.ownerDomain = ownerDomain;
        builder.workspaceId = workspaceId;
        builder.automationId = automationId;
        builder.revisionPolicy = revisionPolicy;
        // inputs() returns a fresh parse, so the builder gets its own copy. Schedule and event
        // source, by contrast, are assigned by reference.
        builder.inputs = inputs();
        builder.executionTargetKind = executionTargetKind;
        builder.schedule = schedule;
        builder.eventSource = eventSource;
        builder.missedPolicy = missedPolicy;
        builder.busyPolicy = busyPolicy;
        builder.approvalAcceptedAt = approvalAcceptedAt;
        builder.approvalAutomationId = approvalAutomationId;
        builder.approvalSubjectKind = approvalSubjectKind;
        builder.approvalSubjectBy = approvalSubjectBy;
        builder.approvalSubjectRole = approvalSubjectRole;
        builder.approvalReleaseId = approvalReleaseId;
        builder.approvalInputsSha256 = approvalInputsSha256;
        builder.approvalVerifiedRunId = approvalVerifiedRunId;
        builder.createdAt = createdAt;
        builder.updatedAt = updatedAt;
        return builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Structural equality over the canonical form, which contains the id. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TriggerDefinition)) {
            return false;
        }
        // Both sides are converted to their canonical form on every call, so the comparison is
        // structural and costs one canonicalization per side. hashCode uses the same form, which
        // keeps the two consistent.
        return TriggerSchema.canonical(this).equals(TriggerSchema.canonical((TriggerDefinition) o));
    }

    @Override
    public int hashCode() {
        return TriggerSchema.canonical(this).hashCode();
    }

    @Override
    public String toString() {
        // Prints the event source when one is set, otherwise the schedule, which shows as null for
        // a trigger with neither.
        return "TriggerDefinition{" + triggerId + ", " + triggerName + ", "
                + (eventSource != null ? eventSource : schedule) + "}";
    }

    /**
     * Assembles values and validates them through {@link TriggerSchema#parse},
     * so built and parsed values match structurally.
     */
    public static final class Builder {
        String triggerId;
        String triggerName;
        /**
         * These defaults describe an enabled local schedule trigger that runs on this device, with
         * head revisions, empty inputs, skip for both missed and busy handling, and a local-user
         * approval subject. The schedule itself starts null.
         */
        boolean enabled = true;
        String type = TriggerDefinition.TYPE_SCHEDULE;
        String ownerDomain = TriggerConstants.OWNER_DOMAIN_LOCAL;
        String workspaceId;
        String automationId;
        String revisionPolicy = TriggerDefinition.REVISION_HEAD;
        JSONObject inputs = new JSONObject();
        String executionTargetKind = TriggerConstants.TARGET_THIS_DEVICE;
        Schedule schedule;
        EventSource eventSource;
        String missedPolicy = TriggerDefinition.POLICY_SKIP;
        String busyPolicy = TriggerDefinition.POLICY_SKIP;
        Instant approvalAcceptedAt;
        String approvalAutomationId;
        String approvalSubjectKind = SUBJECT_LOCAL_USER;
        String approvalSubjectBy;
        String approvalSubjectRole;
        String approvalReleaseId;
        String approvalInputsSha256;
        String approvalVerifiedRunId;
        Instant createdAt;
        Instant updatedAt;

        private Builder() {}

        public Builder triggerId(String value) {
            this.triggerId = value;
            return this;
        }

        public Builder triggerName(String value) {
            this.triggerName = value;
            return this;
        }

        public Builder enabled(boolean value) {
            this.enabled = value;
            return this;
        }

        public Builder type(String value) {
            this.type = value;
            return this;
        }

        public Builder ownerDomain(String value) {
            this.ownerDomain = value;
            return this;
        }

        public Builder workspaceId(String value) {
            this.workspaceId = value;
            return this;
        }

        public Builder automationId(String value) {
            this.automationId = value;
            return this;
        }

        public Builder revisionPolicy(String value) {
            this.revisionPolicy = value;
            return this;
        }

        public Builder inputs(JSONObject value) {
            // Copies through a text round trip, so later changes to the caller's object are not
            // seen; a null is kept as null here.
            this.inputs = value == null ? null : new JSONObject(value.toString());
            return this;
        }

        public Builder executionTargetKind(String value) {
            this.executionTargetKind = value;
            return this;
        }

        public Builder schedule(Schedule value) {
            this.schedule = value;
            return this;
        }

        /** Makes this an event trigger: no schedule, no missed policy, and the
         *  queue busy policy. */
        public Builder connectorEvent(EventSource value) {
            // Sets five fields together. Later calls to schedule, missedPolicy or busyPolicy
            // override them: connectorEvent(src).busyPolicy(POLICY_SKIP) leaves busy policy skip
            // while type stays connector_event. A later schedule call sets a schedule while the
            // event source stays set.
            this.type = TriggerDefinition.TYPE_CONNECTOR_EVENT;
            this.eventSource = value;
            this.schedule = null;
            this.missedPolicy = null;
            this.busyPolicy = TriggerDefinition.POLICY_QUEUE;
            return this;
        }

        public Builder missedPolicy(String value) {
            this.missedPolicy = value;
            return this;
        }

        public Builder busyPolicy(String value) {
            this.busyPolicy = value;
            return this;
        }

        /** Records the accepted approval and the automation captured at acceptance. */
        public Builder approval(Instant acceptedAt, String approvedAutomationId) {
            // Both values are set together, so one call replaces any earlier acceptance time and
            // captured automation, null included.
            this.approvalAcceptedAt = acceptedAt;
            this.approvalAutomationId = approvedAutomationId;
            return this;
        }

        public Builder approvalSubjectKind(String value) {
            this.approvalSubjectKind = value;
            return this;
        }

        /** Makes this a tenant-owned hosted trigger: the workspace id is
         *  cleared and the revision policy is the approved hosted release. */
        public Builder hostedTenant(String tenantId) {
            // The id is not put through the UUID check of TriggerConstants.tenantDomain, and
            // tenantId() of the result is null unless the id is a lowercase canonical UUID. These
            // four fields overwrite earlier setter calls, and later calls to those setters
            // override them in turn.
            this.ownerDomain = TriggerConstants.OWNER_DOMAIN_TENANT_PREFIX + tenantId;
            this.workspaceId = null;
            this.executionTargetKind = TriggerConstants.TARGET_HOSTED;
            this.revisionPolicy = TriggerConstants.REVISION_APPROVED_HOSTED_RELEASE;
            return this;
        }

        /** Binds the approving member subject and its granted approval role. */
        public Builder approvalMember(String userId, String role) {
            // Uses TriggerConstants.SUBJECT_MEMBER, not a constant of this class. A later
            // approvalSubjectKind call replaces the kind but leaves the user id and role in place.
            this.approvalSubjectKind = TriggerConstants.SUBJECT_MEMBER;
            this.approvalSubjectBy = userId;
            this.approvalSubjectRole = role;
            return this;
        }

        /** Records the release approval evidence fixed at acceptance. */
        public Builder approvedRelease(String releaseId, String inputsSha256,
                                       String verifiedRunId) {
            // All three are overwritten on each call, so passing null clears any earlier value.
            this.approvalReleaseId = releaseId;
            this.approvalInputsSha256 = inputsSha256;
            this.approvalVerifiedRunId = verifiedRunId;
            return this;
        }

        public Builder createdAt(Instant value) {
            this.createdAt = value;
            return this;
        }

        public Builder updatedAt(Instant value) {
            this.updatedAt = value;
            return this;
        }

        /** Validates under the system time zone's rules. */
        public TriggerDefinition build() {
            // Same as build(ZoneRulesSource.system()); the other overload lets a caller supply the
            // rules instead.
            return build(ZoneRulesSource.system());
        }

        /** Validates under the given zone rules. */
        public TriggerDefinition build(ZoneRulesSource zones) {
            // The builder is rendered as draft JSON and then parsed, so a built definition passes
            // the same checks as one parsed from JSON. Any status other than VALID throws with the
            // errors joined by "; ": errors "a" and "b" give "Invalid trigger: a; b".
            TriggerParseResult result = TriggerSchema.parse(TriggerSchema.draftJson(this), zones);
            if (result.status() != ParseStatus.VALID) {
                throw new IllegalArgumentException("Invalid trigger: " + String.join("; ", result.errors()));
            }
            return result.definition();
        }
    }
}
