package com.bradato.sdk.client.trigger;

import com.bradato.sdk.search.query.Query;

import java.io.Serializable;
import java.util.Locale;

/**
 * A trigger: a query that documents are matched against as they are fed. A matching document gets
 * the trigger's name, and when the trigger names an entity, the entity and the trigger's score.
 */
public class TriggerDefinition implements Serializable {

    private static final long serialVersionUID = -1052484282451436712L;

    private String name;
    private String entity;
    /**
     * The entity score given to matching documents; it applies only when an entity is named.
     */
    private int score;
    private Locale locale;
    private Query query;

    /**
     * Leaves every field null and the score 0, e.g. for serialization or bean-style setup.
     */
    public TriggerDefinition() {
    }

    /**
     * The entity, score and query stay unset (null and 0) until their setters are called.
     */
    public TriggerDefinition(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * @return the locale the query is parsed in, or null for the default
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The query is null until set; TriggerDefinition does not parse it from text.
     */
    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }
}
