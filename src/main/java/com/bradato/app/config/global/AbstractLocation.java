package com.bradato.app.config.global;

/**
 * Where something (a workflow, a service, a connector) runs: the name of the thing and the node
 * set it is placed on.
 */
public abstract class AbstractLocation implements Cloneable {

    /** Who decided on a location; only user and feature choices may not be moved by optimizers. */
    public enum Source {
        /** Derived from the topology's default node sets. */
        Default(false),
        /** Written in the configuration. */
        SetByUser(true),
        /** Added by a feature. */
        SetByFeature(true),
        /** Moved by an optimizer next to its caller. */
        Optimized(false);

        private final boolean preventChange;

        /**
         * Only SetByUser and SetByFeature pass true.
         */
        private Source(boolean preventChange) {
            this.preventChange = preventChange;
        }

        /** @return true if optimizers must leave a location of this source where it is */
        public boolean shouldPreventChange() {
            return preventChange;
        }
    }

    private String name;
    private NodeSet nodeSet;
    private Source source = Source.Default;

    protected AbstractLocation() {
    }

    protected AbstractLocation(String name, NodeSet nodeSet) {
        this.name = name;
        this.nodeSet = nodeSet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NodeSet getNodeSet() {
        return nodeSet;
    }

    public void setNodeSet(NodeSet nodeSet) {
        this.nodeSet = nodeSet;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        // Null resets to Default, so getSource never returns null.
        this.source = source == null ? Source.Default : source;
    }

    @Override
    public AbstractLocation clone() {
        try {
            // Shallow copy: both locations hold the same NodeSet object. Changes made inside that
            // NodeSet are seen by both, while setNodeSet on one leaves the other alone.
            return (AbstractLocation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Locations are equal when they place the same name on node sets of the same name; who set
     * them does not matter.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The classes must match exactly, so locations of different subclasses with the same name
        // and node set are not equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AbstractLocation other = (AbstractLocation) obj;
        // Node sets are compared by name only, and the source is ignored, so an optimized location
        // and a user-set one for the same place are equal.
        return Node.eq(name, other.name) && Node.eq(nodeSetName(), other.nodeSetName());
    }

    @Override
    public int hashCode() {
        // Hashes by name alone, which equal locations always share.
        return name == null ? 0 : name.hashCode();
    }

    private String nodeSetName() {
        return nodeSet == null ? null : nodeSet.getName();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + " on " + nodeSetName() + " (" + source + ")]";
    }
}
