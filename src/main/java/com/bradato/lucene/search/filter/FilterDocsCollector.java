package com.bradato.lucene.search.filter;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.query.BitSetScorer;
import com.bradato.lucene.util.DocIdBitSet;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.EmptyDocIdList;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;

/**
 * A collector designed for filter creation.
 * 
 *
 */
public class FilterDocsCollector {
	/**
	 * Collects matching documents into one bit set per segment, building a FilterDocs at the end.
	 */
	private final Resources resources;
	private final DocIdBitSet[] collectors;
	private DocIdBitSet collector;
	
	public FilterDocsCollector(final Resources resources, final CoreReader reader) {
		this.resources = resources;
		// One slot per segment, indexed by segment ordinal; slots stay null until that segment is
		// visited.
		this.collectors = new DocIdBitSet[reader.size()];
	}
	
	/**
	 * Prepare the collector for the given segment.
	 * @param context
	 */
	public final void setSegment(final LeafReaderContext context) {
		// Revisiting a segment reuses its bit set, so documents from repeated visits accumulate.
		if(collectors[context.ord] == null) {
			collectors[context.ord] = new DocIdBitSet(resources, context.reader().maxDoc());
		}
		collector = collectors[context.ord];
	}
	
	
	/**
	 * Pulls out a backing FixedBitSet when the iterator exposes one, so a whole segment can be
	 * added at once.
	 */
	private FixedBitSet bitsOrNull(final DocIdSetIterator iter) {
		if(iter instanceof BitSetScorer) {
			return ((BitSetScorer)iter).bitsOrNull();
		} else {
			return BitSetIterator.getFixedBitSetOrNull(iter);
		}
	}
	
	/**
	 * Add a set of documents to the current segment cache.
	 * @param iter
	 * @throws IOException
	 */
	public void collect(final DocIdSetIterator iter) throws IOException {
		final FixedBitSet bits = bitsOrNull(iter);
		if(bits != null) {
			collector.addDocs(bits);
		} else {
			// Falls back to walking the iterator one document at a time; Integer.MAX_VALUE is the
			// exhausted sentinel (DocIdSetIterator.NO_MORE_DOCS).
			int doc = iter.nextDoc();
			while(doc != Integer.MAX_VALUE) {
				collector.addDoc(doc);
				doc = iter.nextDoc();
			}
		}
	}
	
	/**
	 * Add a document to the current segment's document cache.
	 * @param doc
	 */
	public void collect(final int doc) throws IOException { 
		// setSegment must be called first, or collector is null.
		collector.addDoc(doc);		
	}
	
	/**
	 * Once the collector has completed the document filter's cache this 
	 * method can fetch the filter-caches.
	 * @return the filter cache.
	 */
	public final FilterDocs get() {
		// Segments never visited get an empty list, so every slot in the result is non-null.
		final DocIdList[] docs = new DocIdList[collectors.length];
		for(int i = 0; i < collectors.length; i++) {
			if(collectors[i] != null) {
				docs[i] = collectors[i].getDocIdList();
			} else {
				docs[i] = EmptyDocIdList.getInstance();
			}
		}
		return new FilterDocs(docs);
	}

}
