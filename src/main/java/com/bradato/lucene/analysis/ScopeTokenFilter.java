package com.bradato.lucene.analysis;

import com.bradato.lucene.index.document.TokenStreamField;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestDocument;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.index.TermsAttribute;

/**
 * Tokenizing token stream filter for scope tracking.
 */
public final class ScopeTokenFilter extends TokenFilter {
	
	/**
	 * Scope terms storage instance for current scope fields.
	 */
	private final ScopeTerms scopeTerms = new ScopeTerms();

	/**
	 * Stack of scope nodes.
	 */
	private ScopeTerms.Node stack = null;
	
	/**
	 * Current position since last call to reset().
	 */
	private int position = 0;
	
	/**
	 * Position increment accumulated over consumed scope tokens.
	 */
	private int incAdjust = 0;
	
	/**
	 * The current scope depth value (at 0 if no parent scope names).
	 */
	private int scopeDepth = 0;

	/**
	 * The scope name for the current input stream (if specified).
	 */
	private String scope = null;
	
	/**
	 * The document ProcessingResult instance for warnings and errors or null.
	 */
	private ProcessingResult result = null;
	
	/**
	 * Term attribute.
	 */
	private final CharTermAttribute termAttr;
	
	/**
	 * Offset attribute
	 */
	private final OffsetAttribute offsetAttr;

	/**
	 * Position increment attribute.
	 */
	private final PositionIncrementAttribute posIncAttr;
	
	/**
	 * The token flags attribute.
	 */
	private final TokenFlags flagsAttr;
	
	/**
	 * Terms attribute.
	 */
	private final TermsAttribute termsAttr;
	
	/**
	 * Creates a new ScopeTokenFilter instance for the specified source stream. 
	 */
	public ScopeTokenFilter(final TokenStream input) {
		super(input);
		
		// Save term buffer attribute
		this.termAttr = (CharTermAttribute) this.addAttribute(CharTermAttribute.class);

		// Save the offset attribute
		this.offsetAttr = (OffsetAttribute) this.addAttribute(OffsetAttribute.class);

		// Save the position increment attribute
		this.posIncAttr = (PositionIncrementAttribute) this.addAttribute(PositionIncrementAttribute.class);
		
		// Save the token flags attribute
		this.flagsAttr = (TokenFlags) this.addAttribute(TokenFlags.class);
		
		// Save the terms attribute
		this.termsAttr = (TermsAttribute) this.addAttribute(TermsAttribute.class);
	}
	
	/**
	 * Sets the ProcessingResult instance for the current document.
	 */
	public void setProcessingResult(final ProcessingResult result) {
		this.result = result;
	}
	
	/**
	 * Sets the optional scope name.
	 */
	public void setScopeName(final String scope) {
		this.scope = scope;
	}

	/**
	 * Resets required instance values based on the input tokens stream type.
	 */
	public ScopeTokenFilter reset(final TokenStreamField source) {
		this.setProcessingResult(source.getProcessingResult());
		this.setScopeName(source.getScopeName());
		return this;
	}

	
	/**
	 * Resets this instance for reuse.
	 */
	@Override
	public void reset() throws IOException {
		super.reset();
		// Starts at -1 so that the first token's increment of 1 puts it at position 0.
		this.position = -1;
		this.incAdjust = 0;
		// A named source stream counts as an enclosing scope, so nested scopes start at depth 2.
		this.scopeDepth = (this.scope != null) ? 1 : 0;
		this.stack = null;
		this.scopeTerms.reset();
		this.termsAttr.setTerms(null);
	}

