/*
 * Builds per-segment DocTerms for a field's join terms by walking them in sorted order and giving
 * each term a 1-based ordinal, so 0 means no value. A TermCollector keeps the terms in that same
 * order and is closed on every exit. While each document has at most one term, the ordinals sit in
 * a plain per-document vector. Once a document shows a second term, the array becomes per-document
 * counts and then offsets, and a flat ordinal array is filled for an OrdinalIndexCore.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.NumericType;
import com.bradato.lucene.util.IntegerVector;
import com.bradato.lucene.util.IntegerVectorUtils;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public final class DocTermsUtils {
	
	/**
	 * Numeric types collect long bits; other types get a vector collector sized by the term count.
	 * A count of -1 (unknown) starts at 1024, and a count of Integer.MAX_VALUE or more throws.
	 */
	public static TermCollector getTermCollector(Resources malloc, FieldDef field, long termCount) {
		final NumericType numType = field.getType().numericType();
		switch(numType) {
		case INTBITS:
			return new NumericTerms(numType, malloc);
		case LONGBITS:	
			return new NumericTerms(numType, malloc);
		default:
			if (termCount == -1) {
				return new TermVectorCollector(malloc,1024);
			} else if (termCount < Integer.MAX_VALUE) {
				return new TermVectorCollector(malloc, (int) termCount);
			} else {
				throw new IllegalArgumentException("Join Cache Too Large: "+termCount);
			}
		}
	}
	
	private static DocTerms empty(FieldDef field) {
		return new OrdinalVectorCore(field, null, IntegerVectorUtils.getIntegerVector(0));
	}

	/**
	 * The array has maxDoc + 1 slots so finish can store the total value count at index maxDoc.
	 */
	public static DocTerms multivalue(final Resources malloc, final LeafReader reader, final FieldDef field) throws IOException {
		final Terms terms = reader.terms(field.getJoinField());
		if(terms != null) {
			// Allocate array for document counts
			final int maxDoc = reader.maxDoc();
			final int[] ordinals = malloc.newIntArray(maxDoc+1);			
			// Collect terms ordinals
			final TermCollector tc = getTermCollector(malloc, field, terms.size());				
			try {
				final TermsEnum iter = terms.iterator();
				int index = 0;
				BytesRef term = iter.next();
				PostingsEnum docs = null;
				for(;term != null; term = iter.next()) {
					tc.add(term);
					index++;
					docs = iter.postings(null, docs, 0);
					int doc = docs.nextDoc();
					while(doc != Integer.MAX_VALUE) {
						// A zero slot means no term yet, because index is incremented before use
						// and starts ordinals at 1.
						if(ordinals[doc] == 0) {
							ordinals[doc] = index;
						} else {
							// Create increments
							final long count = toCounts(docs, ordinals, maxDoc);
							// Add remaining terms
							term = iter.next();
							// toCounts counts every value up to and including the current posting,
							// and count adds the values of the remaining terms, starting from the
							// one just fetched.
							long sum = count;
							if(term != null) {
								sum += count(iter, tc, ordinals);
							}
							// Calculate offsets
							final int[] data = finish(malloc, reader, terms, ordinals, sum);							
							return new OrdinalIndexCore(field, tc, ordinals, data);
						}
						doc = docs.nextDoc();
					}
					// All terms have a single value
				}
				// No document had two terms, so the first-pass ordinals are wrapped directly as
				// the vector.
				return new OrdinalVectorCore(field, tc, IntegerVectorUtils.getIntegerVector(ordinals));
			} finally {
				tc.close();
			}
		} else {
			// return empty because field does not exist
			return empty(field);
		}
	}
	
	/**
	 * Each posting overwrites its document's slot, so a document with several terms keeps the last
	 * (highest) ordinal.
	 */
	public static DocTerms singlevalue(final Resources malloc, final LeafReader reader, final FieldDef field) throws IOException {
		final Terms terms = reader.terms(field.getJoinField());
		if(terms != null) {
			// Allocate array for document counts
			final IntegerVector ordinals = IntegerVectorUtils.getIntegerVector(malloc, field, reader,0);			
			// Collect terms ordinals
			final TermCollector tc = getTermCollector(malloc, field, terms.size());				
			try {
				final TermsEnum iter = terms.iterator();
				int index = 0;
				BytesRef term = iter.next();
				PostingsEnum docs = null;
				for(;term != null; term = iter.next()) {
					tc.add(term);
					index++;
					docs = iter.postings(null, docs, 0);
					int doc = docs.nextDoc();
					while(doc != Integer.MAX_VALUE) {
						ordinals.set(doc, index);
						doc = docs.nextDoc();
					}
				}
				return new OrdinalVectorCore(field, tc, ordinals);
			} finally {
				tc.close();
			}
		} else {
			return empty(field);
		}
	}

	/**
	 * Rewrites the single-ordinal array as value counts. Every filled document gets 1, the current
	 * document gets 2, and each later posting of this term adds 1. Example: term1 in docs 0 and 1,
	 * then term2 in doc 1, gives counts [1,2] and a returned total of 3.
	 */
	private static long toCounts(PostingsEnum docs, int[] offsets, int maxDoc) throws IOException {
		long count = 1;
		for(int i=0;i<maxDoc;i++) {
			if(offsets[i] != 0) {
				offsets[i] = 1;
				count++;
			}
		}
		offsets[docs.docID()] = 2;
		int doc = docs.nextDoc();
		while(doc != Integer.MAX_VALUE) {
			offsets[doc]++;
			doc = docs.nextDoc();
			count++;
		}
		return count;
	}
	/**
	 * Starts at terms.term() rather than next(), because the caller has already advanced to the
	 * first unprocessed term.
	 */
	private static long count(TermsEnum terms, TermCollector tc, int[] offsets) throws IOException {
		long count = 0;
		PostingsEnum docs = null;
		for(BytesRef term = terms.term();term != null; term = terms.next()) {
			tc.add(term);
			docs = terms.postings(null, docs, 0);
			for(int doc = docs.nextDoc(); doc != Integer.MAX_VALUE; doc = docs.nextDoc(), count++) {
				offsets[doc]++;
			}
		}
		return count;
	
	}
	/**
	 * The prefix sum turns counts into slice ends, and decrementing per posting fills each slice
	 * backwards. Afterwards offsets[d]..offsets[d+1] is document d's slice, in descending ordinal
	 * order. Example: counts [1,2] give ends [1,3]; the filled ordinals are [1,2,1], and doc 1's
	 * slice holds [2,1].
	 */
	private static int[] finish(Resources malloc, LeafReader reader, Terms terms, int[] offsets, long count) throws IOException {
		if(count < Integer.MAX_VALUE) {
			final int capacity = (int) count; 
			final int maxDoc = reader.maxDoc();
			int offset = 0;
			for(int i=0;i<maxDoc;i++) {
				offset += offsets[i];
				offsets[i] = offset;
			}
			offsets[maxDoc] = capacity;
			final int[] ordinals = malloc.newIntArray(capacity);
			int doc;
			PostingsEnum docs = null;
			final TermsEnum iter = terms.iterator();
			BytesRef term = iter.next();
			int index = 0;
			for(;term != null; term = iter.next()) {
				index++;
				docs = iter.postings(null, docs, 0);
				doc = docs.nextDoc();
				for(;doc != Integer.MAX_VALUE; doc = docs.nextDoc()) {
					offset = --offsets[doc];
					ordinals[offset] = index;
				}
			}
			return ordinals;
		} else {
			throw new IllegalStateException("Cached Field Contains Too Many Values: "+count);
		}
	}
}
