package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.cast.StringCast;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * Passthrough collector that renders values with the selected highlighter.
 */
final class FallbackCollector extends StringCast {
  /** Highlighter to use. */
  private final Encoder encoder;

  /**
   * Create a new highlighter for existing field values.
   * @param encoder highlighter to use.
   */
  public FallbackCollector(Encoder encoder) {
    this.encoder = encoder;
  }

  /**
   * Collect an existing string.
   * @param id key of the collected value.
   * @param value value to collect
   */
  @Override
  public void addString(int id, BytesRef value) throws IOException {
    addString(id, value.utf8ToString());
  }

  /**
   * Collect an existing String.
   * @param id key of the collected value.
   * @param value value to collect
   */
  @Override
  public void addString(int id, CharSequence value) throws IOException {
    // The encoder is shared, so leftover output from a previous use is cleared before encoding.
    encoder.reset();
    try {
      encoder.encode(value.toString());
      sink.addString(sinkId, encoder.toString());
    } finally {
      // Clearing again in finally keeps a failed sink call from leaking text into the next value.
      encoder.reset();
    }
  }
}
