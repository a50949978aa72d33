/*
 * Stores a list of terms in one flat byte array with an offsets table, so term i occupies bytes
 * offsets[i] up to offsets[i+1]. Terms are appended in order with add, then finish copies the
 * builder into the final array and releases the builder. terms() returns a view that shares
 * offsets and data but has its own BytesRef positions. seek and get locate a term by id; compareTo
 * orders exact bytes, while compare and the comparator ignore case.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.BytesRefUtils;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.TermFacetBucket;

import org.apache.lucene.util.BytesRef;

/**
 * Tracks an array of terms.
 */
public final class StringTerms extends FacetTerms {
  private final int[] offsets;
  private byte[] data;
  private int maxTerm;
  private ByteBlockBuilder buffer;

  private final BytesRef getTerm = new BytesRef();

  /**
   * Create a new <code>StringTerms</code> instance using the given resource to allocate the memory.
   * @param malloc The resource responsible for allocating memory.
   * @param count How many terms will appear, used to set the offset array size.
   */
  public StringTerms(Resources malloc, int count) {
    this.buffer = new ByteBlockBuilder(malloc, ByteBlockBuilder.BlockSize.BLOCK_8K);
    // One extra slot holds the end offset of the last term; for example, adding "ab" then "c"
    // gives offsets 0, 2, 3.
    this.offsets = malloc.newIntArray(count+1);
    this.offsets[0] = 0;
    // -1 means no terms yet; the first add moves it to 0.
    this.maxTerm = -1;
  }

  /**
   * Needs finish to have run, since data is only set there; the view never gets a buffer, so add
   * must not be called on it.
   */
  private StringTerms(StringTerms terms) {
    this.offsets = terms.offsets;
    this.data = terms.data;
    this.maxTerm = terms.maxTerm;
    bytesTerm.bytes = data;
    getTerm.bytes = data;
  }

  @Override
  public StringTerms terms(FacetRequest request) {
    return new StringTerms(this);
  }

  @Override
  public int capacity() {
    return offsets.length;
  }

  @Override
  public int maxTerm() {
    return maxTerm;
  }

  @Override
  public void seek(int termId) {
    // For offsets 0, 2, 3, seeking term 1 gives offset 2 and length 1.
    bytesTerm.offset = offsets[termId];
    bytesTerm.length = offsets[termId + 1] - bytesTerm.offset;
  }

  @Override
  public int compareTo(FacetTerms o) {
    // Unsigned byte-wise comparison; on a common prefix the shorter term sorts first.
    byte[] thisBytes = bytesTerm.bytes;
    int thisOffset = bytesTerm.offset;;

    byte[] otherBytes = o.bytesTerm.bytes;
    int otherOffset = o.bytesTerm.offset;;

    // The loop stops at the shorter length; any remaining difference is settled by length below.
    int end = thisOffset + Math.min(bytesTerm.length, o.bytesTerm.length);
    for (; thisOffset < end; thisOffset++, otherOffset++) {
      int cmp = (thisBytes[thisOffset] & 0xff) - (otherBytes[otherOffset] & 0xff);

      if (cmp != 0) {
        return cmp;
      }
    }
    // On a shared prefix, "ab" sorts before "abc" because 2 - 3 is negative.
    return bytesTerm.length - o.bytesTerm.length;
  }

  @Override
  public int compare(BytesRef first, BytesRef second) {
    // Unlike compareTo, this ignores case.
    return BytesRefUtils.compareIgnoreCase(first, second);
  }

  @Override
  public String decode(BytesRef term) {
    return term.utf8ToString();
  }

  @Override
  public void add(BytesRef term) {
    maxTerm++;
    buffer.writeBytes(term);
    // The builder's size after the write is the end offset of the term just added.
    offsets[maxTerm+1] = buffer.size();
  }

  @Override
  public void finish() {
    try{
      // With no terms added, maxTerm is -1, so this writes offsets[0] as the empty buffer size.
      offsets[maxTerm+1] = buffer.size();
      data = buffer.toByteArray();
      bytesTerm.bytes = data;
      getTerm.bytes = data;
    } finally {
      // Clear out the terms set
      buffer.close();
    }
    // After this, add must not be called.
    buffer = null;
  }

  @Override
  public String get(int index) {
    // getTerm is reused, so each call overwrites the position left by the last one.
    getTerm.offset = offsets[index];
    getTerm.length = offsets[index + 1] - getTerm.offset;
    return getTerm.utf8ToString();
  }

  @Override
  public TermFacetBucket getBucket(BytesRef term, long count) {
    return new TermFacetBucket(term.utf8ToString(), count);
  }

  @Override
  public TermFacetBucket getBucket(int index, long count) {
    return new TermFacetBucket(get(index), count);
  }

  @Override
  public TermComparator getComparator() {
    return new StringTermComparator();
  }

  private void seek(BytesRef term, int termId) {
    // Setting bytes lets the comparator aim its own BytesRef at either instance's array.
    term.bytes = data;
    term.offset = offsets[termId];
    term.length = offsets[termId+1] - term.offset;
  }

  private final static class StringTermComparator implements TermComparator<StringTerms> {
    /**
     * Scratch refs, reused on every compare so sorting does not allocate.
     */
    private final BytesRef aBytes = new BytesRef();
    private final BytesRef bBytes = new BytesRef();

    @Override
    public int compare(StringTerms left, int leftId, StringTerms right, int rightId) {
      // In order to share data, we have to reinit the bytesref pointers
      left.seek(aBytes, leftId);
      right.seek(bBytes, rightId);

      return BytesRefUtils.compareIgnoreCase(aBytes, bBytes);
    }
  }
}
