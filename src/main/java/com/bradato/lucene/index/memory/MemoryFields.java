/*
 * Keeps the terms of one in-memory document keyed by field name, creating each field on first use.
 * Every field gets its own term hash, but all of them write into the one byte block builder taken
 * from the indexer at construction. They also share a single histogram. close() closes that
 * builder and then empties the map, so the storage of every field is released at once.
 */
package com.bradato.lucene.index.memory;

import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.ByteTermHash;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexOptions;

/**
 * A simple hash Map containing all fields.
 */
public final class MemoryFields extends Fields implements Closeable {
    private final Map<String, MemoryTerms> fields = new HashMap<>();

    private final MemoryIndexer indexer;

    private final ByteBlockBuilder blockPool;

    // shared among fields
    private final ByteTermHash.Hist hist = new ByteTermHash.Hist();

    public MemoryFields(final MemoryIndexer indexer) {
        this.indexer = indexer;
        // One builder per instance. Each field's ByteTermHash allocates from it, so it has to
        // outlive all fields until close().
        blockPool = indexer.newByteBlockBuilder();
    }

    @Override
    public Iterator<String> iterator() {
        return fields.keySet().iterator();
    }

    @Override
    public MemoryTerms terms(final String field) {
        return fields.get(field);
    }

    public int size() {
        return fields.size();
    }

    @Override
    public void close() {
        blockPool.close();
        fields.clear();
    }

    // returns the existing field or creates one; positional options get a field that keeps positions
    public MemoryTerms createField(final String fieldName, final IndexOptions options) {
        // The options only matter when the field is first created. A later call with different
        // options returns the field as it was first built.
        MemoryTerms field = fields.get(fieldName);
        if (field == null) {
            final ByteTermHash hash = new ByteTermHash(indexer, blockPool);
            // Both positional index options get a MemoryProxField. Any other option, including
            // DOCS, gets a plain MemoryTerms.
            if (options == IndexOptions.DOCS_AND_FREQS_AND_POSITIONS) {
                field = new MemoryProxField(fieldName, hash, hist);
            } else if (options == IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS ) {
                field = new MemoryProxField(fieldName, hash, hist);
            } else {
                field = new MemoryTerms(fieldName, hash, hist);
            }
            fields.put(fieldName, field);
        }
        return field;
    }
}
