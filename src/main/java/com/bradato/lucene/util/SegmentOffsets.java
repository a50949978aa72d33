package com.bradato.lucene.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The offset of each segment and document mapping table.
 *
 */
public final class SegmentOffsets {

  /**
   * Shifting any non-negative int by 31 yields 0, so every doc maps to segment 0.
   */
  private static final int SINGLE_SEGMENT_SHIFT = 31;
  private static final int[] SINGLE_SEGMENT_IDS = { 0 };

  private final int maxDoc;
  private final int[] maxDocs;
  private final int[] offsets;

  private final int blockShift;
  private final int[] segmentIds;
  private final Block[] boundaries;

  /**
   * Initializes the segment offset map.
   *
   * @param maxDocs The number of documents in each segment.
   */
  public SegmentOffsets(final int[] maxDocs) {
    this.maxDocs = maxDocs;
    // One extra slot holds the total, so offsets[i + 1] is always the end of segment i.
    offsets = new int[maxDocs.length + 1];

    int md = 0;
    for (int i = 0; i < maxDocs.length; ++i) {
      offsets[i] = md;
      // The sum is int and overflows if the segments total more than Integer.MAX_VALUE docs.
      md += maxDocs[i];
    }

    maxDoc = md;
    offsets[maxDocs.length] = md;

    if (maxDocs.length == 1) {
      // Only 2 billion documents are supported in this scenario
      blockShift = SINGLE_SEGMENT_SHIFT;
      segmentIds = SINGLE_SEGMENT_IDS;
      boundaries = null;
    } else {
      final ArrayList<Block> blocks = new ArrayList<>();
      Block tail = null;

      // Attempt to select a block size that isn't too small or big
      blockShift = getBlockShift(maxDoc);
      // Example: maxDoc 1000 gives shift 4, 16-doc blocks and 63 + 1 table entries.
      segmentIds = new int[(maxDoc >> blockShift) + 1];
      final int blockSize = 1 << blockShift;

      // Initialize the block table.
      for (int segmentId = 0; segmentId < maxDocs.length; ++segmentId) {
        final int segmentStart = offsets[segmentId];
        final int segmentEnd = offsets[segmentId + 1];
        final int startBlock = segmentStart >> blockShift;
        final int endBlock = segmentEnd >> blockShift;

        // A segment starting on a block boundary owns its first block outright.
        if (segmentStart % blockSize == 0) {
          // Block - only this block is covered by a single segment
          Arrays.fill(segmentIds, startBlock, endBlock + 1, segmentId);
        } else {
          // Padding - only this block is covered by multiple segments
          final int blockStart = startBlock * blockSize;
          final int blockEnd = blockStart + blockSize;

          // Several segments may start inside one block; they share one chain keyed by block id.
          if (tail == null || tail.id != startBlock) {
            // The chain's head is the previous segment's tail portion inside this block.
            tail = new Block(startBlock, segmentId - 1, Math.max(blockStart, offsets[segmentId - 1]), Math.min(blockEnd, segmentStart));
            blocks.add(tail);
            // Negative entries encode chain index as -(index + 1), decoded by -1 - segmentId.
            segmentIds[startBlock] = -blocks.size();
          }

          tail.next = new Block(startBlock, segmentId, Math.max(blockStart, segmentStart), Math.min(blockEnd, segmentEnd));
          tail = tail.next;
          // Blocks after the shared one belong to this segment alone.
          Arrays.fill(segmentIds, startBlock + 1, endBlock + 1, segmentId);
        }
      }

      // Sort padding records by the greatest segment span for a
      // shorter mean lookup time.
      boundaries = new Block[blocks.size()];
      for (int i = 0; i < boundaries.length; ++i) {
        // Puts wider spans first so the linear scan in getSegment tends to stop sooner.
        boundaries[i] = blocks.get(i).sort();
      }
    }
  }

  /**
   * Returns the number of segments.
   *
   * @return Segment size.
   */
  public int size() {
    return maxDocs.length;
  }

  /**
   * Returns the total document count.
   *
   * @return The sum of the document count of each segment.
   */
  public int maxDoc() {
    return maxDoc;
  }

  /**
   * Returns the document count for each segment.
   *
   * @return The segment document count.
   */
  public int[] getMaxDocs() {
    // Returns the internal array, so changes made by a caller affect this table.
    return maxDocs;
  }

  /**
   * Returns the list of offsets.
   *
   * @return Segment offsets.
   */
  public int[] getOffsets() {
    return offsets;
  }

  /**
   * Returns the document count for a particular segment.
   *
   * @param segmentId Segment index.
   * @return Document count.
   */
  public int maxDoc(final int segmentId) {
    return maxDocs[segmentId];
  }

  /**
   * Returns the i'th offset.
   *
   * @param i Segment index.
   * @return Offset
   */
  public int getOffset(final int i) {
    return offsets[i];
  }

  /**
   * Finds the segment ID for a given document.
   *
   * @param doc Document ID.
   * @return Segment ID.
   */
  public int getSegment(final int doc) {
    final int segmentId = segmentIds[doc >> blockShift];
    if (segmentId < 0) {
      // Padding case.
      Block block = boundaries[-1 - segmentId];
      do {
        // start is stored one below the real start, so this tests start <= doc < end.
        if (doc > block.start && doc < block.end) {
          return block.segment;
        }
        block = block.next;
      } while (block != null);
      return -1; // should never happen
    }
    return segmentId;
  }

  private static int getBlockShift(final int maxDoc) {
    if (maxDoc == 0) {
      return 1;
    }
    // Example: maxDoc 1000 gives ceil(3) + 1 = 4; the block size grows with the digit count of
    // maxDoc.
    return (int) Math.ceil(Math.log10(maxDoc)) + 1;
  }

  private static final class Block {

    private final int id;
    private final int segment;
    private final int start;
    private final int end;
    private Block next = null;

    public Block(final int id, final int segment, final int start, final int end) {
      this.id = id;
      this.segment = segment;
      // Stored exclusive so the lookup can use strict comparisons on both ends.
      this.start = start - 1;
      this.end = end;
    }

    private int span() {
      return end - start;
    }

    @SuppressWarnings("ConstantConditions")
    public Block sort() {
      if (next != null) {
        next = next.sort();

        if (span() < next.span()) {
          // New head
          final Block result = next;

          // Find the last link with a greater span
          Block node = next;
          while (node.next != null && span() < node.next.span()) {
            node = node.next;
          }

          // Insert the current link after it
          next = node.next;
          node.next = this;

          // Return the new head
          return result;
        }
      }
      return this;
    }
  }
}
