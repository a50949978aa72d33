package com.bradato.lucene.analysis;

import com.bradato.lucene.LuceneConstants;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * Terms implementation for special scope search fields.
 */
public class ScopeTerms extends Terms {
	
	/**
	 * Map of root scope nodes.
	 */
	private Map<String, Root> scopes = new TreeMap<>();
	
	/**
	 * Returns the number of documents that have at least one term for this
	 * field, or -1 if this measure isn't stored by the codec.  Note that,
	 * just like other term measures, this measure does not take deleted
	 * documents into account.
	 */
	@Override
	public int getDocCount() {
		// These terms always describe a single in-memory document, so each term occurs in exactly
		// one document.
		return 1;
	}

	/**
	 * Returns the number of terms for this field, or -1 if this measure
	 * isn't stored by the codec.  Note that, just like other term measures,
	 * this measure does not take deleted documents into account.
	 */
	@Override
	public long size() {
		return this.scopes.size();
	}

	/**
	 * Returns the sum of TermsEnum.docFreq() for all terms in this field, or
	 * -1 if this measure isn't stored by the codec (or if this fields omits
	 * frequencies). Note that, just like other term measures, this measure
	 * does not take deleted documents into account.
	 */
	@Override
	public long getSumDocFreq() {
		// Each scope name is one term appearing in one document, so the doc frequency sum equals
		// the term count.
		return this.scopes.size();
	}

	/**
	 * Returns the sum of TermsEnum.totalTermFreq() for all terms in this
	 * field, or -1 if this measure isn't stored by the codec (or if this
	 * fields omits frequencies). Note that, just like other term measures,
	 * this measure does not take deleted documents into account.
	 */
	@Override
	public long getSumTotalTermFreq() {
		return -1;
	}

	/**
	 * Returns true if documents in this field store frequencies for each term.
	 */
	@Override
	public boolean hasFreqs() {
		return true;
	}

	/**
	 * Returns true if documents in this field store positions for each term.
	 */
	@Override
	public boolean hasPositions() {
		return true;
	}

	/**
	 * Returns true if documents in this field store offsets for each term.
	 */
	@Override
	public boolean hasOffsets() {
		return true;
	}

	/**
	 * Returns true if documents in this field store payloads for each term.
	 */
	@Override
	public boolean hasPayloads() {
		return true;
	}

	/**
	 * Returns a TermsEnum that iterates over all terms.
	 */
	@Override
	public TermsEnum iterator() {
		// Terms come out in TreeMap order, sorted by scope name as a String, which drives the term
		// order seen by the indexer.
		return new ScopeTermsEnum();
	}
	
	/**
	 * Adds a scope node to this instance.
	 */
	public void add(final Node node) {
		
		// If there is a root node for this scope, append a node to its list
		final Root root = this.scopes.get(node.name);
		if (root == null) {
			// The first node for a name becomes the root; later nodes with that name are merged
			// into its sorted list.
			this.scopes.put(node.name, new Root(node));
		} else {
			root.append(node);
		}
		
	}

	/**
	 * Resets this instance so it may be re-used.
	 */
	public void reset() {
		this.scopes.clear();
	}

	/**
	 * Static comparator for scope nodes.
	 */
	private static boolean lessThan(Node a, Node b) {
		// Orders by position, then span, then depth, then start offset, giving a strict total
		// order for nodes that differ in these fields.
		if (a.position == b.position) {
			if (a.span == b.span) {
				return (a.depth == b.depth) ? a.startOffset < b.startOffset : a.depth < b.depth;
			} else {
				return a.span < b.span;
			}
		} else {
			return a.position < b.position;
		}
	}

	/**
	 * Reverses a linked node list in place and returns the new head.
	 */
	private static Node reverse(Node root) {
		Node prev = null;
		// Expects a non-empty list; the Root always holds at least the node it was created with.
		while (root.next != null) {
			Node n = root.next;
			root.next = prev;
			prev = root;
			root = n;
		}
		root.next = prev;
		return root;
	}

	/**
	 * Wrapper class maintained for each leaf node name.
	 */
	private static final class Root {

		private final String name;
		private Node head;
		private boolean closed = false;

		public Root(final Node root) {
			this.name = root.name;
			this.head = root;
		}

