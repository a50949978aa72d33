package com.bradato.lucene.search.join;

import com.bradato.configuration.features.core.IndexSearchersModel;
import com.bradato.configuration.features.core.JoinKeyModel;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides, per pair of key fields, whether a join can run locally or must send rows between ports;
 * only keys whose mode differs from the default are stored.
 */
public final class JoinConfig {

    /**
     * Specifies a join mode; local or remote.
     */
    public static enum JoinMode {
        /** Used for join key fields which are partitioned on the join value. */
        LOCAL,
        /** Used for join key fields which are not partitioned on the join value. */
        REMOTE
    }

    /** The default join mode. */
    public static final JoinMode DEFAULT_MODE = JoinMode.REMOTE;

    private final JoinMode defaultMode;
    /**
     * Keys registered with no distinct foreign key; these answer lookups made with a null foreign
     * key.
     */
    private final Set<String> primary = new HashSet<String>();
    private final Map<String, Set<String>> foreign = new HashMap<String, Set<String>>();

    public JoinConfig() {
        this(DEFAULT_MODE);
    }

    public JoinConfig(JoinMode mode) {
        defaultMode = mode;
    }

    /**
     * Registers a join key whose mode differs from the default mode; keys
     * given with the default mode are ignored.
     * 
     * With REMOTE as default mode, registered keys are joined locally and
     * all other keys remotely.
     * 
     * With LOCAL as default mode, registered keys are joined remotely and
     * all other keys locally.
     * 
     * @param primaryKey the primary key field; must not be null
     * @param foreignKey the foreign key field, or null or empty to use the primary key
     * @param mode the join mode for this key
     */
    public void addJoinKey(String primaryKey, String foreignKey, JoinMode mode) {
        if (mode == defaultMode)
            return;
        if (primaryKey == null)
            throw new IllegalArgumentException("primary key must be specified");
        // The foreign key is matched without case against the primary; a key naming the same field
        // is stored under both the primary set and the foreign map, so it answers lookups with or
        // without a foreign key.
        if (foreignKey == null || foreignKey.length() == 0 || primaryKey.equalsIgnoreCase(foreignKey)) {
            primary.add(primaryKey);
            addForeignKey(primaryKey, primaryKey);
        } else {
            addForeignKey(primaryKey, foreignKey);
        }
    }

    private void addForeignKey(String primaryKey, String foreignKey) {
        Set<String> key = foreign.get(primaryKey);
        if (key == null) {
            key = new HashSet<String>();
            foreign.put(primaryKey, key);
        }
        key.add(foreignKey);
    }

    /**
     * Only plain stored fields can be configured; any other expression is always joined remotely,
     * whatever the default mode.
     */
    public boolean isLocalJoin(FieldExpression primary, FieldExpression foreign) {
        if (primary instanceof StoredField) {
            if (foreign == null)
                return isLocalJoin(((StoredField) primary).getFieldName(), null);
            else if (foreign instanceof StoredField)
                return isLocalJoin(((StoredField) primary).getFieldName(), ((StoredField) foreign).getFieldName());
        }
        return false;
    }

    public boolean isLocalJoin(String primary, String foreign) {
        // A registered key inverts the default: under REMOTE it means local, under LOCAL it means
        // remote.
        if (defaultMode == JoinMode.REMOTE) {
            if (!containsJoinKey(primary, foreign))
                return false;
        } else {
            if (containsJoinKey(primary, foreign))
                return false;
        }
        return true;
    }

    private boolean containsJoinKey(String primaryKey, String foreignKey) {
        // Case matters here, unlike the equality test in addJoinKey.
        if (foreignKey == null)
            return primary.contains(primaryKey);
        else {
            Set<String> key = foreign.get(primaryKey);
            return (key != null ? key.contains(foreignKey) : false);
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        if (defaultMode == JoinMode.LOCAL)
            buffer.append("join(local=*, remote=");
        else
            buffer.append("join(remote=*, local=");
        int count = 0;
        buffer.append('[');
        for (String key : primary) {
            if (count > 0) buffer.append(", ");
            buffer.append(key);
            ++count;
        }
        for (Map.Entry<String, Set<String>> entry : foreign.entrySet()) {
            for (String key : entry.getValue()) {
                if (count > 0) buffer.append(", ");
                buffer.append(entry.getKey()).append('=').append(key);
                ++count;
            }
        }
        buffer.append(']');
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((defaultMode == null) ? 0 : defaultMode.hashCode());
        // The hash uses the same three fields as equals so that equal configs hash alike.
        result = prime * result + foreign.hashCode();
        result = prime * result + primary.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof JoinConfig) {
            JoinConfig o = (JoinConfig) other;
            return defaultMode == o.defaultMode && primary.equals(o.primary) && foreign.equals(o.foreign);
        }
        return false;
    }

    private static JoinMode parseJoinMode(String value) {
        // The mode name is matched without case; an unknown name makes valueOf throw
        // IllegalArgumentException.
        return ((value != null) ? JoinMode.valueOf(value.toUpperCase()) : DEFAULT_MODE);
    }

    /**
     * Returns an instance of a JoinConfig based on model.
     * @param model the searchers model, or null for the default configuration
     * @return the join configuration
     */
    public static JoinConfig valueOf(IndexSearchersModel model) {
        if (model != null) {
            JoinConfig config = new JoinConfig(parseJoinMode(model.getDefaultJoinMode()));
            if (model.isSetJoin()) {
                for (JoinKeyModel key : model.getJoin()) {
                    // A key with no mode of its own gets DEFAULT_MODE, not this config's default,
                    // so under a LOCAL default it is registered as a remote key.
                    config.addJoinKey(key.getPrimary(), key.getForeign(), parseJoinMode(key.getMode()));
                }
            }
            return config;
        } else {
            return new JoinConfig();
        }
    }

}
