package com.bradato.sdk.client.trigger;

import java.io.Serializable;

/**
 * Settings of a trigger dictionary: the schema its triggers are compiled for, and the fields that
 * matching documents get (trigger names and score, entity names and per-entity scores, where
 * {@code *} in the entity score field stands for the entity).
 */
public class TriggerDictionaryInfo implements Serializable {

    private static final long serialVersionUID = 8838300130624468745L;

    /**
     * The name is final and set only by the constructor, so it identifies the dictionary for its
     * whole life.
     */
    private final String name;
    /**
     * Unless changed, triggers are compiled for the schema named "default".
     */
    private String schemaName = "default";
    /**
     * The empty string means no synonym dictionary. It is never null, because the setter turns
     * null into "".
     */
    private String synonymDictionary = "";
    private String triggerVersionField = "trigger.version";
    /**
     * Both scope flags default to true, so matched text is marked with trigger and entity names
     * unless turned off.
     */
    private boolean triggerNameScopes = true;
    private String triggerNameField = "trigger.names";
    private String triggerScoreField = "trigger.score";
    private boolean entityNameScopes = true;
    private String entityNameField = "trigger.entities";
    /**
     * The '*' stands for the entity name, so for the entity "brand" the score goes to the field
     * "brand_score".
     */
    private String entityScoreField = "*_score";

    public TriggerDictionaryInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * @return the synonym dictionary that expands the triggers' terms, or "" for none
     */
    public String getSynonymDictionary() {
        return synonymDictionary;
    }

    public void setSynonymDictionary(String synonymDictionary) {
        // Null becomes "", so getSynonymDictionary never returns null. The other setters store
        // null as given.
        this.synonymDictionary = synonymDictionary == null ? "" : synonymDictionary;
    }

    public String getTriggerVersionField() {
        return triggerVersionField;
    }

    public void setTriggerVersionField(String triggerVersionField) {
        // The field name is stored unchecked; null or empty is kept as given.
        this.triggerVersionField = triggerVersionField;
    }

    /**
     * @return whether the matched text is marked with the trigger names as scopes
     */
    public boolean isTriggerNameScopes() {
        return triggerNameScopes;
    }

    public void setTriggerNameScopes(boolean triggerNameScopes) {
        this.triggerNameScopes = triggerNameScopes;
    }

    public String getTriggerNameField() {
        return triggerNameField;
    }

    public void setTriggerNameField(String triggerNameField) {
        this.triggerNameField = triggerNameField;
    }

    public String getTriggerScoreField() {
        return triggerScoreField;
    }

    public void setTriggerScoreField(String triggerScoreField) {
        this.triggerScoreField = triggerScoreField;
    }

    /**
     * @return whether the matched text is marked with the entity names as scopes
     */
    public boolean isEntityNameScopes() {
        return entityNameScopes;
    }

    public void setEntityNameScopes(boolean entityNameScopes) {
        this.entityNameScopes = entityNameScopes;
    }

    public String getEntityNameField() {
        return entityNameField;
    }

    public void setEntityNameField(String entityNameField) {
        this.entityNameField = entityNameField;
    }

    public String getEntityScoreField() {
        return entityScoreField;
    }

    public void setEntityScoreField(String entityScoreField) {
        this.entityScoreField = entityScoreField;
    }
}
