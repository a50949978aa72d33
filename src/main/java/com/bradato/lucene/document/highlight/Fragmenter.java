/*
 * Turns a document's sorted matches and stored text into highlight fragments that go to a
 * FieldCollector; each subclass supplies the fragment step and may also wrap the field argument or
 * report merging and scoring. The shared helper addScopes walks the term vector's scope-span terms
 * for the current document and stamps their offsets onto every fragment: as separators in TEXT
 * mode, or as named scopes with a depth in XML and HTML modes.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.LuceneConstants;
import com.bradato.lucene.analysis.PayloadReader;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.lucene.util.BytesRefUtils;
import com.bradato.sdk.search.HighlightMode;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public abstract class Fragmenter {
	/**
	 * Scope-span terms share this prefix, so seeking to it lands on the first such term in sorted
	 * term order.
	 */
	private static final BytesRef scopePrefixTerm = new BytesRef(LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX);
	private final HighlightMode scopeMode;
	
	public Fragmenter(HighlightMode scopeMode) {
		this.scopeMode = scopeMode;
	}

	/**
	 * By default the argument passes through unchanged and the encoder is not used.
	 */
	public FieldArgument getArgument(FieldArgument arg, Encoder encoder) { return arg; }
	
	/**
	 * Only XML, HTML and TEXT modes annotate scopes; any other mode makes addScopes return at
	 * once.
	 */
	protected boolean isAnnotateScopes() {
		switch (scopeMode) {
		case XML:
		case HTML:
		case TEXT:
			return true;
		default:
			return false;
		}
	}
	
	public abstract void fragment(int port, int doc, VectorReader reader, List<Match> matches, StoredValues text, Encoder encoder, FieldCollector sink, int sinkId) throws IOException;

	public boolean isMergeFragments() { return false; }
	
	public boolean isScoring() { return false; }
	
	protected void addScopes(VectorReader reader, Fragment[] fragments) throws IOException {
		if (reader == null || fragments.length == 0 || !isAnnotateScopes()) return;
		PayloadReader payload = new PayloadReader();
		Terms terms = reader.terms();
		TermsEnum iter = terms.iterator();
		PostingsEnum docs = null;
		// END means no term sorts at or after the prefix, so the vector holds no scope spans.
		if (iter.seekCeil(scopePrefixTerm) == TermsEnum.SeekStatus.END) return;
		BytesRef term = iter.term(); 
		// Terms are sorted, so the first term without the prefix ends the run of scope terms and
		// stops the loop.
		while (term != null && BytesRefUtils.startsWith(term, scopePrefixTerm)) {
			// The scope name is whatever term text follows the prefix.
			String scope = term.utf8ToString().substring(LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX.length()); 
			// The postings enum is reused across terms; offsets give each span's range and
			// payloads carry its depth.
			docs = iter.postings(null, docs, PostingsEnum.OFFSETS | PostingsEnum.PAYLOADS);
			// advance returns a later doc id when the term is absent from the reader's current
			// document, and the term is then skipped.
			if (docs.advance(reader.doc()) == reader.doc()) {
				int freq = docs.freq();
				for (int i = 0; i < freq; i++) {
					docs.nextPosition();
					int start = docs.startOffset();
					int end = docs.endOffset();
					// Zero-length spans are ignored.
					if (start < end) {
						// TEXT mode marks only the span start as a separator and never reads the
						// payload.
						if (scopeMode == HighlightMode.TEXT) {
							for (Fragment f : fragments) 
								f.addSeparator(start);
						}else {
							payload.load(docs.getPayload());
							for (Fragment f : fragments) 
								f.addScope(scope, start, end, payload.scopeDepth());
						}
					}
				}
			}
			
			term = iter.next();
		}
	}
}
