/*
 * Holds a growable list of document ids from one table, each paired at the same index with an
 * optional nested ChildDocuments. aggregate writes each doc's fields to the builder and then
 * descends into its children, depth first in insertion order. getTree asks the builder for one
 * child document per doc, passing the nested children along.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;
import java.util.Arrays;

/**
 * This class is not thread safe.
 */
public final class TreeDocuments extends ChildDocuments {

    private final int tableId;
    private int size = 0;
    /**
     * docs and children are parallel arrays and only the first size slots are used. Both stay null
     * until the first add when the one-argument constructor is used.
     */
    private int[] docs = null;
    private ChildDocuments[] children = null;

    public TreeDocuments(int tableId) {
        this.tableId = tableId;
    }

    public TreeDocuments(int tableId, int capacity) {
        this.tableId = tableId;
        docs = new int[capacity];
        children = new ChildDocuments[capacity];
    }

    /**
     * Growth sets the length to size*3/2+1. For example, full arrays of length 4 grow to 7, and
     * length 0 grows to 1, so each add gains at least one slot.
     */
    private void ensureCapacity(int newSize) {
        if (docs == null) {
            docs = new int[newSize];
            children = new ChildDocuments[newSize];
        } else {
            if (docs.length < newSize) {
                docs = Arrays.copyOf(docs, size * 3 / 2 + 1);
                // children is resized to the new docs length so the two arrays stay parallel.
                children = Arrays.copyOf(children, docs.length);
            }
        }
    }

    public void add(int doc, ChildDocuments childDocs) {
        ensureCapacity(size + 1);
        docs[size] = doc;
        children[size] = childDocs;
        ++size;
    }

    public void aggregate(RowDocumentBuilder builder) throws IOException {
        for (int i = 0; i < size; ++i) {
            builder.addResultFields(tableId, docs[i]);
            final ChildDocuments childDocs = children[i];
            if (childDocs != null) {
                childDocs.aggregate(builder);
            }
        }
    }

    public void getTree(RowDocumentBuilder builder, SearchDocument parent) throws IOException {
        for (int i = 0; i < size; ++i) {
            parent.addChildDocument(builder.getTree(tableId, docs[i], children[i]));
        }
    }

}
