package com.bradato.app.config.global;

/**
 * The node set a workflow runs on and the distribution scheme (a Spring bean name) used to send
 * messages to it.
 */
public class WorkflowLocation extends AbstractLocation {
    private String schemeName;

    public WorkflowLocation() {
    }

    public WorkflowLocation(String workflowName, String schemeName, NodeSet nodeSet) {
        super(workflowName, nodeSet);
        this.schemeName = schemeName;
    }

    public String getWorkflowName() {
        return getName();
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    @Override
    public WorkflowLocation clone() {
        return (WorkflowLocation) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        // Locations that differ only in scheme name are unequal.
        return super.equals(obj) && Node.eq(schemeName, ((WorkflowLocation) obj).schemeName);
    }

    @Override
    public int hashCode() {
        // The scheme name is left out of the hash; equal locations still hash alike, because
        // equals only adds a condition.
        return super.hashCode();
    }
}
