/*
 * Wraps one Workflow, forwards every call to it, and counts the calls that alter its stage list or
 * its message-results setting. Each counted method raises changeCount before delegating, so a call
 * that throws still counts. Changes to the name, description, source URI, enabled and generated
 * flags, use and input URIs are forwarded without counting, so on their own they never make
 * ChangeTrackingConfiguration.getModifiedWorkflows report the workflow. Hashing and equality defer
 * to the wrapped workflow, so the wrapper acts as the same key as the workflow it holds.
 */
package com.bradato.app.config;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.sdk.BradatoException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a workflow to track changes to it
 */
public class ChangeTrackingWorkflow extends Workflow {
    /**
     * The wrapped workflow; only setName checks whether it is null, and the other methods call it
     * directly.
     */
    private final Workflow wf;
    /**
     * Counted calls since construction or the last clearChangeCount; ChangeTrackingConfiguration
     * treats any positive value as modified.
     */
    private int changeCount = 0;

    public ChangeTrackingWorkflow(Workflow wf) {
        // The name passed to the superclass is not what getName returns; getName reads the wrapped
        // workflow instead.
        super("foo");
        this.wf = wf;
    }

    @Override
    public String getName() {
        return this.wf.getName();
    }

    @Override
    public ConfigurationReference add(String stage) throws BradatoException {
        this.changeCount++;
        return this.wf.add(stage);
    }

    @Override
    public ConfigurationReference get(String name) {
        return this.wf.get(name);
    }

    @Override
    public ConfigurationReference remove(String name) {
        // Removal counts whatever the outcome, since the counter rises before the wrapped call and
        // regardless of its result.
        this.changeCount++;
        return this.wf.remove(name);
    }

    @Override
    public ArrayList<ConfigurationReference> getReferences() {
        return this.wf.getReferences();
    }

    @Override
    public String getTypeAsString() {
        return this.wf.getTypeAsString();
    }

    @Override
    public int insertBefore(ConfigurationReference current, ConfigurationReference toInsert)
            throws BradatoException {
        this.changeCount++;
        return this.wf.insertBefore(current, toInsert);
    }

    @Override
    public void insertFirst(String toInsert, StageType type) {
        this.changeCount++;
        this.wf.insertFirst(toInsert, type);
    }

    @Override
    public int insertLast(String toInsert, StageType type) throws BradatoException {
        this.changeCount++;
        return this.wf.insertLast(toInsert, type);
    }

    @Override
    public int insertAfter(ConfigurationReference current, ConfigurationReference toInsert)
            throws BradatoException {
        this.changeCount++;
        return this.wf.insertAfter(current, toInsert);
    }

    @Override
    public boolean isMessageResultsEnabled() {
        return this.wf.isMessageResultsEnabled();
    }

    @Override
    public void setMessageResultsEnabled(boolean messageResultsEnabled) {
        // Unlike the other setters here, this one counts as a change.
        this.changeCount++;
        this.wf.setMessageResultsEnabled(messageResultsEnabled);
    }

    /**
     * @return the changeCount
     */
    public int getChangeCount() {
        return changeCount;
    }

    /**
     * Resets change count to 0
     */
    public void clearChangeCount() {
        // Only the counter is reset; the wrapped workflow is left as it is.
        this.changeCount = 0;
    }

    @Override
    public void setName(String componentName) {
        if (this.wf == null) {
            return;
        }
        this.wf.setName(componentName);
    }

    @Override
    public String getDescription() {
        return this.wf.getDescription();
    }

    @Override
    public void setDescription(String description) {
        this.wf.setDescription(description);
    }

    @Override
    public void setSourceUri(URI uri) {
        this.wf.setSourceUri(uri);
    }

    @Override
    public URI getSourceUri() {
        return this.wf.getSourceUri();
    }

    @Override
    public String toString() {
        return this.wf.toString();
    }

    @Override
    public boolean isEnabled() {
        return this.wf.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.wf.setEnabled(enabled);
    }

    @Override
    public boolean isGenerated() {
        return this.wf.isGenerated();
    }

    @Override
    public void setGenerated(boolean generated) {
        this.wf.setGenerated(generated);
    }

    @Override
    public WorkflowUse getWorkflowUse() {
        return this.wf.getWorkflowUse();
    }

    @Override
    public void setWorkflowUse(WorkflowUse workflowUse) {
        this.wf.setWorkflowUse(workflowUse);
    }

    @Override
    public int hashCode() {
        // Returning the same hash as the wrapped workflow puts the wrapper and the workflow it
        // holds in the same hash bucket, so a map keyed on one finds entries for the other
        // whenever equals agrees.
        return this.wf.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        Workflow other;
        // Another wrapper is unwrapped first, so two wrappers around equal workflows are equal
        // regardless of their counts, and a wrapper equals any plain workflow that its own wrapped
        // workflow equals.
        if (obj instanceof ChangeTrackingWorkflow) {
            ChangeTrackingWorkflow o = (ChangeTrackingWorkflow) obj;
            other = o.wf;
        } else if (obj instanceof Workflow) {
            other = (Workflow) obj;
        } else {
            return false;
        }

        return this.wf.equals(other);
    }

    @Override
    public List<String> getInputUris() {
        return this.wf.getInputUris();
    }

    @Override
    public void setInputUris(List<String> inputUris) {
        this.wf.setInputUris(inputUris);
    }

    @Override
    public boolean addInputUri(String uri) {
        return this.wf.addInputUri(uri);
    }

    @Override
    public boolean removeInput(String uri) {
        return this.wf.removeInput(uri);
    }

    @Override
    public ConfigurationReference add(String name, StageType type) throws BradatoException {
        this.changeCount++;
        return this.wf.add(name, type);
    }

    @Override
    public boolean remove(ConfigurationReference ref) {
        // Counted even when the wrapped call returns false.
        this.changeCount++;
        return this.wf.remove(ref);
    }

    @Override
    public String getQualifiedName(String componentName) {
        return this.wf.getQualifiedName(componentName);
    }

    @Override
    public String getQualifiedName(ConfigurationReference ref) {
        return this.wf.getQualifiedName(ref);
    }

    @Override
    public void replace(String current, ConfigurationReference replacement) throws BradatoException {
        this.changeCount++;
        this.wf.replace(current, replacement);
    }

    @Override
    public void replace(ConfigurationReference current, ConfigurationReference replacement)
            throws BradatoException {
        this.changeCount++;
        this.wf.replace(current, replacement);
    }

    @Override
    public void insertFirst(ConfigurationReference newRef) {
        this.changeCount++;
        this.wf.insertFirst(newRef);
    }

    @Override
    public int insertLast(ConfigurationReference newRef) throws BradatoException {
        this.changeCount++;
        return this.wf.insertLast(newRef);
    }

    @Override
    public List<String> getComponentNames() {
        return this.wf.getComponentNames();
    }

    @Override
    public String getDescriptionAndSourceUri() {
        return this.wf.getDescriptionAndSourceUri();
    }

}
