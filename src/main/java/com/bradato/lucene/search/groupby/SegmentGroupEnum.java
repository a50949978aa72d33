package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.row.RowDocs;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.util.BytesRef;

/**
 * Enumerates the groups stored in one segment's group data.
 */
final class SegmentGroupEnum extends GroupEnum {
  /**
   * Table width and row encoding
   */
  private final RowCodec codec;

  /**
   * Stream to read the result groups.
   */
  private final IndexInput input;

  /**
   * Current read offset
   */
  private long offset;

  /**
   * Terminal offset
   */
  private final long endOffset;

  /**
   * Row delta decoding state.
   */
  private final int[] state;

  /**
   * Reused key buffer. It must hold stringSize bytes because readBytes does not grow it.
   */
  private final BytesRef key;
  private float score;
  private int rowCount;
  private int rowIter;

  /**
   * Node to store active row data.
   */
  private final RowDocs currentRow;
  
  // Raw rows (intermediate group)
  private boolean intermediateFormat = false;
  
  /**
   * <p>New group data. Group data is either decoded from its compressed
   * row format or added directly as intermediate state.
   *
   * <p>The IndexInput contains the segment group data. The
   * offset and range must be in the bounds of the buffer to access any
   * segment data.
   *
   * @param segment The segment index.
   * @param decoder The row decoder.
   * @param input A buffer that contains the group data.
   * @param offset File offset to the start of the group
   * @param endOffset File offset to the end of the group
   * @param stringSize Maximum key length in bytes
   */
  public SegmentGroupEnum(int segment, RowCodec decoder, IndexInput input, long offset,
          long endOffset, int stringSize) {

    super(segment);
    this.codec = decoder;
    // Delta base for row decoding. It is cleared before each group's rows are read.
    this.state = new int[decoder.size()];
    this.input = input;
    this.offset = offset;
    this.endOffset = endOffset;
    this.key = new BytesRef(stringSize);
    this.currentRow = new RowDocs(decoder.size());
  }

  @Override
  public BytesRef key() {
    return key;
  }

  @Override
  public float score() {
    return score;
  }

  @Override
  public int rows() {
    return rowCount;
  }

  @Override
  public boolean nextGroup() throws IOException {
    // Every group must be passed to addState before advancing, or offset would point inside the
    // row data.
    if(rowIter < rowCount)
      throw new IllegalStateException("group data not consumed");

    if(offset < endOffset) {
      // This is a encoded group. Read key and row count, alter state, set file offset
      // and row iterator.
      input.seek(offset);

      // The key is stored as a byte[] with its length.
      key.length = input.readVInt();
      input.readBytes(key.bytes, 0, key.length);

      // group score
      score = Float.intBitsToFloat(input.readInt());

      // total row count and 1-bit intermediate format flag
      int code = input.readVInt();
      // The low bit is the intermediate flag and the rest is the row count. Example: code 7 means
      // 3 rows in intermediate format.
      rowCount = code >>> 1;
      intermediateFormat = (code & 1) != 0;
      rowIter = 0;

      // Index of the first row
      offset = input.getFilePointer();

      return true;
    }
    return false;
  }

  @Override
  public void addState(GroupContext context) throws IOException {
    // Seeks first because the input may have been moved since nextGroup.
    input.seek(offset);
    if (intermediateFormat) {
      context.add(input);
      // Intermediate data is consumed whole by the context, so all rows count as read.
      rowIter = rowCount;
    } else {
        // Deltas restart at zero for each group, matching a codec whose base was reset per group.
        Arrays.fill(state, 0);
        while(rowIter < rowCount) {
          codec.readRow(state, input, currentRow.ports, currentRow.docs);
          context.addRow(currentRow);
          rowIter++;
        }
    }
    // Records where the group data ended so the next nextGroup resumes there.
    offset = input.getFilePointer();
  }
}
