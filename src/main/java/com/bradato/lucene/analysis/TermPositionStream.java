package com.bradato.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsAttribute;

/**
 * Special-case TokenStream for allowing injection of a specialized
 * set of token positions.
 */

public class TermPositionStream extends TokenStream {
	
	 /**
	  * Thread-specific instances of the term position stream.
	  */
	 private static final ThreadLocal<TermPositionStream> INSTANCES = new ThreadLocal<TermPositionStream>() {
		 @Override
		 protected TermPositionStream initialValue() {
			 return new TermPositionStream();
		 }
	 };
	
	/**
	 * Attribute for attaching the the Terms instance as the token invert terms.
	 */
	private final TermsAttribute invertTerms;
	
	/**
	 * The current source terms instance.
	 */
	private Terms terms = null;
	
	/**
	 * Creates a new <code>TermPositionStream</code> stream instance.
	 */
	private TermPositionStream() {
		// Save the invert terms attribute
		this.invertTerms = (TermsAttribute) this.addAttribute(TermsAttribute.class);
	}
	
	/**
	 * Resets this instance with a new set of terms.
	 */
	public TermPositionStream reset(final Terms terms) {
		this.terms = terms;
		return this;
	}

	/**
	 * Resets this stream to the beginning.
	 */
	@Override
	public final void reset() throws IOException {
		this.invertTerms.setTerms(null);
	}


	/**
	 * Advance to the next token in this stream.
	 */
	@Override
	public final boolean incrementToken() throws IOException {
		// The stream holds no tokens; its only content is the Terms attached in end().
		return false;
	}
	
	@Override
	public void end() {
		// The terms are attached only at end so that they are read once the token stream is
		// finished.
		this.invertTerms.setTerms(this.terms);
	}
	
	@Override
	public void close() {
		this.invertTerms.setTerms(null);
		this.terms = null;
	}
	
	/**
	 * Returns a thread-specific instance of the term position stream.
	 */
	public static TermPositionStream getInstance(Terms terms) {
		return INSTANCES.get().reset(terms);
	}
}
