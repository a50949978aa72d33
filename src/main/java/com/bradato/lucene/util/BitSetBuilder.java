/*
 * Encodes ascending doc ids into a run-length word stream for WAH64BitSet. Docs gather into a
 * current 64-bit word; each finished word goes to addWord, which extends a run of all-zero or
 * all-one words or appends it as a literal dirty word, and writeSequence closes a run by patching
 * its reserved header token. Words land in 4096-long blocks from Resources; start, add per doc,
 * then flush must run in that order.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.search.DocIdSetIterator;

/**
 * Builds the word array of a {@link WAH64BitSet}, allocating the blocks of its
 * long array via the given resources.
 *
 */
public final class BitSetBuilder implements Closeable {

  private final static long CLEAN_WORD=-1L;
  
  private final static int BLOCK_SHIFT=12;
  private final static int BLOCK_SIZE = 1 << BLOCK_SHIFT;
  private final static int BLOCK_MASK= BLOCK_SIZE-1;
  
  private final Resources malloc;
  
  /**
   * Grows by doubling; blocks stay allocated after truncate or clear, so later writes reuse them.
   */
  private long[][] blocks = new long[64][];
  private long [] block;
  private int blockId=0;
  private int blockOffset=0;
  private int dataLength=0;
  
  private int curWordNum=-1;
  private long curWord;
  /**
   * Tells whether the current sequence's clean run is made of all-ones words rather than all-zero
   * words; clean holds that run's length in words.
   */
  private boolean deltaOnes;
  
  private int clean;
  /**
   * The word number last given to addWord; start sets it one below the first word so that word
   * gets a delta of 1.
   */
  private int lastWordNum;
  private int dirtyWordCount=0;
  private long lastDirtyWord=0L;
  
  private int headerWord = 0;
  
  public BitSetBuilder(Resources resources) {
    this.malloc = resources;
    this.blocks[0] = resources.newLongArray(BLOCK_SIZE);
    this.block=this.blocks[0];
  }
  // Number of words written so far
  public int getFilePointer() {
    return this.dataLength;
  }
  
  /**
   * Moves the write position back to word n without freeing blocks, dropping a literal word that
   * was inlined or the trailing placeholder.
   */
  private void truncate(int n) {
    blockId=n>>BLOCK_SHIFT;
    blockOffset=n & BLOCK_MASK;
    this.dataLength=n;
    this.block=this.blocks[blockId];
  }
  
  private void writeWord(int wordOffset,long word) {
    blocks[wordOffset>>BLOCK_SHIFT][wordOffset & BLOCK_MASK]=word;
  }
  
  private void writeWord(long word) {
    if (this.blockOffset == BLOCK_SIZE) {
      this.blockId++;
      this.blockOffset=0;
      if (this.blocks.length == this.blockId ) {
        this.blocks=Arrays.copyOf(this.blocks, this.blocks.length*2);
      }
      if (this.blocks[this.blockId] == null) {
        this.blocks[this.blockId]=this.malloc.newLongArray(BLOCK_SIZE);
      }
      
      this.block=this.blocks[this.blockId];
    }
    this.block[this.blockOffset]=word;
    ++this.blockOffset;
    ++this.dataLength;
  }
  
  private void writeDirtyWord(long word) {
    writeWord(word);
    this.lastDirtyWord=word;
    ++this.dirtyWordCount;
  }
  
  /**
   * Access internal long arrays.
   * @return A new long array with all internal blocks copied
   * into one array.
   */
  public long[] toLongArray() {
    long[] result=this.malloc.newLongArray(this.dataLength); 
    int offset=0;
    for (int i=0;i<this.blockId;i++) {
      System.arraycopy(this.blocks[i], 0, result, offset, BLOCK_SIZE);
      offset+=BLOCK_SIZE;
    }
    System.arraycopy(this.block, 0, result, offset, this.blockOffset);
      
    return result;
  }
  
  public WAH64BitSet toBitSet(){
    WAH64BitSet result=new WAH64BitSet(this.toLongArray());
    this.clear();
    return result;
  }
  
  public void close(){
    for (int i=0;i<this.blocks.length;i++) {
      if (this.blocks[i] != null) {
        this.blocks[i]=null;
        this.malloc.freeLongArray(BLOCK_SIZE);
      }
    }
  }
  
