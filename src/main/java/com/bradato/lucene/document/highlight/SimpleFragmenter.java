/*
 * Renders one fragment per stored text value, attaching the matches that fall inside that value's
 * offset range, then adding scopes and writing each rendered fragment to the sink.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.sdk.search.HighlightMode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class SimpleFragmenter extends Fragmenter {

  public SimpleFragmenter(HighlightMode mode) {
    super(mode);
  }

  @Override
  public void fragment(int port, int doc, VectorReader reader, List<Match> matches, StoredValues text, Encoder encoder, FieldCollector sink, int sinkId) throws IOException {
    Match match = null;

    Iterator<Match> iter = matches.iterator();
    if (iter.hasNext()) {
      match = iter.next();
    }

    Fragment[] fragments = new Fragment[text.size()];
    if (fragments.length != 0) {
      FragmentBuilder builder = new FragmentBuilder();
      for (int i = 0; i < fragments.length; i++) {
        builder.reset(text.getStartOffset(i), text.getEndOffset(i));
        // Matches are consumed in list order, so they must be sorted by offset; the first one
        // outside value i waits for a later value.
        while (match != null && builder.contains(match)) {
          builder.add(match);
          match = iter.hasNext() ? iter.next() : null;
        }

        Fragment fragment = new Fragment();
        fragment.startOffset = builder.startOffset;
        fragment.endOffset = builder.endOffset;
        fragment.text = text.getValue(i);
        // Trims the builder's match buffer to the matches actually added.
        fragment.matches = Arrays.copyOf(builder.matches, builder.matchCount);
        fragments[i] = fragment;
      }

      addScopes(reader, fragments);

      for (Fragment fragment : fragments) {
        try {
          fragment.render(encoder);
          sink.addString(sinkId, encoder.toString());
        } finally {
          // The encoder is shared across fragments, so it is reset even when rendering throws.
          encoder.reset();
        }
      }
    }
  }

}
