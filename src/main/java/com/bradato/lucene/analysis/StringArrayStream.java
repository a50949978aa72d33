package com.bradato.lucene.analysis;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * A <code>StringArrayStream</code> creates a token stream from
 * an array of string values.
 */
public final class StringArrayStream extends TokenStream {
	
	/**
	 * Length of string values.
	 */
	private int length;
	
	/**
	 * Current array values.
	 */
	private String[] values = null;
	
	/**
	 * Current position in array.
	 */
	private int current = 0;
	
	/**
	 * Term attribute.
	 */
	private final CharTermAttribute term;

	/**
	 * Increment attribute.
	 */
	private final PositionIncrementAttribute increment;
	
	/**
	 * Creates a new StringArrayStream.
	 */
	private StringArrayStream() {
		// Save the term buffer attribute
		this.term = (CharTermAttribute) this.addAttribute(CharTermAttribute.class);
		
		// Save the increment attribute
		this.increment = (PositionIncrementAttribute) this.addAttribute(PositionIncrementAttribute.class);
	}
	
	/**
	 * Constructs a new StringArrayStream instance, or resets the source string values.
	 */
	public static StringArrayStream valueOf(TokenStream reuse, String... values) {
		// Uses the whole array; the other overload lets a caller pass a larger array with only the
		// first length entries used.
		return valueOf(reuse, values, values.length);
	}
	
	/**
	 * Constructs a new StringArrayStream instance, or resets the source string values.
	 */
	public static StringArrayStream valueOf(TokenStream reuse, String[] values, int length) {
		
		// Create the reusable string array token stream
		final StringArrayStream source = (reuse instanceof StringArrayStream) ? (StringArrayStream) reuse : new StringArrayStream();
		
		// Set the array and its length
		source.values = values;
		// length must not exceed values.length, or incrementToken reads past the array.
		source.length = length;

		// return the source instance
		return source;
	}

	/**
	 * Resets this stream to the beginning.
	 */
	@Override
	public void reset() {
		this.current = 0;
	}

	/**
	 * Consumes the next token from the input stream.
	 */
	@Override
	public boolean incrementToken() {
		// Skip and return the first non-null string value
		while (this.current < this.length) {
			// Null entries are skipped without a position gap, since the next token still gets
			// increment 1.
			final String value = values[this.current++];
			if (value != null) {
				this.clearAttributes();
				this.increment.setPositionIncrement(1);
				this.term.setEmpty().append(value);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Closes this stream and clear source references.
	 */
	@Override
	public void close() {
		this.values = null;
	}

}
