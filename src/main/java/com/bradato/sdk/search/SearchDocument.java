package com.bradato.sdk.search;

import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A result document: its fields, in order, and for joins and collapsed results its child
 * documents. The id is the one given, or else the value of the ".id" field.
 */
public class SearchDocument implements Serializable, Iterable<SearchField> {

    private static final long serialVersionUID = 1L;

    public static final String ID_FIELD = ".id";
    public static final String SCORE_FIELD = ".score";

    private String id;
    private final LinkedHashMap<String, SearchField> fields = new LinkedHashMap<String, SearchField>();
    private RelevancyFeatureVector features;
    private SearchDocumentList childDocuments;
    private long totalChildren;

    public SearchDocument() {
    }

    public SearchDocument(String id) {
        this.id = id;
    }

    /**
     * An id set on the document wins over the ".id" field. The result is null when there is
     * neither.
     */
    public String getId() {
        if (id != null) {
            return id;
        }
        SearchFieldValue value = getFirstValue(ID_FIELD);
        return value != null ? value.stringValue() : null;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The relevancy score, from the ".score" field; 0 when it was not returned. */
    public float getScore() {
        SearchFieldValue value = getFirstValue(SCORE_FIELD);
        if (value == null || value.getValue() == null) {
            return 0f;
        }
        Object v = value.getValue();
        // Number values convert directly. Anything else is parsed from its text, so a date or
        // other non-numeric text throws NumberFormatException.
        return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(value.stringValue());
    }

    /** Adds a value to the named field, creating the field when needed. */
    public void addValue(String field, Object value) {
        // Values of an existing field are appended to, never replaced. New fields go after the
        // ones already present.
        SearchField f = fields.get(field);
        if (f == null) {
            f = new SearchField(field);
            fields.put(field, f);
        }
        f.addValue(value);
    }

    public SearchField getField(String name) {
        return fields.get(name);
    }

    /** The first value of the named field, or null. */
    public SearchFieldValue getFirstValue(String name) {
        SearchField f = fields.get(name);
        return f != null ? f.getFirstValue() : null;
    }

    /** Adds the field, replacing one of the same name. */
    public void setField(SearchField field) {
        // Replacing a field of the same name keeps its original position in the field order, as
        // LinkedHashMap.put does for an existing key.
        fields.put(field.getName(), field);
    }

    public SearchField removeField(String name) {
        return fields.remove(name);
    }

    @Override
    public Iterator<SearchField> iterator() {
        return fields.values().iterator();
    }

    /** The relevancy feature values computed for the document, or null. */
    public RelevancyFeatureVector getFeatures() {
        return features;
    }

    public void setFeatures(RelevancyFeatureVector features) {
        this.features = features;
    }

    /** The child documents, or null when there are none. */
    public SearchDocumentList getChildDocuments() {
        return childDocuments;
    }

    public void setChildDocuments(SearchDocumentList children) {
        this.childDocuments = children;
    }

    public void setChildDocuments(SearchDocument[] children) {
        // Children must not be null. Every given child is returned, so the number found equals the
        // array length. getTotalChildren is not changed.
        SearchDocumentList list = new SearchDocumentList(children.length);
        for (SearchDocument child : children) {
            list.add(child);
        }
        list.setNumberFound(children.length);
        this.childDocuments = list;
    }

    public void addChildDocument(SearchDocument child) {
        if (childDocuments == null) {
            childDocuments = new SearchDocumentList();
        }
        childDocuments.add(child);
        // The number found follows the list size after each add, e.g. 3 after the third child.
        // getTotalChildren is kept separately and not updated here.
        childDocuments.setNumberFound(childDocuments.size());
    }

    /** How many children matched, of which the child documents are the ones returned. */
    public long getTotalChildren() {
        return totalChildren;
    }

    public void setTotalChildren(long totalChildren) {
        this.totalChildren = totalChildren;
    }

    @Override
    public String toString() {
        return "SearchDocument(" + getId() + ", " + fields.values() + ")";
    }
}