		/**
		 * The first call flips the descending build list into ascending order and closes the root;
		 * adding afterwards throws.
		 */
		public Node get() {
			if (!this.closed) {
				this.head = reverse(this.head);
				this.closed = true;
			}
			return this.head;
		}

		public void append(final Node other) {
			if (this.closed)
				throw new IllegalStateException("Cannot add node to closed tree");
			// Only the head is checked for a duplicate scope, so a duplicate deeper in the list is
			// inserted again; for the head the smaller depth wins.
			if (this.head.isSameScope(other)) {
				// Use the minimum depth value
				this.head.depth = Math.min(this.head.depth, other.depth);
			} else if (lessThan(other, this.head)) {
				Node n = this.head;
				while ((n.next != null) && lessThan(other, n.next)) {
					n = n.next;
				}
				other.next = n.next;
				n.next = other;
			} else {
				other.next = this.head;
				this.head = other;
			}
		}
	}

	/**
	 * During document processing, a list of Node instances is kept in a linked
	 * list structure, sorted in descending order.  This makes it easy to merge
	 * the stack into a sorted node list.
	 */
	protected static final class Node {

		/** The scope name for this node. */
		protected String	name;
		
		/** The starting token position for this scope. */
		protected int		position;
		
		/** The span length for this scope. */
		protected int		span;
		
		/** The starting character offset for this scope. */
		protected int 		startOffset;
		
		/** The ending character offset for this scope. */
		protected int 		endOffset;

		/** The containing scope depth for this scope. */
		protected int		depth;
		
		/** The next node in the current list. */
		protected Node		next;

		public boolean isSameScope(final Node other) {
			return (this.position == other.position)
					&& (this.span == other.span)
					&& (this.startOffset == other.startOffset)
					&& (this.endOffset == other.endOffset);
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(this.name).append('(');
			buffer.append("position=").append(this.position);
			buffer.append(", span=").append(this.span);
			buffer.append(", depth=").append(this.depth);
			buffer.append(", start=").append(this.startOffset);
			buffer.append(", end=").append(this.endOffset);
			buffer.append(')');
			return buffer.toString();
		}
		
	}

	private final class ScopeTermsEnum extends TermsEnum {
		
		private final BytesRefBuilder term = new BytesRefBuilder();
		Iterator<Root> iter = null;
		Root current = null;
		Root next = null;
		
		public ScopeTermsEnum() {
			this.iter = ScopeTerms.this.scopes.values().iterator();
			// Looks one root ahead so next() can tell the end without calling hasNext on a
			// consumed element.
			this.next = (this.iter.hasNext()) ? this.iter.next() : null;
		}
		
		/**
		 * Returns the number of documents containing the current term.
		 */
		@Override
		public int docFreq() {
			return 1;
		}

		/**
		 * Returns the total number of occurrences of this term across all
		 * documents (the sum of the freq() for each doc that has this term).
		 * Note that, like other term measures, this measure does not take
		 * deleted documents into account.
		 */
		@Override
		public long totalTermFreq() {
			return -1;
		}

		/**
		 * Returns the current term.
		 */
		@Override
		public BytesRef term() {
			return this.term.get();
		}
		
		/**
		 * Increments the enumeration to the next term and returns it, or null
		 * if there are no more.
		 */
		@Override
		public BytesRef next() {
			if (this.next != null) {
				current = next;
				this.next = (this.iter.hasNext()) ? this.iter.next() : null;
				// Each term is the scope name behind a fixed prefix; the BytesRefBuilder is
				// reused, so the returned BytesRef changes on the next call.
				final String termText = LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX + this.current.name;
				this.term.copyChars(termText);
				return this.term.get();
			} else {
				return null;
			}
		}


		/**
		 * Returns the ordinal position for the current term. This is an
		 * optional method (the codec may throw UnsupportedOperationException).
		 * Do not call this method with a sorted field; use seek(BytesRef)
		 * instead.
		 */
		@Override
		public long ord() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Seeks to the specified term by ordinal (position) as previously
		 * returned by ord. After calling this method, you should check the
		 * result of term() to see if the requested term was found. This is an
		 * optional method (the codec may throw UnsupportedOperationException).
		 * Do not use this method with a sorted field; use
		 * seek(BytesRef) instead.
		 */
		@Override
		public void seekExact(long ord) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Seeks to the specified term, if it exists, or to the next (ceiling) term. 
		 */
		@Override
		public SeekStatus seekCeil(BytesRef text) throws IOException {
			// Seeking is unsupported in effect: every seek reports the end of the terms.
			return SeekStatus.END;
		}

