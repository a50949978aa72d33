package com.bradato.sdk.event;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An event of the system that operators are told about: what happened (description) in which part
 * (subsystem), how bad it is, when and on which nodes, with metadata as name/value pairs. Events
 * that belong together (the start and end of one operation) share a correlation id.
 */
public class SystemEvent implements Iterable<Map.Entry<String, String>>, Serializable {

    private static final long serialVersionUID = -6871102313407405006L;

    public enum Severity {
        SYS_INFO,
        SYS_WARN,
        SYS_FATAL
    }

    /** The place of an event in a correlated pair. */
    public enum CorrelationState {
        START,
        END
    }

    /**
     * A fresh random id and the current time are set at creation; setId and setDate replace them.
     */
    private String id = UUID.randomUUID().toString();
    private Severity severity;
    private String subsystem;
    private String description;
    private long date = System.currentTimeMillis();
    private String nodeset;
    private String correlationId;
    private CorrelationState correlationState;
    /**
     * Keeps entries in the order first added, which iteration and toString show.
     */
    private LinkedHashMap<String, String> metadata = new LinkedHashMap<String, String>();

    public SystemEvent(Severity severity, String subsystem, String description) {
        this.severity = severity;
        this.subsystem = subsystem;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return when the event happened, in milliseconds since the epoch
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * @return the node or node set the event comes from
     */
    public String getNodeset() {
        return nodeset;
    }

    public void setNodeset(String nodeset) {
        this.nodeset = nodeset;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public CorrelationState getCorrelationState() {
        return correlationState;
    }

    public void setCorrelationState(CorrelationState correlationState) {
        this.correlationState = correlationState;
    }

    /** Adds a metadata entry; the value is kept as text. */
    public void addMetadata(String name, Object value) {
        // A null value stays null instead of becoming "null". A repeated name replaces the value
        // but keeps its first position.
        metadata.put(name, value == null ? null : String.valueOf(value));
    }

    public Map<String, String> getMetadata() {
        // A read-only view that still shows later additions; changes go through addMetadata or
        // setMetadata.
        return Collections.unmodifiableMap(metadata);
    }

    /** Replaces the metadata; values are kept as text. */
    public void setMetadata(Map<String, ?> values) {
        // A new map is built rather than cleared, so views handed out earlier keep showing the old
        // entries. A null argument leaves no metadata.
        metadata = new LinkedHashMap<String, String>();
        if (values != null) {
            for (Map.Entry<String, ?> e : values.entrySet()) {
                addMetadata(e.getKey(), e.getValue());
            }
        }
    }

    /** Iterates the metadata entries. */
    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        // Iterates the read-only view, so the iterator's remove and the entries' setValue throw.
        return getMetadata().entrySet().iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(severity).append(" [").append(subsystem).append("] ").append(description);
        // Date.toString renders the time in the default time zone.
        sb.append(" (id=").append(id).append(", date=").append(new Date(date));
        if (nodeset != null) {
            sb.append(", nodeset=").append(nodeset);
        }
        if (correlationId != null) {
            sb.append(", correlation=").append(correlationId).append(' ').append(correlationState);
        }
        if (!metadata.isEmpty()) {
            sb.append(", metadata=").append(metadata);
        }
        return sb.append(')').toString();
    }
}
