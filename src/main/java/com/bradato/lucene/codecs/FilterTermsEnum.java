/*
 * Passes every TermsEnum call to a replaceable delegate, so subclasses override only the methods
 * they need to change. The delegate can be given at construction or swapped later through either
 * reset, which returns this same object; one instance can therefore be built first and pointed at
 * a real enum later, or reused for another field's Terms. While no delegate is set, iter is null
 * and any delegated call throws NullPointerException.
 */
package com.bradato.lucene.codecs;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Implements a filtered {@link TermsEnum}, which could be cloned and then reset 
 * to defer a filtered Enum lookup.
 * 
 */
public abstract class FilterTermsEnum extends TermsEnum {

    /** The real TermsEnum which we will delegate to. */
    protected TermsEnum iter = null;

    /** Creates without delegate; set one using reset */
    public FilterTermsEnum() {
    }
    
    /** Initializes with delegate */    
    public FilterTermsEnum(TermsEnum iter) {
        this.iter = iter;
    }
    
    /** Set delegate and return this filter chain. */
    public TermsEnum reset(TermsEnum terms) {
        this.iter = terms;
        return this;
    }

    @Override
    public AttributeSource attributes() {
        return iter.attributes();
    }


    /**
     * Asks terms for a fresh iterator rather than reusing the current delegate, then installs it
     * through reset(TermsEnum).
     */
    public TermsEnum reset(Terms terms) throws IOException {
        return this.reset(terms.iterator());
    }
    
    @Override
    public BytesRef next() throws IOException {
        return iter.next();
    }

    @Override
    public boolean seekExact(BytesRef text) throws IOException {
        return iter.seekExact(text);
    }

    @Override
    public SeekStatus seekCeil(BytesRef text) throws IOException {
        return iter.seekCeil(text);
    }

    @Override
    public void seekExact(long ord) throws IOException {
        iter.seekExact(ord);
    }

    @Override
    public void seekExact(BytesRef term, TermState state) throws IOException {
        iter.seekExact(term, state);
    }

    @Override
    public BytesRef term() throws IOException {
        return iter.term();
    }

    @Override
    public long ord() throws IOException {
        return iter.ord();
    }

    @Override
    public int docFreq() throws IOException {
        return iter.docFreq();
    }

    @Override
    public long totalTermFreq() throws IOException {
        return iter.totalTermFreq();
    }

    /**
     * Hands reuse straight to the delegate, so the PostingsEnum returned is the delegate's own and
     * is not wrapped by this filter; FilterPositionsEnum gives a way to wrap it.
     */
    @Override
    public PostingsEnum postings(Bits liveDocs, PostingsEnum reuse, int flags) throws IOException {
        return iter.postings(liveDocs, reuse, flags);
    }

    @Override
    public TermState termState() throws IOException {
        return iter.termState();
    }
}
