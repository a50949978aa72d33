package com.bradato.lucene.codecs;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Implements a filtered {@link PostingsEnum}, which could be cloned and then reset 
 * to defer a filtered Enum lookup.
 * 
 */
public abstract class FilterPositionsEnum extends PostingsEnum {

    /** The real postings enum which we will delegate to. */
    private PostingsEnum docs = null;
    
    /** Set delegate, and return this filter chain. */
    public PostingsEnum reset(PostingsEnum docs) {
        // Swaps the delegate without reallocating, so one filter instance can be reused across
        // terms.
        this.docs = docs;
        return this;
    }
    
    public PostingsEnum reset(TermsEnum terms, Bits liveDocs, int flags) throws IOException {
        // The current delegate is passed as the reuse argument, so the terms enum may recycle it;
        // a null delegate simply means no reuse.
        return this.reset(terms.postings(liveDocs, this.docs, flags));
    }

    @Override
    public long cost() {
        // Every method below throws NullPointerException until reset has been called.
        return docs.cost();
    }

    @Override
    public int docID() {
        return docs.docID();
    }

    @Override
    public int nextDoc() throws IOException {
        return docs.nextDoc();
    }

    @Override
    public int advance(int target) throws IOException {
        return docs.advance(target);
    }
    
    @Override
    public int freq() throws IOException {
        return docs.freq();
    }

    @Override
    public int nextPosition() throws IOException {
        return docs.nextPosition();
    }

    @Override
    public int startOffset() throws IOException {
        return docs.startOffset();
    }

    @Override
    public int endOffset() throws IOException {
        return docs.endOffset();
    }

    @Override
    public BytesRef getPayload() throws IOException {
        return docs.getPayload();
    }
}
