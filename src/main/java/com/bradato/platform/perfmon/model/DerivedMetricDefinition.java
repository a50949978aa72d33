package com.bradato.platform.perfmon.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A metric computed by the performance monitor from sampled (or other derived) metrics: the
 * template of the metric it yields, the class that computes it (one of
 * <code>com.bradato.platform.perfmon.derived</code>), that class's parameters and, where the
 * class computes a single instance, the dimensions of that instance.
 */
public class DerivedMetricDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Metric template;
    private final String className;
    private final Map<String, String> parameters;
    private final Map<String, String> dimensions;

    /** A definition whose metric has only a name; its other settings come from its sources. */
    public DerivedMetricDefinition(String name, String className, Map<String, String> parameters) {
        // Passes no dimensions, so the class decides the instances it yields.
        this(named(name), className, parameters, null);
    }

    /**
     * @param template the metric yielded; unset units and type come from its sources
     * @param className the class computing it
     * @param parameters the parameters of that class
     * @param dimensions the dimensions of the yielded instance, or null
     */
    public DerivedMetricDefinition(Metric template, String className, Map<String, String> parameters, Map<String, String> dimensions) {
        this.template = template;
        this.className = className;
        // Copied so the caller's later changes do not reach this definition. Null becomes empty,
        // so parameters is never null, and LinkedHashMap keeps the caller's order for toString.
        this.parameters = parameters == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<String, String>(parameters);
        // Null is kept rather than made empty, because getDimensions and equals tell "class
        // decides" (null) apart from an instance with no dimensions.
        this.dimensions = dimensions == null ? null : new LinkedHashMap<String, String>(dimensions);
    }

    private static Metric named(String name) {
        Metric m = new Metric();
        m.setName(name);
        return m;
    }

    public Metric getTemplate() {
        return template;
    }

    public String getName() {
        return template.getName();
    }

    public String getClassName() {
        return className;
    }

    /**
     * A read-only view, so callers cannot change the definition's copy.
     */
    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    /** @return the dimensions of the yielded instance, or null when the class decides them */
    public Map<String, String> getDimensions() {
        return dimensions == null ? null : Collections.unmodifiableMap(dimensions);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DerivedMetricDefinition)) {
            return false;
        }
        DerivedMetricDefinition o = (DerivedMetricDefinition) obj;
        // Compares the whole template, while hashCode uses only its name. Equal templates have
        // equal names, so the two stay consistent.
        return Objects.equals(template, o.template) && Objects.equals(className, o.className)
            && parameters.equals(o.parameters) && Objects.equals(dimensions, o.dimensions);
    }

    @Override
    public int hashCode() {
        // Uses the template's name only, so equal definitions always hash alike.
        return Objects.hash(template.getName(), className, parameters, dimensions);
    }

    @Override
    public String toString() {
        // Keeps the text after the last dot. A class name with no dot is kept whole, since
        // lastIndexOf gives -1. E.g. name "qps", class "a.b.Rate" and parameters {window=60} give
        // "qps = Rate{window=60}".
        return getName() + " = " + className.substring(className.lastIndexOf('.') + 1) + parameters + (dimensions == null ? "" : dimensions);
    }
}
