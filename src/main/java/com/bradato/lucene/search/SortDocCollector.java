/*
 * Gathers hits into a sorted queue during collection and counts every collected doc. It then
 * drains the queue into SearchDocs along with total rows, max score, and each hit's doc and score.
 * Sort values are added when the searcher spans several partitions, and child attributes when the
 * weight reports children.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.sort.SortEntryQueue;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.sdk.search.Sort;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public final class SortDocCollector extends BradatoCollector {

	private final SortEntryQueue hits;
	private long rows = 0;
	public SortDocCollector(final BradatoSearcher searcher, final Sort[] sort, final SortInfo info) throws IOException {
		hits = new SortEntryQueue(searcher, sort, info);
	}

	@Override
	public void setSegment(final LeafReaderContext context) throws IOException {
		hits.setSegment(context.ord,context.docBase);
	}
	
	@Override
	public void collect(final int doc) throws IOException {
		hits.insert(doc, scorer.score());
		// Counts every collected hit, whatever the queue keeps; this becomes the total row count.
		rows++;
	}
	
	@Override
	public void collect(final QuerySearcher searcher, final BradatoWeight weight, final SearchDocs docs) throws IOException {
		//	we need to capture the doc values if we are going to use this as outer merge / partial sort
		final boolean multiPartition = searcher.isMultiPartition();
		docs.setTotalRows(rows);
		docs.setMaxScore(hits.getMaxScore());
		final int count = hits.size();
		final int[] slots = new int[count];
		// Pops fill the array from its end, so slots holds the entries in reverse pop order.
		for (int i = count - 1; i > -1; i--) {
			slots[i] = hits.pop();
		}
		docs.startScoreDocs(count);
		//	check if we need to collect attributes for children
		final AttributeCollector attrs = weight.children(searcher);
		//	we will need to capture the sort values for the partial inner/ouer sort
		if (multiPartition) {
			docs.enableSort();
			if (attrs.containsChildren()) {
				docs.enableChildren();
				for (final int slot : slots) {
					final int doc = hits.doc(slot);
					docs.add(doc, hits.score(slot), hits.getValues(slot), attrs.get(doc));
				}
			}
			else {				
				for (final int slot : slots) {
					docs.add(hits.doc(slot), hits.score(slot), hits.getValues(slot));
				}
			}
		}
		else {
			if (attrs.containsChildren()) {
				docs.enableChildren();
				for (final int slot : slots) {
					final int doc = hits.doc(slot);
					docs.add(doc, hits.score(slot), attrs.get(doc));
				}
			}
			else {				
				for (final int slot : slots) {
					docs.add(hits.doc(slot), hits.score(slot));
				}
			}
		}
	}
	
}