	/**
	 * Pops the current matching scope node.
	 */
	private ScopeTerms.Node pop(final CharSequence scope) {
		if (this.stack != null) {
			// The nearest open scope with the name is removed even if it is not on top, so
			// unbalanced nesting still closes the right node.
			if (this.stack.name.contentEquals(scope)) {
				final ScopeTerms.Node node = this.stack;
				this.stack = this.stack.next;
				node.next = null;
				return node;
			} else {
				ScopeTerms.Node n = this.stack;
				while (n.next != null) {
					final ScopeTerms.Node f = n.next;
					if (f.name.contentEquals(scope)) {
						n.next = f.next;
						f.next = null;
						return f;
					} else {
						n = f;
					}
				}
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Updates the current node span, and stores the value in the current scope terms.
	 */
	private void indexScope(final ScopeTerms.Node node) {
		// Span counts positions from the scope start through the last token seen; a scope with no
		// tokens inside gets span 0 or less and is dropped.
		node.span = this.position - node.position + 1;
		node.endOffset = this.offsetAttr.startOffset();
		if (node.span > 0) {
			this.scopeTerms.add(node);
		}
	}

	/**
	 * Advance to the next token in this stream.
	 */
	@Override
	public boolean incrementToken() throws IOException {
		while (this.input.incrementToken()) {
			// Get the token type, and increment the position
			final TokenType type = this.flagsAttr.getTokenType();
			final int inc = this.posIncAttr.getPositionIncrement();
			// Scope markers are swallowed, so their increments are carried over to the next real
			// token to keep later positions the same.
			this.incAdjust += inc;
			this.position += inc;
			if (type == TokenType.SCOPE_START) {
				this.scopeDepth++;
				// Push the current node handle, get the new start position, and save the start
				final ScopeTerms.Node current = new ScopeTerms.Node();
				current.name = this.termAttr.toString();
				current.position = this.position;
				current.startOffset = this.offsetAttr.startOffset();
				current.depth = this.scopeDepth;
				current.next = this.stack;
				this.stack = current;
			} else if (type == TokenType.SCOPE_END) {
				final CharSequence scope = this.termAttr;
				final ScopeTerms.Node node = this.pop(scope);
				if (node != null) {
					this.indexScope(node);
					// Depth is only lowered when a matching start was found, so a stray end tag
					// leaves depth unchanged.
					this.scopeDepth--;
				} else {
					// log an error message
					if (this.result != null) {
						this.result.warn((IngestDocument) null, new BradatoException(scope.toString(), IndexEngineError.MISSING_START_ELEMENT, null, "Missing START_ELEMENT token for scope '%s'", this.termAttr));
					}
				}
			} else {
				this.posIncAttr.setPositionIncrement(this.incAdjust);
				this.incAdjust = 0;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Finish scope parsing and empty the stack to ensure that
	 * all scope start tokens have corresponding end tokens.
	 */
	@Override
	public void end() throws IOException {
		super.end();
		
		// drain any remaining scope nodes from the stack
		while (this.stack != null) {
			final ScopeTerms.Node node = this.stack;
			// Log an error for the unterminated node
			if (this.result != null) {
				this.result.warn((IngestDocument) null, new BradatoException(node.name, IndexEngineError.MISSING_END_ELEMENT, null, "Missing END_ELEMENT token for scope '%s'", node.name));
			}
			// Drain the node and index it
			this.stack = node.next;
			node.next = null;
			this.indexScope(node);
		}
		
		// check for the source filter name token
		if (this.scope != null) {
			final ScopeTerms.Node node = new ScopeTerms.Node();
			node.name = this.scope;
			node.startOffset = 0;
			node.position = 0;
			node.span = this.position + 1;
			node.endOffset = this.offsetAttr.endOffset();
			node.depth = 1;
			this.scopeTerms.add(node);
		}

		// Add the default full-span default name token
		final ScopeTerms.Node node = new ScopeTerms.Node();
		node.name = ".";
		node.startOffset = 0;
		node.position = 0;
		// The "." scope covers the whole stream, so a document always has at least one scope term
		// and size() is never zero here.
		node.span = this.position + 1;
		node.endOffset = this.offsetAttr.endOffset();
		node.depth = 0;
		this.scopeTerms.add(node);
		
		/* Attach the scope terms if any were collected */
		if (this.scopeTerms.size() > 0L) {
			this.termsAttr.setTerms(this.scopeTerms);
		}
	}

	/**
	 * Closes this filter instance.
	 */
	@Override
	public void close() throws IOException {
		super.close();
		this.result = null;
		this.stack = null;
		this.scopeTerms.reset();
		this.termsAttr.setTerms(null);
	}
}
