package com.bradato.sdk.ingest;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A document fed for indexing: an id, what to do with it (its mode), and named fields with their
 * values. The correlation id follows the document through the workflows for auditing.
 */
public class IngestDocument implements Iterable<IngestField>, Serializable {

    private static final long serialVersionUID = 8226317155545779744L;

    private String id;
    private DocumentMode mode = DocumentMode.ADD;
    private Locale locale;
    private String zone;
    private UUID correlationId;
    /**
     * Insertion-ordered; replacing a field keeps its place.
     */
    private LinkedHashMap<String, IngestField> fields = new LinkedHashMap<String, IngestField>();

    public IngestDocument(String id) {
        this.id = id;
    }

    public IngestDocument(String id, DocumentMode mode) {
        this.id = id;
        this.mode = mode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DocumentMode getMode() {
        return mode;
    }

    public void setMode(DocumentMode mode) {
        this.mode = mode;
    }

    /**
     * @return the locale of the document's text, or null when not known
     */
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * @return the index zone the document goes to, or null for the default zone
     */
    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public UUID getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(UUID correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * @return the field, or null when the document has none of that name
     */
    public IngestField getField(String name) {
        return fields.get(name);
    }

    public boolean containsField(String name) {
        return fields.containsKey(name);
    }

    /**
     * @return the first value of the field, or null when it is missing or empty
     */
    public IngestFieldValue getFirstValue(String name) {
        IngestField field = fields.get(name);
        return field == null ? null : field.getFirstValue();
    }

    public Set<String> getFieldNames() {
        // The live key set; removing a name from it removes the field.
        return fields.keySet();
    }

    /** Sets the field, replacing any field of the same name. */
    public void setField(IngestField field) {
        // Keyed by the name at this moment; renaming the field object later does not move the
        // entry.
        fields.put(field.getName(), field);
    }

    /** Sets the field to the values, replacing any field of the same name. */
    public void setField(String name, String... values) {
        // The cast picks the Object overload; without it the call resolves to this method and
        // recurses.
        setField(name, (Object[]) values);
    }

    /** Sets the field to the values, replacing any field of the same name. */
    public void setField(String name, Number... values) {
        // The cast picks the Object overload; without it the call resolves to this method and
        // recurses.
        setField(name, (Object[]) values);
    }

    /** Sets the field to the values, replacing any field of the same name. */
    public void setField(String name, Object... values) {
        IngestField field = new IngestField(name);
        // A null array gives the field no values, still replacing any old one.
        if (values != null) {
            for (Object v : values) {
                field.addValue(v);
            }
        }
        fields.put(name, field);
    }

    /** Adds a value to the field, creating the field when missing. */
    public void addValue(String name, Object value) {
        IngestField field = fields.get(name);
        if (field == null) {
            field = new IngestField(name);
            // A new field goes last in field order.
            fields.put(name, field);
        }
        field.addValue(value);
    }

    /**
     * @return the removed field, or null
     */
    public IngestField removeField(String name) {
        return fields.remove(name);
    }

    /**
     * Gives a field a new name in its place, replacing any other field of that name; nothing
     * happens when the field is missing.
     */
    public void renameField(String oldName, String newName) {
        if (!fields.containsKey(oldName) || oldName.equals(newName)) {
            return;
        }
        // A map key cannot change in place, so the map is rebuilt to keep the renamed field where
        // the old one was.
        LinkedHashMap<String, IngestField> renamed = new LinkedHashMap<String, IngestField>();
        for (Map.Entry<String, IngestField> e : fields.entrySet()) {
            if (e.getKey().equals(oldName)) {
                // Keeps the field's own name matching its key.
                e.getValue().setName(newName);
                renamed.put(newName, e.getValue());
            } else if (!e.getKey().equals(newName)) {
                renamed.put(e.getKey(), e.getValue());
            }
        }
        fields = renamed;
    }

    /**
     * @return the number of fields
     */
    public int size() {
        return fields.size();
    }

    @Override
    public Iterator<IngestField> iterator() {
        return fields.values().iterator();
    }

    /**
     * @return a rough estimate in bytes of the memory the document takes
     */
    public long getEstimatedSize() {
        // Two bytes per character plus fixed overheads. Id "doc1" with field "title" holding
        // "Hello": 72 + 58 + 50 = 180. Non-text values count 32 each.
        long size = 64 + (id == null ? 0 : 2L * id.length());
        for (IngestField field : fields.values()) {
            size += 48 + 2L * field.getName().length();
            for (IngestFieldValue v : field) {
                Object o = v.getValue();
                size += o instanceof CharSequence ? 40 + 2L * ((CharSequence) o).length() : 32;
            }
        }
        return size;
    }

    @Override
    public String toString() {
        return "IngestDocument[id=" + id + ", mode=" + mode + ", fields=" + fields.values() + "]";
    }
}
