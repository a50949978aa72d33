/*
 * Records matched token positions as bits while tracking the lowest start and highest exclusive
 * end seen, which bound every lookup. Ranges arrive through add or the OffsetCollector callback,
 * and collect then emits a term once for each of its positions whose bit is set.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.sdk.ingest.IngestFieldValue;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * A set of token positions implemented with a bitset.
 */
public final class PositionSet implements OffsetCollector {

  private long[] bits = new long[128];
  private int minPosition = Integer.MAX_VALUE;
  private int maxPosition = 0;

  public void clear() {
    Arrays.fill(bits, 0L);
    minPosition = Integer.MAX_VALUE;
    maxPosition = 0;
  }

  public boolean isNotEmpty() {
    // True only after a non-empty range was added; a fresh or cleared set has min MAX_VALUE and
    // max 0, so get also returns false without reading bits.
    return minPosition < maxPosition;
  }

  public int maxPosition() {
    return maxPosition;
  }

  public int minPosition() {
    return minPosition;
  }

  public void collect(BytesRef term, PostingsEnum docs, FieldCollector sink) throws IOException {
    int freq = docs.freq();
    for (int i = 0; i < freq; i++) {
      int position = docs.nextPosition();
      // Postings positions ascend, so the first position at or past maxPosition ends the scan.
      if (position < maxPosition) {
        if (get(position, position+1)) {
          sink.addString(0, term);
        }
      } else {
        return;
      }
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public void collect(IngestFieldValue fieldValue, Match match) {
    add(match.startPos, match.endPos);
  }

  public void add(int start) {
    add(start, start + 1);
  }

  public void add(int start, int end) {
    // Position i lives in word i >>> 6, bit i & 63; e.g. add(10000, 10001) needs word 156, so the
    // 128-word array grows to 172.
    int endIndex = (end - 1) >>> 6;
    if (endIndex >= bits.length) {
      bits = Arrays.copyOf(bits, endIndex + 16);
    }

    minPosition = Math.min(minPosition, start);
    maxPosition = Math.max(maxPosition, end);

    for (int i = start; i < end; i++) {
      bits[i >>> 6] |= 1L << (i  & 63);
    }
  }

  public boolean get(int start, int end) {
    start = Math.max(start, minPosition);
    end   = Math.min(end, maxPosition);

    for (int i = start; i < end; i++) {
      if ((bits[i >>> 6] & (1L << (i & 63))) != 0) {
        return true;
      }
    }

    return false;
  }
}
