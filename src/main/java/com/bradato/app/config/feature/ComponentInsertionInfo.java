package com.bradato.app.config.feature;

/**
 * Where a feature puts a component or subflow into a workflow: first, last, or before or after a
 * named component.
 */
public class ComponentInsertionInfo {

    /** Where in the workflow. */
    public enum Position {
        first,
        last,
        before,
        after
    }

    private Position position = Position.last;
    private String workflow;
    private String componentName;
    /**
     * Off unless set; FeatureUtils.convert sets it from a nullable flag, where null means off.
     */
    private boolean skipIfAlreadyExists = false;

    public ComponentInsertionInfo() {
    }

    /**
     * @param componentName the component the position is relative to (before, after), or null
     */
    public ComponentInsertionInfo(Position position, String workflow, String componentName) {
        // Routed through the setter, so a null position here also becomes last.
        setPosition(position);
        this.workflow = workflow;
        this.componentName = componentName;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        // Null falls back to last, so getPosition never returns null.
        this.position = position == null ? Position.last : position;
    }

    public String getWorkflow() {
        return workflow;
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /** @return true if nothing is inserted when the workflow already holds the same reference */
    public boolean isSkipIfAlreadyExists() {
        return skipIfAlreadyExists;
    }

    public void setSkipIfAlreadyExists(boolean skipIfAlreadyExists) {
        this.skipIfAlreadyExists = skipIfAlreadyExists;
    }

    @Override
    public String toString() {
        // Gives, for example, "before parse in main", or "last in main" when no component is
        // named.
        return position + (componentName == null ? "" : " " + componentName) + " in " + workflow;
    }
}
