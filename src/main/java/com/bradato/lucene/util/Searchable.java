package com.bradato.lucene.util;

import java.io.IOException;

/**
 * Implemented by something that can rank a document against its current top.
 */
public interface Searchable {
    /**
     * Compares the given document against the current top.
     * 
     * @param doc the document id
     * @throws IOException if there is a problem reading from an index
     */
    public int compareTop(int doc) throws IOException;
}
