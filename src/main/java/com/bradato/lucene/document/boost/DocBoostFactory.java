/*
 * Ranks documents by their position in a caller-supplied list of document ids, giving the first
 * listed id 1 and lowering the score by 1/n per position. rewrite turns the boost into a plain
 * constant when no usable id is given. eval scores one already-loaded document by its .id field.
 * createArgument instead resolves each id to a segment and document number up front and registers
 * one producer per found id, which writes the score only when the matching document is visited.
 */
package com.bradato.lucene.document.boost;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.ConstantDouble;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.SegmentDoc;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.DocBoost;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public class DocBoostFactory extends FieldExpressionFactory<DocBoost> {

  @Override
  public FieldExpression rewrite(DocumentContext context, DocBoost source) {
    // Keeps the boost if at least one id is non-null; a null array or all-null ids become an empty
    // Constant.
    String[] docs = source.getIds();
    if (docs != null) {
      for (String id : docs) {
        if (id != null) {
          return source;
        }
      }
    }

    return new Constant();
  }



  @Override
  public FieldBuffer eval(DocumentContext context, DocBoost input) throws IOException {
    FieldBuffer idField = context.getField(".id");
    String[] docs = input.getIds();
    // Only a document with exactly one .id value can be matched; for ids a, b, c, d the scores are
    // 1, 0.75, 0.5 and 0.25, and an unlisted id gives a null double.
    if (docs.length != 0 && idField.size() == 1) {
      String id = idField.getString(0).toString();
      double delta = 1.0 / docs.length;
      double score = 1;
      for (int i = 0; i < docs.length; ++i) {
        if (id.equals(docs[i])) {
          return new ConstantDouble(score);
        }
        score -= delta;
      }
    }
    return new NullValue(FieldType.DOUBLE);
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, DocBoost source) throws IOException {
    String[] docs = source.getIds();
    FieldArgument builder = CustomArgument.newDouble();
    String fieldId = document.registerInternalField(builder);
    double delta = 1.0 / docs.length;
    double score = 1;
    // The score drops for every position even when an id does not resolve, so later ids keep the
    // score of their place in the list.
    for (int i = 0; i < docs.length; ++i) {
      SegmentDoc doc = document.getSearcher().toLuceneId(docs[i]);
      if (doc != null) {
        FieldProducer reader = new DocBoostReader(fieldId, doc.segmentId, doc.doc, score);
        document.register(reader);
      }
      score -= delta;
    }
    return builder;
  }

  private static final class DocBoostReader implements FieldProducer {
    private final String name;
    private final int boostSegment;
    private final int boostDoc;
    private final double score;

    public DocBoostReader(String name, int segment, int doc, double score) {
      this.name = name;
      this.boostDoc = doc;
      this.boostSegment = segment;
      this.score = score;
    }

    @Override
    public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) {
      FieldCollector sink = dest.getCollector(name);
      // Returns no consumer for segments other than the one holding the boosted document, or when
      // the destination has no collector for this field, so those segments produce no value.
      if (sink != null && boostSegment == segment.ord) {
        return new DocBoostConsumer(boostDoc, score, sink);
      }
      return null;
    }
  }

  private static final class DocBoostConsumer implements DocConsumer {
    private final int boostDoc;
    private final double score;
    private final FieldCollector sink;
    private final int sinkId;

    public DocBoostConsumer(int doc, double score, FieldCollector sink) {
      this.boostDoc = doc;
      this.score = score;
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    @Override
    public void addDoc(int doc) throws IOException {
      // doc is the segment-local number, compared with the number taken from toLuceneId; every
      // other document gets no value.
      if (doc == boostDoc) {
        sink.addDouble(sinkId, score);
      }
    }
  }
}
