package com.bradato.app.config;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of references to components and subflows that messages pass through, with the
 * input URIs messages enter it by.
 */
public class Workflow extends InputEnabledConfigurationObject {

    /** What kind of messages a workflow processes. */
    public enum WorkflowUse {
        INGEST,
        QUERY,
        RESPONSE
    }

    /** Separates the workflow name from the component name in a qualified name. */
    public static final String QUALIFIED_NAME_SEPARATOR = ".";

    /**
     * Kept in workflow order. Names may repeat, and lookups by name act on the first match.
     * getReferences returns this list, so callers edit it directly.
     */
    private ArrayList<ConfigurationReference> references = new ArrayList<ConfigurationReference>();
    private WorkflowUse workflowUse = WorkflowUse.INGEST;
    /**
     * -1 means none is set.
     */
    private int defaultNumInstances = -1;
    private boolean messageResultsEnabled = true;

    public Workflow(String name) {
        super(name);
    }

    /** @return "workflow.component" */
    public static String qualifiedName(String workflowName, String componentName) {
        // Example: "docs" and "parse" give "docs.parse". A workflow name holding a dot does not
        // round-trip: "a.b" and "c" give "a.b.c", which parseQualifiedName splits into "a" and
        // "b.c".
        return workflowName + QUALIFIED_NAME_SEPARATOR + componentName;
    }

    /**
     * Splits "workflow.component" at the first separator.
     *
     * @return the workflow and component names; both are null if the name is null or holds no
     *         separator
     */
    public static Pair<String, String> parseQualifiedName(String qualifiedName) {
        if (qualifiedName != null) {
            int idx = qualifiedName.indexOf(QUALIFIED_NAME_SEPARATOR);
            // Needs text on both sides of the first dot. "wf.comp" gives ("wf", "comp"), while
            // ".comp", "wf." and "nodot" give a pair of nulls, never a null pair.
            if (idx > 0 && idx < qualifiedName.length() - 1) {
                return new Pair<String, String>(qualifiedName.substring(0, idx), qualifiedName.substring(idx + 1));
            }
        }
        return new Pair<String, String>(null, null);
    }

    public String getQualifiedName(String componentName) {
        return qualifiedName(getName(), componentName);
    }

    public String getQualifiedName(ConfigurationReference ref) {
        return qualifiedName(getName(), ref.getName());
    }

    public WorkflowUse getWorkflowUse() {
        return workflowUse;
    }

    public void setWorkflowUse(WorkflowUse workflowUse) {
        this.workflowUse = workflowUse == null ? WorkflowUse.INGEST : workflowUse;
    }

    /** @return the workflow use in lower case: "ingest", "query" or "response" */
    public String getTypeAsString() {
        return getWorkflowUse().toString().toLowerCase();
    }

    /** @return the instance count of the workflow's components that set none, or -1 */
    public int getDefaultNumInstances() {
        return defaultNumInstances;
    }

    public void setDefaultNumInstances(int defaultNumInstances) {
        this.defaultNumInstances = defaultNumInstances;
    }

    public boolean isMessageResultsEnabled() {
        return messageResultsEnabled;
    }

    public void setMessageResultsEnabled(boolean messageResultsEnabled) {
        this.messageResultsEnabled = messageResultsEnabled;
    }

    /** @return the references in workflow order; the list itself, not a copy */
    public ArrayList<ConfigurationReference> getReferences() {
        return references;
    }

    /** @return the names of the references in workflow order */
    public List<String> getComponentNames() {
        List<String> res = new ArrayList<String>(references.size());
        for (ConfigurationReference ref : references) {
            res.add(ref.getName());
        }
        return res;
    }

    /** @return the first reference of that name, or null */
    public ConfigurationReference get(String name) {
        for (ConfigurationReference ref : references) {
            // Exact, case-sensitive match; with duplicate names the earliest reference wins.
            if (ref.getName().equals(name)) {
                return ref;
            }
        }
        return null;
    }

    /** Appends a reference to a stage. */
    public ConfigurationReference add(String stage) throws BradatoException {
        return add(stage, StageType.STAGE);
    }

