package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.DocIdSetIterator;

/**
 * Supports integer lookup based on a document lookup.  The vector consists of blocks of 
 * data grouped by doc.  this is used to store large valued fields, like multi-valued
 * term vectors where the term offset is used. If the offset doesn't exist for the doc, then it uses
 * the default value.
 */
final class IntegerBlockVector extends IntegerVector {
  /**
   * Maps block to the offset of its first doc within the block
   */
  private final short[] starts;
  
  /**
   * Maps a block to the values of that block
   */
  private final int[][] blocks;
  
  /**
   * Right shift factor to quickly find the block in an array
   */
  private final int blockShift;
  
  /**
   * Mask to quickly calculate the offset into a block
   */
  private final int blockMask;
  
  /**
   * The value that is associated with the block if not found in the block.
   */
  private final int defaultValue;
  
  private long memSize = 0L;
  
  private final Resources malloc;
  
  public IntegerBlockVector(
    Resources malloc,
    int maxDoc, 
    int blockShift, 
    int defaultValue) {
    // Blocks hold 2^blockShift docs. starts is a short array, so blockShift must be at most 14.
    int blockSize = 1 << blockShift;
    // Example: maxDoc 1000 with blockShift 8 gives blocks of 256 docs and 4 blocks.
    int count = getBlockCount(maxDoc, blockSize);
    
    this.malloc = malloc;
    this.defaultValue = defaultValue;
    this.blockShift = blockShift;
    this.blockMask = blockSize - 1;
    this.blocks = malloc.newArray(int[].class, count);
    this.starts = malloc.newShortArray(count);
    // Starting every block at blockSize makes any offset in an unallocated block negative.
    // intValue then returns the default without touching the null block.
    Arrays.fill(this.starts, (short) blockSize);
  }

  /** Returns the block for the specified document */
  public int getBlock(int doc) {
    return doc >> this.blockShift;
  }
  
  /** Returns the offset of the doc offset within the block */
  public int getBlockOffset(int doc) {
    return doc & this.blockMask;
  }
  
  /**
   * Adds the start doc and length of doc values for the specified block index.
   * @param block the block index
   * @param start the start value of the first doc
   * @param length the length of the data in this block
   */
  public void addBlock(int block, int start, int length) {
    this.starts[block] = (short) start;
    int[] data = this.malloc.newIntArray(length);
    // Slots inside the block's range with no value set also read as defaultValue.
    Arrays.fill(data, this.defaultValue);
    this.blocks[block] = data;
    // 4 bytes per int value.
    this.memSize += 4L * length;
  }
  
  private int getOffset(int block, int doc) {
    // The offset is counted from the first stored doc of the block, not from the block's own
    // start.
    return (doc & this.blockMask) - this.starts[block];
  }
  
  @Override
  public void set(int doc, int value) {
    int block = doc >> this.blockShift;
    // The block must already be allocated and the doc must be inside its range, or this throws.
    this.blocks[block][getOffset(block, doc)] = value;
  }
  
  @Override
  public int intValue(int doc) {
    int block = doc >> this.blockShift;
    int offset = getOffset(block, doc);
    // Docs before the block's first stored doc or after its last fall back to the default.
    if (offset > -1) {
      int[] values = this.blocks[block];
      if (offset < values.length) {
        return values[offset];
      }
    }
    
    return this.defaultValue;
  }
  
  @Override
  public long memsize() {
    // A fixed 10 bytes per block slot plus the bytes of the allocated data.
    return blocks.length * 10L + memSize;
  }
  
  /** Returns the number of allocated blocks. */
  public static final int getBlockCount(int segmentMaxDoc, int blockSize) {
    // Ceiling division; 1000 docs in blocks of 256 gives 4.
    return (segmentMaxDoc % blockSize == 0) ? segmentMaxDoc / blockSize : segmentMaxDoc / blockSize + 1;
  }
  
  public static IntegerVector valueOf(
    Resources malloc,
    IndexReader reader, 
    PostingsEnum docs, 
    int blockShiftFactor,
    int defaultValue) throws IOException {
    // Only sizes the blocks from the postings. Values start at defaultValue and must be filled in
    // with set.
    final IntegerBlockVector blocks = new IntegerBlockVector(malloc, reader.maxDoc(), blockShiftFactor, defaultValue);

    int doc = docs.nextDoc();
    // With no postings no block is allocated, so every doc reads as defaultValue.
    if (doc != DocIdSetIterator.NO_MORE_DOCS) {
      // The postings must be in increasing doc order. Each block's array then spans its first to
      // last posting; docs 300 and 310 with shift 8 give block 1, start 44, length 11.
      int lastBlock = blocks.getBlock(doc);
      int startOffset = blocks.getBlockOffset(doc);
      int lastOffset = startOffset;
      doc = docs.nextDoc();
      while (doc != DocIdSetIterator.NO_MORE_DOCS) {
        int block = blocks.getBlock(doc);
        if (block != lastBlock) {
          // A new block has begun, so the finished span of the previous block is allocated.
          blocks.addBlock(lastBlock, startOffset, (lastOffset - startOffset) + 1);
          lastBlock = block;
          startOffset = blocks.getBlockOffset(doc);
          lastOffset = startOffset;
        } else {
          lastOffset = blocks.getBlockOffset(doc);
        }
        
        doc = docs.nextDoc();
      }
      
      // add the last block
      blocks.addBlock(lastBlock, startOffset, (lastOffset - startOffset) + 1);
    }
    
    return blocks;
  }
}
