/*
 * Cuts a document's text into one fragment per occurrence of a named scope, driven by the term
 * vector's scope spans. Each span reports its matches to SpanOffsets, which merges them into the
 * span's overall character range on flush. The fragments then get their nested scopes from
 * addScopes, are rendered through the shared encoder and written to the sink as one string each.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.lucene.search.spans.ScopeSpan;
import com.bradato.lucene.search.spans.Span;
import com.bradato.lucene.search.spans.SpanEnum;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.HighlightMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScopeFragmenter extends Fragmenter {

  private final Span scope;

  public ScopeFragmenter(HighlightMode mode, String scope) {
    super(mode);
    this.scope = new ScopeSpan("s", scope, 1.0f);
  }

  @Override
  public void fragment(int port, int doc, VectorReader reader, List<Match> matches, StoredValues text, Encoder encoder, FieldCollector sink, int sinkId) throws IOException {
    if (reader != null) {
      int readerDoc = reader.doc();
      SpanEnum s = scope.spans(reader, 1.0f);
      if (s != null) {
        // Proceeds only if the span enum has spans in the reader's current document.
        if (s.advance(readerDoc) == readerDoc) {
          SpanOffsets offsets = new SpanOffsets(text);
          do {
            s.collect(offsets);
            offsets.flush();
          } while (s.next());

          Fragment[] result = offsets.fragments.toArray(Fragment.EMPTY_ARRAY);
          addScopes(reader, result);

          for (Fragment fragment : result) {
            try {
              fragment.render(encoder);
              sink.addString(sinkId, encoder.toString());
            } finally {
              // Reset after every fragment so each sink string holds only that fragment's
              // rendering.
              encoder.reset();
            }
          }
        }
      }

    }
  }

  private static final class SpanOffsets implements OffsetCollector {

    private final List<Fragment> fragments = new ArrayList<>();
    private final int maxOffset;
    private final StoredValues text;

    private int startOffset = Integer.MAX_VALUE;
    private int endOffset = 0;

    public SpanOffsets(StoredValues text) {
      this.text      = text;
      // One past the last text offset; e.g. if maxOffset() is 99, a range ending at 99 is kept and
      // one ending at 100 is dropped.
      this.maxOffset = text.maxOffset() + 1;
    }

    @Override
    public void flush() {
      if (startOffset < endOffset && endOffset < maxOffset) {
        Fragment fragment = new Fragment();
        fragment.startOffset = startOffset;
        fragment.endOffset   = endOffset;
        text.resolve(fragment, startOffset, endOffset);
        fragments.add(fragment);
      }

      startOffset = Integer.MAX_VALUE;
      endOffset   = 0;
    }

    @Override
    public void collect(IngestFieldValue fieldValue, Match match) {
      // Empty or inverted ranges are ignored so they cannot widen the fragment.
      if (match.startOffset < match.endOffset) {
        startOffset = Math.min(match.startOffset, startOffset);
        endOffset   = Math.max(match.endOffset, endOffset);
      }
    }

  }
}
