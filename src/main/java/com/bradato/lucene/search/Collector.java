/*
 * Base for result-row collectors: it keeps the last scorer passed to setScorer for subclasses, and
 * each subclass must handle segment switches in setSegment.
 */
package com.bradato.lucene.search;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;

/**
 * The abstract base collector for rows of results.
 *
 */
public abstract class Collector implements LeafCollector {

  protected Scorer scorer = null;
  
  public void setScorer(final Scorer value) throws IOException {
    scorer = value;
  }
  
  public abstract void setSegment(final LeafReaderContext segment) throws IOException;
  
}