  public void clear(){
    this.blockId=0;
    this.block=this.blocks[0];
    this.blockOffset=0;
    this.dataLength=0;
  }
  
  
  public boolean add(DocIdSetIterator docs) throws IOException {
    int doc=docs.nextDoc();
    if(doc!=DocIdSetIterator.NO_MORE_DOCS)
    {
      start(doc);
      doc=docs.nextDoc();
      while(doc!=DocIdSetIterator.NO_MORE_DOCS)
      {
        add(doc);
        doc=docs.nextDoc();
      }
      flush();
      return true;
    }
    return false;
  }
  
  public void start(int doc) {
    this.curWordNum=doc>>>6;
    this.curWord=1L << (doc & 0x3f);
    this.deltaOnes=false;
    this.clean=this.curWordNum;
    this.lastWordNum=this.curWordNum-1;
    this.dirtyWordCount=0;
    this.headerWord=getFilePointer();
    writeWord(0L);
  }
  
  public void add(int doc) {
    final int wordNum = doc>>>6;
    if(wordNum==this.curWordNum)
    {
      // Java masks long shift counts to 6 bits, so 1L << doc sets bit doc & 63. Docs must arrive
      // in ascending order.
      this.curWord |= 1L << doc;
    }
    else{
      addWord(this.curWordNum,this.curWord);
      this.curWord=1L << (doc & 0x3f);
      this.curWordNum=wordNum;
    }
         
  }
  
  public void flush() {
    addWord(this.curWordNum,this.curWord);
    writeSequence();
    // Drops the placeholder header that writeSequence reserves for a following sequence.
    truncate(getFilePointer()-1);
  }
  
  private void addWord(int wordNum,long word) {
    final int delta=wordNum-this.lastWordNum;
    // A delta above 1 means delta-1 zero words were skipped, so the open sequence closes and a new
    // zero run begins. An all-ones word closes the sequence into a new ones run, or lengthens a
    // ones run that has no dirty words yet.
    if(!this.deltaOnes) {
      if(delta==1)
      {
        if(word==CLEAN_WORD)
        {
          writeSequence();
          this.deltaOnes=true;
          this.clean=1;
        }
        else {
          writeDirtyWord(word);
        }
        
      }
      else{
        writeSequence();
        this.clean=delta-1;
        writeDirtyWord(word);
      }
    }
    else{
      if(delta==1)
      {
        if(word==CLEAN_WORD){
          if(this.dirtyWordCount==0)
          {
            ++this.clean;
          }
          else {
            writeSequence();
            this.clean=1;
          }
        }
        else{
          writeDirtyWord(word);
        }
      }
      else{
        writeSequence();
        this.deltaOnes=false;
        this.clean=delta-1;
        writeDirtyWord(word);
      }
       
    }
    this.lastWordNum=wordNum;
  }
  
  
  private void writeSequence() {
    // Bit 63 marks a ones run and clean sits from bit 32 up; bit 62 flags a single sparse dirty
    // word stored inline, otherwise the low bits count the literal words that follow.
    long token=this.deltaOnes ? 0x8000000000000000L : 0L;
    token |= (((long) this.clean) << 32 );
    
    // Example: one dirty word with bits 2 and 3 gives fields 2 (lowest bit index) and 1 (distance
    // to the next bit), so the low bits are 2 | 1<<6; up to five 6-bit fields fit below bit 32.
    if((this.dirtyWordCount==1) && (Long.bitCount(this.lastDirtyWord) < 6))
    {
      token |= 0x4000000000000000L;
      long index=Long.numberOfTrailingZeros(this.lastDirtyWord);
      token |= index;
      
      // A lowest bit of 63 is the only bit, and shifting by 64 would leave the word unchanged and
      // loop forever.
      if(index != 63) {
        this.lastDirtyWord >>>= (index+1);
        int shift=6;
        while(this.lastDirtyWord != 0L)
        {
          index=Long.numberOfTrailingZeros(this.lastDirtyWord);
          token |= (index+1) << shift;
          this.lastDirtyWord >>>= (index+1);
          shift+=6;
        }
      }
      // Removes the literal copy of the word that is now inlined in the token.
      truncate(getFilePointer()-1);
    }
    else{
      token |= this.dirtyWordCount;
    }
    
    writeWord(this.headerWord,token);
    this.dirtyWordCount=0;
    this.headerWord=getFilePointer();
    writeWord(0L);
  }
  
}
