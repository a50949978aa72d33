/*
 * Presents one document as a Lucene leaf reader. It reports exactly one document with id 0, no
 * deletions, no field infos, no stored fields, no doc values or norms, and an idf of 1 for every
 * term. Term vectors for any document id come from fields(), which returns null here, so a
 * subclass supplies its postings by overriding fields(). The listener, integrity and close hooks
 * do nothing.
 */
package com.bradato.lucene.index.memory;

import java.io.IOException;

import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public abstract class DocumentIndexReader extends LeafReader {
    @Override
    public void addCoreClosedListener(final CoreClosedListener listener) {
    }

    @Override
    public void removeCoreClosedListener(final CoreClosedListener listener) {
    }

    @Override
    public final void checkIntegrity() {
    }

    @Override
    public FieldInfos getFieldInfos() {
        // An empty FieldInfos, so callers that inspect field metadata see no fields even when
        // fields() returns postings.
        return new FieldInfos(new FieldInfo[0]);
    }

    @Override
    public boolean hasDeletions() {
        return false;
    }

    @Override
    public int numDocs() {
        return 1;
    }

    @Override
    public int maxDoc() {
        return 1;
    }

    /**
     * The only valid id, since maxDoc() is 1.
     */
    public int doc() {
        return 0;
    }

    /**
     * Returns a constant 1 for any term, because with a single document there is no collection to
     * weigh terms against.
     */
    public float idf(final BytesRef term) throws IOException {
        return 1.0f;
    }

    @Override
    public Bits getLiveDocs() {
        // Null live docs tell Lucene that every document is live, which agrees with hasDeletions()
        // returning false.
        return null;
    }

    @Override
    public Bits getDocsWithField(final String field) {
        return null;
    }

    @Override
    public void document(final int docID, final StoredFieldVisitor visitor) throws IOException {
        // return empty document
    }

    @Override
    public Fields fields() {
        return null;
    }

    @Override
    public final Fields getTermVectors(final int docID) throws IOException {
        return fields();
    }


    @Override
    public NumericDocValues getNumericDocValues(final String field) throws IOException {
        return null;
    }

    public SortedNumericDocValues getSortedNumericDocValues(final String field) throws IOException {
        return null;
    }

    @Override
    public BinaryDocValues getBinaryDocValues(final String field) throws IOException {
        return null;
    }

    @Override
    public SortedDocValues getSortedDocValues(final String field) throws IOException {
        return null;
    }

    @Override
    public SortedSetDocValues getSortedSetDocValues(final String field) throws IOException {
        return null;
    }

    @Override
    public NumericDocValues getNormValues(final String field) throws IOException {
        return null;
    }

    @Override
    public void doClose() {
    }
}
