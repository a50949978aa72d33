/*
 * Cuts fragments around sorted matches. Each fragment starts a short margin before its first match
 * and runs at least fragmentSize characters; later matches it contains are added to it, and any
 * other match closes it into a bounded FragmentQueue and starts a new one. When the queue ends up
 * empty and fallback is on, the text is split from the start into consecutive pieces. The queued
 * fragments get scope annotations and go to the collector. The queue and builder are fields reused
 * across documents and are cleared after each one.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.aggregate.AggregateArgument;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class MatchFragmenter extends Fragmenter {
	@SuppressWarnings("unused")
	private static final BradatoLogger log = BradatoLogger.getLogger(MatchFragmenter.class);
	
	/**
	 * Number of characters of context kept before a fragment's first match.
	 */
	private static final int MARGIN = 6;
	
	protected final int fragmentSize;
	private final boolean mergeFragments;
	protected final boolean fallback;
	protected final FragmentQueue fragments;
	private final Tokenizer tokenizer;
	protected final FragmentBuilder fragment = new FragmentBuilder();
	private final String separator;
	private final int numFragments;
	
	public MatchFragmenter(HighlightMode mode, Teaser teaser, HighlightProperties properties, boolean fallback) {
		super(mode);
		this.fragmentSize = ObjectUtils.getDefault(teaser.getFragmentSize(), properties.fragmentSize);
		this.mergeFragments = ObjectUtils.getDefault(teaser.isMergeFragments(), properties.mergeFragments);
		this.separator = (String) ObjectUtils.getDefault(teaser.getSeparator(), properties.separator);
		this.tokenizer = properties.getTokenizer(teaser.getTokenizer());
		this.numFragments = ObjectUtils.getDefault(teaser.getNumFragments(), properties.numFragments);
		this.fallback = fallback;
		// The queue holds at most numFragments fragments.
		this.fragments = new FragmentQueue(this.numFragments);
	}
	
	@Override 
	public FieldArgument getArgument(FieldArgument arg, Encoder encoder) {
		// Wraps the argument so fragments are merged with this encoder, separator, merge flag and
		// count.
		return new AggregateArgument(arg, new FragmentMerger(encoder, this.separator, this.mergeFragments, this.numFragments));
	}
	
	@Override
	public boolean isMergeFragments() { return this.mergeFragments; }
	
	@Override
	public boolean isScoring() { return true; }
	
	
	private void init(Match match) {
		// Example with fragmentSize 100: a match at offsets 20 to 25 gives 14 to 114; one at 3
		// gives start 0; one spanning 10 to 300 gives 4 to 300.
		int startOffset = Math.max(0, match.startOffset - MARGIN);
		int endOffset = Math.max(startOffset + this.fragmentSize, match.endOffset);
		this.fragment.reset(match, startOffset, endOffset);
	}
	
	@Override
	public void fragment(int port, int doc, VectorReader reader, List<Match> matches, StoredValues text, Encoder encoder, FieldCollector sink, int sinkId) throws IOException {
		try {
			// maxOffset is an exclusive bound one past the text's last offset; matches ending at
			// or beyond it fall outside the stored text.
			int maxOffset = text.maxOffset() + 1;

			Iterator<Match> iter = matches.iterator();
			if (iter.hasNext()) {
				Match first = iter.next();
				// Because matches are sorted, the loop stops at the first one past the text; if
				// the first is already past it, no match fragments are built.
				if (first.endOffset < maxOffset) {
					init(first);
					while (iter.hasNext()) {
						Match next = iter.next();
						if (next.endOffset >= maxOffset) break;
						// A match the current fragment contains joins it; otherwise the current
						// fragment is queued and a new one starts at that match.
						if (this.fragment.contains(next)) {
							this.fragment.add(next);
						}else {
							this.fragments.insert(this.fragment, text, this.tokenizer);
							init(next);
						}
					}
					
					// Queues the last open fragment.
					this.fragments.insert(this.fragment, text, this.tokenizer);
				}
			}
			
			// Fallback runs only when nothing was queued, whether there were no matches or none
			// were kept.
			if (this.fallback && this.fragments.size() == 0) {
				int startOffset = 0;
				// Example with maxOffset 250 and size 100: pieces 0 to 100, 100 to 200 and 200 to
				// 250, or fewer if the queue stops accepting.
				while (this.fragments.available() && startOffset < maxOffset) {
					int endOffset = Math.min(maxOffset, startOffset + this.fragmentSize);
					this.fragment.reset(startOffset, endOffset);
					this.fragments.insert(this.fragment, text, this.tokenizer);
					startOffset = endOffset;
				}
			}
			
			output(port, doc, reader, encoder, sink, sinkId);
		}finally {
			// Clearing in finally leaves the queue empty for the next document even if output
			// throws.
			this.fragments.clear();
		}
	}
	
	protected void output(int port, int doc, VectorReader reader, Encoder encoder, FieldCollector sink, int sinkId) throws IOException {
		if (this.fragments.size() > 0) {
			Fragment[] result = this.fragments.toArray();
			// Scopes are added to all fragments before port and doc are stamped and each fragment
			// is sent.
			addScopes(reader, result);
			for (Fragment fragment : result) {
				fragment.port = port;
				fragment.doc = doc;
				sink.addFragment(sinkId, fragment); 
			}
		}
	}
}
