/*
 * Produces per-document field values by handing each document of a segment to the subclass's
 * collect, which writes into the collector registered under the subclass's output name. resolve
 * returns null when the receiver has no collector for that name, so the segment is skipped.
 * getVectorReader gives subclasses positions and offsets for one document, preferring that
 * document's term vector and otherwise falling back to the segment's postings.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.highlight.vector.TermBoost;
import com.bradato.lucene.document.highlight.vector.TermVectorTerms;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Terms;

public abstract class TermVectorProducer implements FieldProducer {

  protected static final BradatoLogger log = BradatoLogger.getLogger(Highlighter.class);
  
  protected final DocumentBuilder builder;
  protected final FieldDef field;
  


  public TermVectorProducer(DocumentBuilder builder, FieldDef field) {
    this.builder = builder;
    this.field = field;
  }

  protected abstract String getOutputName();

  @Override
  public final DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) throws IOException {
    FieldCollector sink = dest.getCollector(getOutputName());
    
    return sink != null ? new TermVectorConsumer(segment, tableId, sink) : null;
  }

  protected abstract void collect(LeafReaderContext segment, int tableId, int docId, FieldCollector sink) throws IOException;

  protected TermBoost getTermBoost() {
    return TermBoost.getInstance();
  }
  
  /**
   * Returns a reader only when positions and offsets exist. A term vector with both is used alone.
   * Otherwise, if the field's postings have both, they are read at docId and combined with the
   * term vector when one exists. A null field, or neither source, gives null.
   */
  protected VectorReader getVectorReader(LeafReaderContext segment, final int tableId, final int docId) throws IOException {
    if (this.field != null) {
      final HighlightProperties properties = this.field.getProperties().highlight;
      final boolean offsetsEnabled = properties.mode == TermVectorMode.OFFSETS;
      
      final Terms tv = this.builder.getTermVector(segment, docId, tableId, this.field);
      if (tv != null && tv.hasPositions() && tv.hasOffsets()) {
        return new VectorReader(getTermBoost(), tv);
      }
      Terms tp = segment.reader().terms(this.field.getSearchField());
      if (tp != null && tp.hasPositions() && tp.hasOffsets()) {
        if (tv != null) {
          return new VectorReader(getTermBoost(), new TermVectorTerms(tv, tp), docId);
        }
        return new VectorReader(getTermBoost(), tp, docId);
      }
    }
    return null;
  }
  
  private final class TermVectorConsumer implements DocConsumer {
    
    private final FieldCollector sink;
    private final int tableId;
    private final LeafReaderContext segment;

    public TermVectorConsumer(LeafReaderContext segment, int tableId, FieldCollector sink) {
      this.segment = segment;
      this.tableId = tableId;
      this.sink = sink;
    }

    /* (non-Javadoc)
     * @see com.bradato.lucene.util.DocConsumer#addDoc(int)
     */
    @Override
    public void addDoc(int docId) throws IOException {
      // The timing wraps collect, so highlight time is counted even when collect fails.
      long startNanos = System.nanoTime();
      try {
        collect(this.segment, this.tableId, docId, this.sink);
      } catch (IOException ex) {
        log.warn(SearchEngineError.HIGHLIGHTING_ERROR, ex, "Failed to highlight field: %s (doc=%d)", field.getName(), this.segment.docBase + docId);
      } catch (RuntimeException ex) {
        log.warn(SearchEngineError.HIGHLIGHTING_ERROR, ex, "Failed to highlight field: %s (doc=%d)", field.getName(), this.segment.docBase + docId);
      } finally {
        builder.incHighlightTimeNanos(System.nanoTime() - startNanos);
      }
    }
  }
}
