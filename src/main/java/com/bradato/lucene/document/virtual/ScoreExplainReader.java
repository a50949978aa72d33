/*
 * Produces Lucene explanation text for each collected document. resolve is called once per
 * segment: if the receiver has a collector for this field name, it returns a consumer bound to
 * that segment's ordinal. The consumer asks the QuerySearcher to explain the (segment, doc) pair
 * and adds the rendered explanation as a string to the collector's sink.
 */
package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;

/**
 * Reads explanation for a query
 */
final class ScoreExplainReader implements FieldProducer {

  private static final char[] HEX = {
    '0','1','2','3','4','5','6','7',
    '8','9','a','b','c','d','e','f'
  };

  private final String name;
  private final QuerySearcher searcher;

  public ScoreExplainReader(QuerySearcher searcher, String name) {
    this.name = name;
    this.searcher = searcher;
  }

  /**
   * Returns null when the receiver has no collector registered under this name, so no explanation
   * work is done for that segment.
   */
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) {
    FieldCollector sink = dest.getCollector(name);
    if (sink != null) {
      return new ScoreExplainConsumer(this, segment.ord, sink);
    }
    return null;
  }

  private final static class ScoreExplainConsumer implements DocConsumer {
    private final QuerySearcher searcher;
    private final int segmentId;
    private final FieldCollector sink;
    private final int sinkId;

    public ScoreExplainConsumer(ScoreExplainReader reader, int segmentId, FieldCollector sink) {
      this.searcher = reader.searcher;
      this.segmentId = segmentId;
      // The sink and its slot id are fetched once per segment here rather than on every addDoc
      // call.
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    @Override
    public void addDoc(int docId) throws IOException {
      sink.addString(sinkId, format(searcher.explain(segmentId, docId)));
    }
  }

  /**
   * Explanation.toString renders the whole explanation tree as indented, multi-line text,
   * including nested details.
   */
  private static String format(Explanation explain) {
    return explain.toString();
  }

}