		/**
		 * Get PostingsEnum for the current term.
		 */
		@Override
		public PostingsEnum postings(Bits liveDocs, PostingsEnum reuse, int flags) throws IOException {
			final ScopeTermDocs docs = (reuse instanceof ScopeTermDocs) ? (ScopeTermDocs) reuse : new ScopeTermDocs();
			// Calling get() closes the root, so no nodes can be added to that scope after postings
			// are first requested.
			docs.nextDoc = this.current.get();
			docs.cursor = null;
			docs.current = null;
			docs.freq = 0;
			return docs;
		}
		
	}

	private final static class ScopeTermDocs extends PostingsEnum {

		private ScopeTerms.Node nextDoc = null;
		private ScopeTerms.Node cursor = null;
		private ScopeTerms.Node current = null;
		private int freq = 0;
		private final PayloadReader payload = new PayloadReader();
		private int startOffset = 0;
		private int endOffset = 0;

		/**
		 * Returns an estimate of the "cost" of using the PostingsEnum. Higher
		 * values are more costly.
		 */
		@Override
		public long cost() {
			return 1L;
		}


		/**
		 * Advances to the next document.
		 * 
		 * @return the document ID (always 0) or
		 *         DocIdSetIterator.NO_MORE_DOCS if there are no more documents.
		 */
		@Override
		public int nextDoc() {
			// nextDoc is cleared once consumed, so the first call returns document 0 and counts freq
			// as the number of nodes in the list.
			if (this.nextDoc != null) {
				cursor = nextDoc;
				nextDoc = null;
				current = null;
				startOffset = 0;
				freq = 0;
				Node n = cursor;
				while (n != null) {
					++freq;
					n = n.next;
				}
				return 0;
			} else {
				freq = 0;
				return NO_MORE_DOCS;
			}
		}

		/**
		 * Returns 0 while positioned on the single document, otherwise
		 * {@link #NO_MORE_DOCS}.
		 */
		@Override
		public int docID() {
			return (freq > 0) ? 0 : NO_MORE_DOCS;
		}

		/**
		 * Advances to the first beyond the current whose document number is
		 * greater than or equal to target, and returns the document number
		 * itself. Exhausts the iterator and returns
		 * {@link #NO_MORE_DOCS} if target is greater than the
		 * highest document number in the set.
		 */
		@Override
		public int advance(int target) {
			cursor = null;
			current = null;
			freq = 0;
			return (target == 0) ? nextDoc() : NO_MORE_DOCS;
		}

		/**
		 * Returns the number of occurrences of the current term in the current
		 * document.
		 */
		@Override
		public int freq() {
			return freq;
		}

		/**
		 * Returns the next position and updates the start and end offsets.
		 * This method will be called at most freq() times per matching document.
		 */
		@Override
		public int nextPosition() {
			// A node starting before the last start offset only extends the end, so reported
			// offsets never move backwards. Example: start 10, then a node starting at 5 ending at
			// 8 gives offsets 10 to 10.
			if (cursor.startOffset < startOffset) {
				endOffset = Math.max(startOffset, cursor.endOffset);
			} else {
				startOffset = cursor.startOffset;
				endOffset = cursor.endOffset;
			}
			current = cursor;
			cursor = cursor.next;
			return current.position;
		}

		/**
		 * Returns start offset for the current position.
		 */
		@Override
		public int startOffset() {
			return startOffset;
		}

		/**
		 * Returns end offset for the current position.
		 */
		@Override
		public int endOffset() {
			return endOffset;
		}

		/**
		 * Returns the payload at this position, or null if no payload is
		 * needed.
		 */
		@Override
		public BytesRef getPayload() {
			// Encodes the current node's span and depth; a span and depth of 1 or less give a null
			// payload.
			this.payload.setSpan(current.span);
			this.payload.setScopeDepth(current.depth);
			return this.payload.getPayload();
		}
	}

}
