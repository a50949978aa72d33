package com.bradato.lucene.util;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * The default implementation for returning an updatable document based on key.
 * In this implementation, each doc in the segment must have a BytesRef term associated with it that
 * represents the doc key. The BytesRef encodes 2 longs, high and low, which are the stored in 2
 * long arrays in the host object. The document map is a perfect map so there
 * must be no duplicates in the keys.
 */
public final class DocumentMap {
  /**
   * About 1.333 slots per doc.
   */
  private static final double INVERSE_LOAD_FACTOR = (1 / 0.75D);
  private static final int PROBE = 8;

  private final String field;
  private final long[] highBits;
  private final long[] lowBits;
  private final int[] slots;
  private final int hashMask;
  private final int maxDoc;
  
  /**
   * Constructs a document map on the specified field in the index reader.
   */
  public DocumentMap(final LeafReader reader, String field) throws IOException
  {
    this.maxDoc = reader.maxDoc();
    this.field = field;
    this.highBits = new long[this.maxDoc];
    this.lowBits = new long[this.maxDoc];

    // create the slots array to 4/3 the size of the array, roughly a
    // 0.75 load factor
    int length = IntegerHashSet.getNextHighestPowerOfTwo(maxDoc);
    // Doubles when the power of two would load the table past 0.75. Example: 128 slots for 100
    // docs is below 133.3, so the table becomes 256.
    if (length < maxDoc * INVERSE_LOAD_FACTOR) {
      length = length << 1;
    }

    this.slots = new int[length];
    // The mask works as a modulo only because slots.length is a power of two.
    this.hashMask = this.slots.length - 1;

    int docCount = 0;

    final Terms terms = reader.terms(this.field);
    if (terms != null) {
      PostingsEnum docs = null;

      final TermsEnum iter = terms.iterator();
      Bits docsBits = reader.getLiveDocs();

      BytesRef term = iter.next();
      while (term != null) {
        // key is the byte data
        long high = BinaryUtils.decodeLong(term.bytes, term.offset);
        long low = BinaryUtils.decodeLong(term.bytes, term.offset + 8);

        // Integer.MAX_VALUE marks "no live doc for this term". Deleted docs are skipped, and among
        // several live docs the last one in postings order wins.
        int doc = Integer.MAX_VALUE;
        docs = iter.postings(null, docs, PostingsEnum.NONE);
        for (int d = docs.nextDoc(); d != Integer.MAX_VALUE; d = docs.nextDoc()) {
          if (docsBits == null || docsBits.get(d)) {
            doc = d;
          }
        }
        
        if (doc != Integer.MAX_VALUE) {
          highBits[doc] = high;
          lowBits[doc] = low;
          docCount++;
          
          // store it in the hashmap
          int k = ((int) low) & this.hashMask;

          // only probe on a collision while the table is not completely full of docs
          if (this.slots[k] != 0 && docCount < this.slots.length) {
            // if there's a collision, rehash
            do {
              // The step is forced odd. With a power-of-two table this visits every slot before
              // repeating. doc() must probe in the same sequence.
              k = (k + (((int) high >> 8) | 1)) & this.hashMask;
            } while (this.slots[k] != 0);
          }

          // Stored as doc + 1 so that 0 can mean an empty slot; doc 0 is stored as 1.
          this.slots[k] = doc + 1;
        }
        
        term = iter.next();
      }
    }
  }
  
  /**
   * Returns the number of docs in the map.
   */
  public int maxDoc() {
    return this.maxDoc;
  }

  /**
   * Returns the doc for the specified id.
   * @param liveDocs the model that provides quick look ups to determine if a doc is deleted
   * @param id the id to search
   * @param result the seg doc that is returned
   * @return true if found and not deleted in the specified docs.
   */
  public boolean doc(Bits liveDocs, InternalId id, SegmentDoc result) {
    int k = ((int) id.low) & this.hashMask;

    // An empty slot (-1 after the decrement) ends the probe chain, so the key is absent.
    int doc = this.slots[k] - 1;
    while (doc != -1) {
      if (this.highBits[doc] == id.high && this.lowBits[doc] == id.low) {
        result.doc = doc;
        // A deleted match returns false but still writes its doc into result.
        return liveDocs == null || liveDocs.get(doc);
      }
      
      k = (k + (((int) id.high >> 8) | 1)) & this.hashMask;
      doc = this.slots[k] - 1;
    }

    return false;
  }
  
  /**
   * Loads the id of the specified doc into {@code id}.
   */
  public void get(int doc, InternalId id) {
    id.high = this.highBits[doc];
    id.low = this.lowBits[doc];
  }
  
  /**
   * Returns the term corresponding to the id value of the specified doc.
   */
  public BytesRef getTerm(int doc) {
    // Uses the same 16-byte high-then-low layout that the constructor reads from terms.
    byte[] bytes = new byte[16];
    BinaryUtils.encode(highBits[doc], bytes, 0);
    BinaryUtils.encode(lowBits[doc], bytes, 8);
    
    return new BytesRef(bytes);
  }
  
  /**
   * Returns the hash code for the specified doc.
   */
  public int hashCode(int doc) {
    return doc;
  }
}
