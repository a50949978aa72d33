package com.bradato.sdk.search.relevancy;

import com.bradato.sdk.search.fields.FieldExpression;

import java.io.Serializable;

/**
 * A named value computed for each result document, used by relevancy models. A categorical feature
 * stands for one feature per value of its field, named the feature name followed by the value.
 */
public class RelevancyFeature implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final FieldExpression field;
    /**
     * Not final and part of equals and hashCode, so changing it after the feature is put in a hash
     * set or map breaks the lookup.
     */
    private boolean categorical;

    public RelevancyFeature(String name, FieldExpression field) {
        this.name = name;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public FieldExpression getField() {
        return field;
    }

    public boolean isCategorical() {
        return categorical;
    }

    public void setCategorical(boolean categorical) {
        this.categorical = categorical;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RelevancyFeature)) {
            return false;
        }
        RelevancyFeature o = (RelevancyFeature) other;
        // Equal when name, field and categorical flag all match; a null name or field equals only
        // null.
        return categorical == o.categorical && (name == null ? o.name == null : name.equals(o.name))
            && (field == null ? o.field == null : field.equals(o.field));
    }

    @Override
    public int hashCode() {
        // The same three parts as equals. The field hash is multiplied by 31 so that a name and
        // field with equal hashes do not cancel to zero under XOR.
        return (name != null ? name.hashCode() : 0) ^ (field != null ? 31 * field.hashCode() : 0) ^ (categorical ? 1 : 0);
    }

    @Override
    public String toString() {
        // E.g. "price=<field> (categorical)"; the field is written through its own string form.
        return name + "=" + field + (categorical ? " (categorical)" : "");
    }
}
