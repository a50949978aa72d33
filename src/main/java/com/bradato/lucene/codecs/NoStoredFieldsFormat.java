/*
 * Provides a stored fields format that keeps nothing: the writer accepts and drops every document
 * and field, and the reader reports no child resources and zero memory and visits no fields. Both
 * are stateless singletons shared by every segment and every format instance, so fieldsReader and
 * fieldsWriter ignore the directory, segment, field infos and context and open no files.
 */
package com.bradato.lucene.codecs;

import java.util.Collection;
import java.util.Collections;

import org.apache.lucene.codecs.StoredFieldsFormat;
import org.apache.lucene.codecs.StoredFieldsReader;
import org.apache.lucene.codecs.StoredFieldsWriter;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.util.Accountable;

/**
 * Empty StoredFields implementation.
 * <p>
 * Writing discards all stored fields, and reading visits nothing.
 */
public final class NoStoredFieldsFormat extends StoredFieldsFormat {
    /**
     * Shared across all segments and format instances, because neither instance keeps any state.
     */
    private static final StoredFieldsWriter STORED_FIELDS_WRITER = new NoStoredFieldsWriter();
    private static final StoredFieldsReader STORED_FIELDS_READER = new NoStoredFieldsReader();

    /** Sole constructor. */
    public NoStoredFieldsFormat() {
        // Nothing to setup
    }

    @Override
    public StoredFieldsReader fieldsReader(Directory directory, SegmentInfo si,
                                           FieldInfos fn, IOContext context) {
        return STORED_FIELDS_READER;
    }

    @Override
    public StoredFieldsWriter fieldsWriter(Directory directory, SegmentInfo si,
                                           IOContext context) {
        return STORED_FIELDS_WRITER;
    }

    /** Reader that returns no stored fields. */
    private final static class NoStoredFieldsReader extends StoredFieldsReader {
        public NoStoredFieldsReader() {
            // Nothing to setup
        }

        @Override public Collection<Accountable> getChildResources() {
            return Collections.emptyList();
        }

        /**
         * Nothing is on disk to verify, so the integrity check always passes.
         */
        @Override public void checkIntegrity() {}

        
        @Override public long ramBytesUsed() {
            return 0l;
        }

        /**
         * The visitor is never called, so a document loaded through this reader comes back with no
         * stored fields.
         */
        @Override public void visitDocument(int n, StoredFieldVisitor visitor) {}

        /**
         * Returning this instead of a copy works because there is no per-reader position or buffer
         * to separate.
         */
        @Override public StoredFieldsReader clone() {
            return this;
        }

        /**
         * A no-op, so the shared reader keeps working after any one segment closes it.
         */
        @Override public void close() {}
    }

    /** Writer that discards all stored fields. */
    private final static class NoStoredFieldsWriter extends StoredFieldsWriter {
        public NoStoredFieldsWriter() {
            // Nothing to setup
        }
        
        @Override public void startDocument() {}

        @Override
        public void writeField(FieldInfo info, IndexableField field) {
            // Discards the field
        }

        /**
         * numDocs is not checked against the documents started, since nothing is counted.
         */
        @Override public void finish(FieldInfos fis, int numDocs) {}

        @Override public void close() {}
    }
}
