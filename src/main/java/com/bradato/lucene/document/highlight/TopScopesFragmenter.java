/*
 * Builds teaser fragments whose bounds are the offsets of spans from a ScopeSpan over the named
 * scope, rather than fixed-size windows. For each scope span of the document, the match list is
 * walked in order: earlier matches are dropped and matches lying fully inside the span are added.
 * Fragments with matches, or fallback fragments while room remains, are inserted and then output.
 * When the scope has no span for the document, the superclass fragmenter takes over if a fragment
 * size is set.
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
import com.bradato.sdk.search.fields.Teaser;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class TopScopesFragmenter extends MatchFragmenter {

  private final Span scope;
  private final SpanOffsets offsets = new SpanOffsets();

  public TopScopesFragmenter(HighlightMode mode, Teaser teaser, String scope, HighlightProperties properties, boolean fallback) {
    super(mode, teaser, properties, fallback);

    this.scope = new ScopeSpan("s", scope, 1F);
  }


  /**
   * Takes the lowest start and highest end among the span's matches as the fragment bounds. A span
   * without a positive-width match returns false and leaves the fragment untouched.
   */
  private boolean init(SpanEnum span) throws IOException {
    this.offsets.flush();
    span.collect(this.offsets);
    if (this.offsets.startOffset < this.offsets.endOffset) {
      this.fragment.reset(this.offsets.startOffset, this.offsets.endOffset);
      return true;
    }
    return false;
  }

  @Override
  public void fragment(int port, int doc, VectorReader reader, List<Match> matches, StoredValues text, Encoder encoder, FieldCollector sink, int sinkId) throws IOException {
    if (reader != null) {
      // maxOffset is one past the text's last offset, so fragments ending at or beyond it are
      // skipped.
      final int maxOffset = text.maxOffset() + 1;
      Iterator<Match> iter = matches.iterator();
      Match match = iter.hasNext() ? iter.next() : null;

      // With no matches at all, fragments are built only in fallback mode.
      if (match != null || this.fallback) {
        final int readerDoc = reader.doc();
        SpanEnum s = this.scope.spans(reader, 1f);
        if (s != null && s.advance(readerDoc) == readerDoc) {
          boolean moreFragments = true;
          try {
            do {
              if (init(s) && this.fragment.endOffset < maxOffset) {
                // Matches that start before the current fragment are dropped and not reconsidered
                // for later spans.
                while (match != null && match.startOffset < this.fragment.startOffset) {
                  match = iter.hasNext() ? iter.next() : null;
                }
                while (match != null && this.fragment.containsFull(match)) {
                  this.fragment.add(match);
                  match = iter.hasNext() ? iter.next() : null;
                }
                if (this.fragment.matches() > 0) {
                  this.fragments.insert(fragment, text, null);
                } else if (this.fallback && this.fragments.available()) {
                  this.fragments.insert(this.fragment, text, null);
                }
              }
              // The loop ends at the last span, or once no match is left and fallback can add
              // nothing more.
              moreFragments = match != null || (this.fallback && this.fragments.available());
            } while (s.next() && moreFragments);
            output(port, doc, reader, encoder, sink, sinkId);
          } finally {
            // Clearing in finally keeps fragments from carrying over to the next document even
            // when output throws.
            this.fragments.clear();
          }
        } else if (this.fragmentSize > 0) {
          super.fragment(port, doc, reader, matches, text, encoder, sink, sinkId);
        }
      }
    }    
  }

  private static final class SpanOffsets implements OffsetCollector {
    /**
     * MAX_VALUE and 0 form an empty range, so startOffset < endOffset fails until a match is
     * collected. For example, matches [10,15) and [20,30) give the range [10,30).
     */
    private int startOffset = Integer.MAX_VALUE;
    private int endOffset = 0;

    private SpanOffsets() {
    }

    @Override
    public void flush() {
      this.startOffset = Integer.MAX_VALUE;
      this.endOffset = 0;
    }

    @Override
    public void collect(IngestFieldValue fieldValue, Match match) {
      // Zero-width and inverted matches are ignored so they cannot widen the range.
      if (match.startOffset < match.endOffset) {
        this.startOffset = Math.min(match.startOffset, this.startOffset);
        this.endOffset = Math.max(match.endOffset, this.endOffset);
      }
    }
  }
}
