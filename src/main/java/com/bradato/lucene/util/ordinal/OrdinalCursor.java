package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.join.cardinality.CardinalityCollector;
import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.search.join.score.ScoreCollector;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public abstract class OrdinalCursor {
	/**
	 * Ordinals start at 1; 0 ends a document's ordinals and is never a real ordinal.
	 */
	public static final int		NO_MORE_ORDS = 0;
	
	public abstract String field();
	public abstract FieldType type();
	
	public boolean isMultiValue() {
		return true;
	}
	
	public abstract int getValueCount();
	
	public BytesRef getTerm(final int ord) {
		return null;
	}
	
	public boolean getTerm(final int ord,final CacheField field) {
		return false;
	}
	
	/**
	 * Positions on doc and returns its first ordinal, or 0 if it has none.
	 */
	public abstract int seekDocument(final int doc);
	
	public abstract int nextOrd();
	/**
	 * Collect all of the terms for this field with offset by one to account
	 * for the doc zero phantom values.
	 * @param globalTerms
	 */
	public void collectTerms(final String[] globalTerms) {
		// One codec field is reused for every term.
		final CacheField codec = type().newField("");
		final int count = this.getValueCount();
		for(int i=0;i<count;i++) {
			final int ord = i+1;
			if(getTerm(ord,codec)) {
				globalTerms[ord] = codec.sortValue();
			}
		}
	}
	/**
	 * Collect the cardinality for this mapped field. This will
	 * collect the pairs of mapped value and document for the
	 * given document.
	 */
	public void collect(final CardinalityCollector cardinality, final int segmentId, final int doc) throws IOException {
		int ord = seekDocument(doc);
		while(ord != 0) {	// Never has 0 matches
			cardinality.add(ord,segmentId,doc);
			ord = nextOrd();
		}
	}
	/**
	 * Collect the cardinality for this mapped field. This will
	 * collect the pairs of mapped value and document for the
	 * given document and add its score to each mapped value.
	 * @param segmentId segmentId
	 * @param doc 
	 * @return number of hits for this document
	 */
	public int collect(final CardinalityCollector cardinality, final ScoreCollector scores, final int segmentId, final int doc) throws IOException {
		int ord = seekDocument(doc);
		int hits = 0;
		if(ord != 0) {	// Never has 0 matches
			// The score is fetched once per doc, only when the doc has an ordinal, and added to
			// each of its ordinals.
			final float score = scores.score();
			while(ord != 0) {
				cardinality.add(ord,segmentId,doc);
				scores.add(ord,score);
				ord = nextOrd();
				hits++;
			}
		}
		return hits;
	}
	
	/**
	 * Collect the documents joined to the provided source doc.
	 */
	public void collect(final DocConsumer hits, final JoinDocCursor cursor, final int doc) throws IOException {
		int ord = seekDocument(doc);
		while(ord != 0) {	// Never has 0 matches
			cursor.collect(hits,ord);
			ord = nextOrd();
		}
	}
	
	/**
	 * Collect the documents joined to the provided source doc, stopping
	 * once limit documents have been added.
	 */
	public void collect(final DocConsumer hits, final JoinDocCursor cursor, final int doc, final int limit) throws IOException {
		int ord = seekDocument(doc);
		int count = 0;
		// The limit counts documents across all ordinals and can stop partway through one. A limit
		// of 0 or less collects nothing.
		while(ord != 0 && count < limit) {	// Never has 0 matches
			int d = cursor.seek(ord);
			while(d != Integer.MAX_VALUE && count < limit) {
				count++;
				hits.addDoc(d);
				d = cursor.next();
			}
			ord = nextOrd();
		}
	}
}
