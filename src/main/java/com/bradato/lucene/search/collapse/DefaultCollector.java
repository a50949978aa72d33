/*
 * Keeps one leading document per key across all segments. It records each document's score,
 * compares it with the key's current leader, and on a win takes over the key and blacklists the
 * old leader in that leader's segment. Documents with key 0 always pass.
 */
package com.bradato.lucene.search.collapse;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

class DefaultCollector extends GroupByCollector {             
  public DefaultCollector(BradatoSearcher searcher, SearcherTerms keys, GroupByComparator comparator) throws IOException {
    super(searcher, keys, comparator);
  }
  
  @Override
  public void collect(int doc) throws IOException {
    int key = cursor.seekDocument(doc);
    // docs[key] stores leaders as global ids, offset plus segment doc, so leaders from earlier
    // segments can still be compared.
    int nextDoc = offset + doc;
    float score = scorer.score();
    
    collector.setScore(doc, score);
    
    // Null key always passes
    if (key == 0) {
      collector.add(doc);
      return;
    }
    
    int previousDoc = docs[key];
    
    // A negative entry means the key has no leader yet. For example, a leader with global id 105
    // in a segment at offset 100 is local doc 5.
    if (previousDoc >= 0) {
      int pseg = getSegmentId(previousDoc);
      int poffset = getSegmentOffset(pseg);
      int pdoc = previousDoc - poffset;
      
      comparator.setTop(doc, score); 
      // On a tie greaterThan is false, so the earlier leader keeps the key.
      if (comparator.greaterThan(pseg, poffset, pdoc, collectors[pseg]))  {
        docs[key] = nextDoc;
        collector.add(doc);
        collectors[pseg].blacklist(pdoc);
      }
    } else {
      docs[key] = nextDoc;
      collector.add(doc);
    }
  }
}
