/*
 * Keeps the best-scoring hits in a bounded queue while counting every hit. collect(searcher,
 * weight, docs) then drains the queue into SearchDocs, best first, with child attributes when the
 * query has any.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.util.ScoreDocQueue;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * A collector keeping the top scoring documents of a search.
 */
public final class ScoreDocCollector extends BradatoCollector {
	
	private int hitCount = 0;
	private final ScoreDocQueue queue;
	private int docBase;
	
	/**
	 *
	 * @param malloc
	 * @param rows
	 */
	public ScoreDocCollector(Resources malloc, int rows) {
		queue = new ScoreDocQueue(malloc, rows);
	}
	
	@Override
	public void setSegment( LeafReaderContext context ) throws IOException {
		docBase = context.docBase;
	}
	
	@Override
	public void collect( int doc ) throws IOException {
		hitCount++;
		// docBase from setSegment turns the segment-local doc into an index-wide id.
		queue.push(docBase+doc, scorer.score());
	}
	
	@Override
	public void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs docs) throws IOException {
		int count = queue.size();
		int[] slots = new int[count];
		// Filling slots from the end means the last slot popped lands at index 0. That slot holds
		// the maximum score, so the hits are added best first.
		for( int i= count-1; i > -1; i--) {
			slots[i] = queue.pop();
		}
		docs.startScoreDocs(count);
		docs.setTotalRows(hitCount);
		if ( slots.length > 0 ) {
			docs.setMaxScore(queue.score(slots[0]));
		}	
		AttributeCollector attrs = weight.children(searcher);
		if ( attrs.containsChildren() ) {//see if the query configured any attributes
			docs.enableChildren();
			for( int slot : slots ) {
				int doc = queue.doc(slot);
				docs.add(doc, queue.score(slot), attrs.get(doc));
			}
		} else {
			for( int slot : slots ) {
				docs.add(queue.doc(slot), queue.score(slot));
			}
		}
	}

}
