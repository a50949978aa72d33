package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.aggregate.Aggregate;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.store.ByteArrayDataInput;
import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Accumulator for fragment scoping and ranking at the index level.
 * <p>
 * Restores the order within the result by sorting the partial fragments by
 * document and offset. If merging is enabled, overlapping fragments are merged
 * and all fragments are rendered into a single string; otherwise each fragment
 * is rendered separately.
 */
public class FragmentMerger extends Aggregate {
  /** Return position-based order. */
  private static final OffsetComparator COMPARATOR = new OffsetComparator();
  /** Incoming fragments for the current document. */
  private final FragmentQueue fragments;
  /** Text renderer for the fragments. */
  private final Encoder encoder;
  /** Whether to merge overlapping fragments. */
  private final boolean mergeFragments;
  /** Separator written between the fragments of the combined string. */
  private final String separator;

  /**
   * Create a new fragment accumulator.
   *
   * @param encoder  highlighter object to render combined results.
   */
  public FragmentMerger(Encoder encoder, String separator, boolean mergeFragments, int numFragments) {
    // numFragments caps how many fragments are kept per flush, since the queue drops the lowest.
    this.encoder = encoder;
    this.fragments = new FragmentQueue(numFragments);
    this.mergeFragments = mergeFragments;
    this.separator = separator;
  }

  @Override
  public FieldType getType() {
    return FieldType.STRING;
  }

  @Override
  public void reset() {
    fragments.clear();
  }

  @Override
  public void flush(DataOutput output) throws IOException {
    int size = fragments.size();
    output.writeVInt(size);
    for (int i = 0; i < size; ++i) {
      fragments.get(i).save(output);
    }
  }

  @Override
  public void addState(DataInput input) throws IOException {
    for (int i = 0, size = input.readVInt(); i < size; ++i) {
      fragments.insert(Fragment.valueOf(input));
    }
  }

  @Override
  public void addBinary(int id, BytesRef value) throws IOException {
    // The bytes hold one fragment in the format written by Fragment.save.
    addFragment(id, Fragment.valueOf(new ByteArrayDataInput(value.bytes, value.offset, value.length)));
  }

  @Override
  public void addFragment(int id, Fragment fragment) throws IOException {
    fragments.insert(fragment);
  }

  @Override
  public void flush(FieldCollector sink, int sinkId) throws IOException {
    // With no fragments nothing is written to the sink.
    if (fragments.size() != 0) {
      try {
        Fragment[] result = fragments.toArray();
        // Merging needs fragments ordered by port, doc and offset, so the ranked queue order is
        // replaced.
        sort(result);
        if (mergeFragments) {
          result = merge(result);
          try {
            sink.addString(sinkId, highlight(result, encoder));
          } finally {
            // The encoder is shared across flushes, so it is always cleared, even on failure.
            encoder.reset();
          }
        } else {
          // Do not merge fragments but rank/limit them independently.
          for (Fragment fragment : result) {
            try {
              fragment.render(encoder);
              sink.addString(sinkId, encoder.toString());
            } finally {
              encoder.reset();
            }
          }
        }
      } finally {
        // Clearing in finally keeps fragments from carrying into the next document after an error.
        fragments.clear();
      }
    }
  }

  /**
   * Merge overlapping fragments from the sorted snippet queue.
   *
   * @param fragments list of sorted fragments.
   * @return fragment list with overlapping ones merged.
   */
  protected static Fragment[] merge(Fragment[] fragments) {
    if (fragments.length < 2) {
      // Already fully merged
      return fragments;
    }
    List<Fragment> output = new ArrayList<>(fragments.length);
    Fragment current = fragments[0];
    for (int i = 1; i < fragments.length; ++i) {
      Fragment next = fragments[i];
      if (current.port == next.port && current.doc == next.doc &&
          current.endOffset >= next.startOffset - next.prefixLength) {
        current.merge(next);
      } else {
        output.add(current);
        current = next;
      }
    }
    output.add(current);
    // Returns the original array when no merge happened, avoiding a copy.
    if (output.size() == fragments.length) {
      // Not a single fragment could be merged
      return fragments;
    } else {
      return output.toArray(Fragment.EMPTY_ARRAY);
    }
  }

  /**
   * Return how many docs are present in the fragments. 1 if there is only one.
   * @param fragments non-empty fragment list, sorted by document.
   * @return the number of distinct documents.
   */
  private int docCount(Fragment[] fragments) {
    // Assumes a non-empty list sorted by port and doc, so distinct documents are counted with one
    // pass.
    int doc = fragments[0].doc;
    int port = fragments[0].port;
    int count = 1;
    for (int i = 1; i < fragments.length; ++i) {
      if (doc != fragments[i].doc || port != fragments[i].port) {
        doc = fragments[i].doc;
        port = fragments[i].port;
        count++;
      }
    }
    return count;
  }

  /**
   * Merge a contiguous aggregate fragment list into a single string.
   *
   * @param fragments flat fragment list, sorted by document and offset.
   * @param output    encoder for the results.
   * @return          the highlighted string.
   */
  private String highlight(Fragment[] fragments, Encoder output) {
    // Not the fastest way, but at least the number of fragments is pretty small
    int docCount = docCount(fragments);
    int sepLength = separator.length();
    // A leading separator marks that text before the first fragment was omitted, or that results
    // span documents.
    if (sepLength != 0 && (fragments[0].startOffset != 0 || docCount > 1)) {
      output.write(separator);
      output.write(" ");
    }
    fragments[0].render(output);
    for (int i = 1; i < fragments.length; ++i) {
      output.whitespace();
      if (sepLength != 0) {
        output.write(separator);
        output.write(" ");
      }
      fragments[i].render(output);
    }
    // A trailing separator marks that text follows the last fragment or several documents are
    // shown.
    if (sepLength != 0 && (docCount > 1 || fragments[fragments.length - 1].more)) {
      output.whitespace();
      output.write(separator);
    }
    return output.toString();
  }

  /**
   * Sort fragments by their docId and offset.
   *
   * @param fragments sorted fragment list.
   */
  protected static void sort(Fragment[] fragments) {
    Arrays.sort(fragments, COMPARATOR);
  }

  /** Put earlier offsets first. */
  private static final class OffsetComparator implements Comparator<Fragment> {
    @Override
    public int compare(Fragment f1, Fragment f2) {
      if (f1.port == f2.port) {
        if (f1.doc == f2.doc) {
          // Subtraction assumes non-negative values small enough not to overflow.
          return f1.startOffset - f2.startOffset;
        } else {
          return f1.doc - f2.doc;
        }
      } else {
        return f1.port - f2.port;
      }
    }
  }
}
