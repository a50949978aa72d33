package com.bradato.lucene.analysis;

import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.util.WildcardUtils;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Token filter for generating prefix wildcard tokens.
 *
 */
public final class PrefixWildcardFilter extends TokenFilter {
	
	/**
	 * Term buffer attribute.
	 */
	private final CharTermAttribute term;

	/**
	 * Token flags attribute.
	 */
	private final TokenFlags flags;

	/**
	 * Positional increment attribute.
	 */
	private final PositionIncrementAttribute increment;
	
	/**
	 * The number of characters between wildcard tokens.
	 */
	private final int step;

	/**
	 * The source text for the current token.
	 */
	private final char[] sourceText;
	
	/**
	 * The generation position offset for the next wildcard token.
	 */
	private int offset = 0;
	
	/**
	 * The current term length
	 */
	private int length = 0;

	/**
	 * Create a new PrefixWildcardFilter instance for the specified source stream.
	 *
	 * @param input  the input token stream
	 * @param step  the wildcard token generation step size
	 * @param maxLength  the maximum prefix length
	 */
	public PrefixWildcardFilter(final TokenStream input, final int step, final int maxLength) {
		super(input);
		if (step < 1)
			throw new IllegalArgumentException("Step must be > 0: Was " + step);

		// save the step size
		this.step = step;

		// Save the current term for match expansion
		// The max match length is limited to 64 characters
		// sourceText.length + 1 is used as the "no wildcard pending" sentinel value
		this.sourceText = new char[Math.min(64, maxLength)];
		// Any offset beyond sourceText.length means no prefix tokens are left to emit for the
		// current term.
		this.offset = this.sourceText.length + 1;

		// Save the term buffer
		this.term = (CharTermAttribute) this.addAttribute(CharTermAttribute.class);

		// Save the flags attribute
		this.flags = (TokenFlags) this.addAttribute(TokenFlags.class);

		// Save the increment attribute
		this.increment = (PositionIncrementAttribute) this.addAttribute(PositionIncrementAttribute.class);
	}

	/**
	 * Advances to the next token using either the next prefix wildcard token
	 * or token from the source stream.
	 *
	 * @return  true if another token was found
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public boolean incrementToken() throws IOException {

		// See if we have any wildcard tokens to generate
		if (this.offset <= sourceText.length) {
			
			// Inject a prefix wildcard token
			
			// Set increment to zero and set the wildcard query flag
			this.increment.setPositionIncrement(0);
			// Prefix tokens sit at the same position as the source term, so phrase positions are
			// unchanged.
			this.flags.setWildcard();

			// Encode the substring length as the prefix code
			final char[] buffer = this.term.buffer();
			// The prefix code occupies the first four chars of the term buffer, which is why the
			// copied characters start at index 4.
			WildcardUtils.prefixCode(buffer, this.offset);
			
			// Write value to the term buffer (offset by four to leave space for the prefix code)
			if (this.length <= this.offset) {
				for (int i = 0; i < this.length; ++i) {
					buffer[4 + i] = sourceText[i];
				}
				// Length uses this.length uncapped, but sourceText holds at most its own length;
				// for terms longer than the cap this branch never runs because offset stops past
				// the cap first.
				this.term.setLength(4 + this.length);
				this.offset = this.sourceText.length + 1;
			} else {
				for (int i = 0; i < this.offset; ++i) {
					buffer[4 + i] = sourceText[i];
				}
				this.term.setLength(this.offset + 4);
				this.offset += this.step;
			}
			
			// Return the wildcard token
			return true;

		} else {
			// Load the next token from the source stream
			if (this.input.incrementToken()) {
				
				// Setup match source if this token is an exact match and active
				if (this.flags.isStandardTerm()) {
					this.length = this.term.length();
					// The first prefix is step characters long; the full term itself was already
					// returned unchanged.
					this.offset = this.step;
					final int maxOffset = Math.min(this.sourceText.length, length); 
					// resizeBuffer makes room for the four-char prefix code later written in
					// front, while the first maxOffset chars are saved before being overwritten.
					System.arraycopy(term.resizeBuffer(4 + maxOffset),  0,  this.sourceText,  0,  maxOffset);
				}
				// Return token
				return true;
			} else {
				// Signal end of stream
				return false;
			}
		}
	}
	
	/**
	 * Reset this instance for reuse.
	 */
	@Override
	public void reset() throws IOException {
		// reset the source filter
		super.reset();
		this.length = 0;
		// Clears any pending prefix tokens left from an earlier stream.
		this.offset = this.sourceText.length + 1;
	}
	
	/**
	 * Conditionally adds a <code>PrefixWildcardFilter</code> for the specified stream based on
	 * the field properties instance.
	 *
	 * @param stream  the source stream
	 * @param properties  the field properties
	 * @return the wrapped stream
	 */
	public static TokenStream wrap(final TokenStream stream, final FieldProperties properties) {
		// A zero or negative step or max length disables prefix tokens and returns the stream
		// unchanged.
		if ((properties.wildcardStep > 0) && (properties.wildcardMaxLength > 0)) {
			return new PrefixWildcardFilter(stream, properties.wildcardStep, properties.wildcardMaxLength);
		} else {
			return stream;
		}
	}
}
