package com.bradato.agent.model;

import java.io.Serializable;

/**
 * One change between two configurations: the old and the new version of a configuration item.
 * A null old value makes it an addition, a null new value a deletion, and both set a
 * modification.
 *
 * @param <T> the type of the changed item
 */
public class ConfigurationChangeSet<T> implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private T oldValue;
    private T newValue;
    /**
     * The constructor does not set the id, and invert leaves it unchanged.
     */
    private String id;

    public ConfigurationChangeSet(T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public T getOld() {
        return oldValue;
    }

    public T getNew() {
        return newValue;
    }

    /** @param id the name of the changed item where its value does not carry one, such as a bean's name */
    public void setId(String id) {
        this.id = id;
    }

    /** @return the class of the changed item (of the new version when there is one), or null when both are null */
    public Class<?> getType() {
        // For a modification whose versions differ in class, the new version's class is returned.
        if (newValue != null) {
            return newValue.getClass();
        }
        return oldValue == null ? null : oldValue.getClass();
    }

    public boolean isAddition() {
        return oldValue == null && newValue != null;
    }

    public boolean isDeletion() {
        return oldValue != null && newValue == null;
    }

    public boolean isModification() {
        return oldValue != null && newValue != null;
    }

    /** Turns this change into the one that undoes it: old and new swap places. */
    public void invert() {
        // Swapping turns an addition into a deletion and a deletion into an addition.
        T tmp = oldValue;
        oldValue = newValue;
        newValue = tmp;
    }

    /** @return a copy that shares the old and new items with this change */
    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationChangeSet<T> clone() {
        try {
            // The copy gets its own fields, so inverting the copy leaves this change as it is.
            return (ConfigurationChangeSet<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // When both values are null, neither addition nor deletion applies and the label becomes
        // "modify", although isModification is false.
        String kind = isAddition() ? "add" : isDeletion() ? "delete" : "modify";
        Class<?> type = getType();
        return String.format("%s %s%s: %s -> %s", kind, type == null ? "?" : type.getSimpleName(), id == null ? "" : " " + id, oldValue, newValue);
    }
}
