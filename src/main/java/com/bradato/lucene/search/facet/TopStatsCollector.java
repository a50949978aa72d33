/*
 * Adds to the base statistics a bounded queue of the most frequent terms. Each collect offers the
 * term to the queue; finish drains it into a bitset of high-frequency ordinals, sums their
 * frequencies, and removes queued single-document terms from oneFreqTerms, leaving that count to
 * cover only the other terms.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.PriorityQueue;

import org.apache.lucene.util.FixedBitSet;

/**
 * Collects term statistics and tracks the ords of the
 * most frequent terms.
 */
class TopStatsCollector extends TermStatsCollector {
  private final Queue queue;
  private Entry entry = null;

  public TopStatsCollector(int maxTerms) {
    queue = new Queue(maxTerms);
  }

  @Override
  public void collect(int ord, int freq) {
    super.collect(ord, freq);

    if (entry == null) {
      entry = new Entry();
    }

    entry.ord  = ord;
    entry.freq = freq;
    // The returned entry is reused for the next term; a null return makes the next call allocate
    // one.
    entry = queue.insert(entry);
  }

  @Override
  public void finish() {
    FixedBitSet bits = new FixedBitSet(totalTerms);
    highFreqTerms = queue.size();

    while (queue.size() > 0) {
      Entry e = queue.pop();
      bits.set(e.ord);
      highFreq += e.freq;
      if (e.freq == 1) {
        oneFreqTerms--;
      }
    }

    highFreqTermOrds = bits;
    super.finish();
  }

  private final static class Queue extends PriorityQueue<Entry> {
    public Queue(int size) {
      super(size);
    }

    @Override
    public boolean lessThan(Entry a, Entry b) {
      // On equal frequency the lower ordinal counts as smaller.
      return a.freq == b.freq ? a.ord < b.ord : a.freq < b.freq;
    }
  }

  private final static class Entry {
    private int ord;
    private int freq;
  }
}
