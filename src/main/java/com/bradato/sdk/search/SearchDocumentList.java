package com.bradato.sdk.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A page of result documents: the documents returned, where the page starts among all results,
 * how many results were found, and the best score.
 */
public class SearchDocumentList implements Serializable, Iterable<SearchDocument> {

    private static final long serialVersionUID = 1L;

    private final ArrayList<SearchDocument> documents;
    /**
     * Starts at 0, not -1. It only becomes -1 when set so.
     */
    private long numberFound;
    private long offset;
    private float maxScore;

    public SearchDocumentList() {
        // Default capacity of 10 documents. The list grows past it as needed.
        this(10);
    }

    public SearchDocumentList(int capacity) {
        documents = new ArrayList<SearchDocument>(capacity);
    }

    public void add(SearchDocument document) {
        documents.add(document);
    }

    public SearchDocument get(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1.
        return documents.get(index);
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<SearchDocument> iterator() {
        return documents.iterator();
    }

    /** All results found, also those not on this page; -1 when unknown. */
    public long getNumberFound() {
        return numberFound;
    }

    public void setNumberFound(long numberFound) {
        this.numberFound = numberFound;
    }

    /** The position of the first document among all results. */
    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public float getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(float maxScore) {
        this.maxScore = maxScore;
    }

    @Override
    public String toString() {
        return "found=" + numberFound + ", offset=" + offset + ", " + documents;
    }
}
