/*
 * Serves a DocIdList from a Lucene FixedBitSet: membership tests, OR-ing into another set and
 * scorers all delegate to the bit set, and the cardinality is cached. getRange and getBits walk
 * the 64-bit words directly and pass each non-zero word to collectWord, which reports runs of set
 * bits to a BulkDocCollector.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.search.query.BitSetFilter;
import com.bradato.lucene.search.query.BitSetScorer;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.BradatoBitUtil;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

/**
 * Abstract bitset helper class.
 *
 */
abstract class AbstractBitSet extends DocIdList
{
  protected final FixedBitSet bits;
  
  protected final long[] b;
  
  /**
   * Stays -1 until size() computes it; the second constructor may supply it instead.
   */
  protected long count = -1; 
  
  public AbstractBitSet(Resources malloc,int maxDoc) {
    this.bits = malloc.newBitSet(maxDoc);
    this.b = bits.getBits();
  }
  public AbstractBitSet(FixedBitSet bits,long count) {
    this.bits = bits;
    this.count =  count;
    this.b = bits.getBits();
  }
  
  public final FixedBitSet getBits() {
    return this.bits;
  }
  
  @Override
  public void collect(FixedBitSet dest) {
    dest.or(this.bits);
  }
  
  @Override
  public final boolean get(int doc) {
    return this.bits.get(doc);
  }
  @Override
  public Scorer filter(Scorer scorer) {
    return scorer != null ?  new BitSetFilter(scorer,this.bits) : null;
  }
  @Override
  public final Scorer scorer(Bits acceptDocs,FloatVector scores) {
    return  BitSetScorer.valueOf(this.bits,acceptDocs,scores);
  }

  
  /*
   * The cardinality is computed lazily and cached.
   */
  @Override
  public long size() {
    if (this.count < 0) {
      this.count=this.bits.cardinality();
    }
    
    return this.count;
  }
  
  /* (non-Javadoc)
   * @see com.bradato.lucene.util.DocIdList#getRange(com.bradato.lucene.util.DocIdList.BulkDocCollector, int, int)
   */
  @Override
  public final void getRange(BulkDocCollector collector,int startDoc,int endDoc) {
    // The range is [startDoc, endDoc), clamped to the bit set's length.
    startDoc = Math.min(startDoc, this.bits.length());
    endDoc = Math.min(endDoc, this.bits.length());
   
    final long[] words = this.bits.getBits();
    final int startWord = startDoc>>6;
    final int endWord = endDoc>>6;
    int doc = startWord<<6;
    
    // Example: startDoc=3, endDoc=70 keeps bits 3 to 63 of word 0 and, with endMask 0x3F, docs 64
    // to 69 of word 1; endMask is 0 when endDoc falls on a word boundary.
    final long startMask = -1L << (startDoc & 0x3f);
    final int sb = 64 - (endDoc & 0x3f);
    final long endMask =  (sb == 64) ? 0 : -1L >>> sb;
    
     
    
    if (startWord == endWord) {
      long w = (endMask == 0) ? 0L : words[startWord] & startMask & endMask;
      if (w != 0L) {
        collectWord(collector,doc,w);
      }
    }
    else {
      long w = words[startWord] & startMask;
      if (w!=0L) {
        collectWord(collector,doc,w);
      }
      doc += 64;
      for (int i = startWord + 1; i<endWord; i++) {
        w = words[i];
        if (w != 0) {
          collectWord(collector,doc,w);
        }
        doc += 64;
      }
      
      // A zero endMask skips the end word, so words[endWord] is not read when endDoc sits exactly
      // on a word boundary.
      if (endMask != 0) {
        w = words[endWord] & endMask;
        if ( w != 0 ){
          collectWord(collector,doc,w);
        }
      }
    }
  }

  /*
   * Intersect the given words (starting at baseDoc) with this bit set and collect the result.
   */
  @Override
  public final void getBits(BulkDocCollector collector,int baseDoc,long [] words,int start, int length) {
    final long [] source = this.b;
    final int bs0 = baseDoc & 0x3f;
    final int bs1 = 64 - bs0;
    int si = baseDoc>>>6;
    
    // Aligned input is handled apart because bs1 would be 64, and Java masks long shift counts to
    // 6 bits, so s1 << 64 would yield s1 rather than 0.
    if (bs0 == 0) {
      int maxBlock=Math.min(length, this.b.length - si);
      for (int i=0;i<maxBlock;i++) {
        final long fw = words[start+i] & source[si];
        if (fw != 0L){
          collectWord(collector,baseDoc + (i<<6),fw);
        }
        ++si;
      }
    }
    else{
      long s0=source[si];
      // Stops before the last source word so source[si] stays in range after the increment; that
      // word's leftover upper bits are handled after the loop.
      int maxBlock=Math.min(length,this.b.length - si - 1);
      for (int i=0;i<maxBlock;i++){
        ++si;
        final long s1=source[si];
        // For baseDoc=70, bs0 is 6 and si is 1: source[1] >>> 6 places docs 70 to 127 in bits 0 to
        // 57, and source[2] << 58 places docs 128 to 133 in bits 58 to 63.
        final long fw = words[start+i] & (s0 >>> bs0 | s1 << bs1);
        if(fw != 0){
          collectWord(collector,baseDoc + (i<<6),fw);
        }
        s0=s1;
      }
      if(maxBlock<length){
        final long fw = words[start+maxBlock] & s0 >>> bs0;
        if(fw != 0){
         collectWord(collector,baseDoc + (maxBlock<<6),fw);
        }
      }
    }
  }
  @Override
  public long numValues(FixedBitSet filter, int startDoc) {
    return BradatoBitUtil.pop_intersect(this.b,filter.getBits(),startDoc);
  }
  /*
   * Collect the bits in the given word (starting at the given doc).
   */
  protected void collectWord(BulkDocCollector collector,int doc, long w) {
   
    // The all-ones word must be handled here: ~w is 0, so ao would be 64, and w >>>= 64 leaves w
    // unchanged, so the loop would never end.
    if (w == -1){
      collector.collect(doc,doc+64,1);
    }
    else{
      // Example: doc=0, w=0b1110100 yields collect(2,1), then collect(4,7,1), after which w is 0.
      // Callers pass only non-zero words.
      do{
        final int tz = Long.numberOfTrailingZeros(w);
        doc += tz;
        w >>>= tz;
        final int ao = Long.numberOfTrailingZeros(~w);
        if(ao == 1){
          collector.collect(doc,1);
          ++doc;
          w >>>= 1;
        }
        else{
          collector.collect(doc, doc+ao,1);
          doc+=ao;
          w >>>= ao;
        }
      }while(w != 0L);
    }
  }
  @Override
  public int hashCode() {
    return this.bits.hashCode();
  }
}