    /** Appends a reference of the given type. */
    public ConfigurationReference add(String name, StageType type) throws BradatoException {
        ConfigurationReference ref = new ConfigurationReference(name, type);
        references.add(ref);
        return ref;
    }

    /** Removes the first reference of that name; @return it, or null if there was none */
    public ConfigurationReference remove(String name) {
        ConfigurationReference ref = get(name);
        if (ref != null) {
            // Any reference equal to ref shares its name and so cannot come before it, so
            // remove(Object) takes out ref itself.
            references.remove(ref);
        }
        return ref;
    }

    public boolean remove(ConfigurationReference ref) {
        // Removes the first reference equal to ref (same name, type and enabled state), which need
        // not be the object passed.
        return references.remove(ref);
    }

    public void insertFirst(String toInsert, StageType type) {
        insertFirst(new ConfigurationReference(toInsert, type));
    }

    public void insertFirst(ConfigurationReference newRef) {
        // Every existing reference moves one position later.
        references.add(0, newRef);
    }

    /** @return the position of the new reference */
    public int insertLast(String toInsert, StageType type) throws BradatoException {
        return insertLast(new ConfigurationReference(toInsert, type));
    }

    /** @return the position of the new reference */
    public int insertLast(ConfigurationReference newRef) throws BradatoException {
        references.add(newRef);
        return references.size() - 1;
    }

    /** @return the position of the new reference */
    public int insertBefore(ConfigurationReference current, ConfigurationReference toInsert) throws BradatoException {
        int idx = indexOf(current);
        // indexOf throws when current is absent, so nothing is inserted then. Example: in [a, b,
        // c], inserting x before b returns 1 and gives [a, x, b, c].
        references.add(idx, toInsert);
        return idx;
    }

    /** @return the position of the new reference */
    public int insertAfter(ConfigurationReference current, ConfigurationReference toInsert) throws BradatoException {
        // Example: in [a, b, c], inserting x after b returns 2 and gives [a, b, x, c]; after c it
        // appends and returns 3.
        int idx = indexOf(current) + 1;
        references.add(idx, toInsert);
        return idx;
    }

    /** Puts the replacement where the first reference named current is. */
    public void replace(String current, ConfigurationReference replacement) throws BradatoException {
        ConfigurationReference ref = get(current);
        if (ref == null) {
            throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST,
                "Component %s is not part of workflow %s", current, getName());
        }
        replace(ref, replacement);
    }

    public void replace(ConfigurationReference current, ConfigurationReference replacement) throws BradatoException {
        // Same position, list length unchanged; throws if current is absent.
        references.set(indexOf(current), replacement);
    }

    private int indexOf(ConfigurationReference ref) throws BradatoException {
        // by identity first, so that one of two equal references is found exactly
        for (int i = 0; i < references.size(); i++) {
            if (references.get(i) == ref) {
                return i;
            }
        }
        // Falls back to equality when the object itself is not in the list, so an equal copy of a
        // reference still locates it.
        int idx = references.indexOf(ref);
        if (idx < 0) {
            throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST,
                "Component %s is not part of workflow %s", ref == null ? null : ref.getName(), getName());
        }
        return idx;
    }

    @Override
    public Workflow clone() {
        Workflow res = (Workflow) super.clone();
        // Each reference is cloned so that editing the copy's references leaves this workflow
        // untouched; the superclass already copied the input URIs.
        res.references = new ArrayList<ConfigurationReference>(references.size());
        for (ConfigurationReference ref : references) {
            res.references.add(ref.clone());
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Workflow)) {
            return false;
        }
        Workflow other = (Workflow) obj;
        // Order matters for both the references and the input URIs. References compare without
        // description, source URI or the generated flag.
        return inputEquals(other)
            && getWorkflowUse() == other.getWorkflowUse()
            && getDefaultNumInstances() == other.getDefaultNumInstances()
            && isMessageResultsEnabled() == other.isMessageResultsEnabled()
            && getReferences().equals(other.getReferences());
    }

    @Override
    public int hashCode() {
        // Name only, as in the superclass: equal workflows have equal names, so this stays
        // consistent with equals.
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "Workflow[" + getName() + " " + getTypeAsString() + " " + references + "]";
    }
}
