package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Adler32;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/** A stack of bytes storing values of variable size. 
 * @see DataOutput
 */
public final class ByteBlockBuilder extends DataOutput implements Closeable {

    public enum BlockSize {
        BLOCK_1K(10),
        BLOCK_2K(11),
        BLOCK_4K(12),
        BLOCK_8K(13),
        BLOCK_16K(14), 
        BLOCK_32K(15), 
        BLOCK_64K(16), 
        BLOCK_128K(17),
        BLOCK_256K(18),
        BLOCK_512K(19),
        BLOCK_1024K(20);
        
        private final int shift;
        
        public int blockShift() {
            return this.shift;
        }
        
        public int blockSize() {
            return 1 << this.shift;
        }
        
        public int blockMask() {
            return blockSize() - 1;
        }
        
        private BlockSize(int shift) {
            this.shift = shift;
        }
    }
    
    public final static BlockSize DEFAULT_BLOCK_SIZE = BlockSize.BLOCK_1024K;
    
    /**
     * Any bit set above the low seven means the value needs another vint byte.
     */
    private final static int VINT_MASK = 0xFFFFFF80;
    
    private final Resources malloc;
    private byte[][] blocks = new byte[10][];
    private byte[] block;
    private final int blockShift;
    private final int blockSize;
    private final int blockMask;
    private int cursor = 0;
    private int size = 0;
    private int blockId = 0;

    /** 
     * Creates a new byte stack with no recycler and 
     * {@link #DEFAULT_BLOCK_SIZE}.
     */
    public ByteBlockBuilder() {
        this(DummyResources.get(), DEFAULT_BLOCK_SIZE);
    }
    
    /** 
     * Creates a new byte stack with no recycler and the given block size.
     */
    public ByteBlockBuilder(BlockSize size) {
        this(DummyResources.get(), size);
    }

    /**
     * Creates a new byte stack with a recycler and 
     * {@link #DEFAULT_BLOCK_SIZE}.
     */
    public ByteBlockBuilder(Resources malloc) {
        this(malloc, DEFAULT_BLOCK_SIZE);
    }

    /**
     * Creates a new byte stack with a recycler and 
     * the given block size.
     */
    public ByteBlockBuilder(Resources malloc, BlockSize size) {
        super();
        this.malloc = malloc;
        this.blockShift = size.blockShift();
        this.blockSize = size.blockSize();
        this.blockMask = size.blockMask();
        block = malloc.newByteArray(blockSize);
        blocks[0] = block;
    }

    /** Returns the adler checksum of this stack's data. */
    public long adler() {
        Adler32 cs = new Adler32();
        for (int i=0 ; i<blockId ; i++) {
            cs.update(blocks[i]);
        }
        cs.update(block, 0, cursor);
        return cs.getValue();
    }
    
    /** Returns the number of bytes on the stack. */
    public int size() {
        return size;
    }

    /** Returns an input stream which reads variable byte length data items.*/
    public ByteBlockStream streamReader() {
        return new ByteBlockStream(blocks, blockShift);
    }
    
    /** Prepares the next block in the stack for writing. */
    private void nextBlock() {
        cursor = 0;
        blockId++;
        // This assumes the block being left was completely full; callers that skip the tail of a
        // block must already have counted it in size.
        size = blockId * blockSize;
        // The table of block references grows ten entries at a time, while the blocks themselves
        // are allocated only when first needed.
        if (blocks.length == blockId) blocks = Arrays.copyOf(blocks, blocks.length+10);  // Expand array size.
        block = blocks[blockId];
        // Blocks kept from an earlier clear are reused instead of being allocated again.
        if (block == null) {
            block = malloc.newByteArray(blockSize);
            blocks[blockId] = block;
        }
    }
    
    /** 
     * Skips to the next write-block if the current block is full.  The number 
     * of bytes that can currently be written is returned.
     */
    private int prepareWrite(long amount) {
        if (cursor == blockSize) nextBlock();
        // At most the rest of the current block is written per call, so callers loop until the
        // whole amount has been written.
        return (int) Math.min(blockSize - cursor, amount);
    }
    
    @Override
    public void writeByte(byte value) {
        if (cursor == blockSize) nextBlock();
        block[cursor] = value;
        ++cursor;
        ++size;
    }

    /** Writes a byte string onto the stack. */
    public void writeBytes(BytesRef value) {
        writeBytes(value.bytes, value.offset, value.length);
    }
    
    @Override
    public void writeBytes(byte[] value, int offset, int length) {
        int start = offset;
        final int end = offset + length;
        while (start < end) {
            int len = prepareWrite(end - start);
            System.arraycopy(value, start, block, cursor, len);
            start += len;
            cursor += len;
            size += len;
        }
    }
    
    /** Copies the given number of bytes from the input directly into this stack. */
    public void copyBytes(DataInput input, long amount) throws IOException {
        while (amount > 0) {
            int len = prepareWrite(amount);
            input.readBytes(block, cursor, len);
            amount -= len;
            cursor += len;
            size += len;
        }
    }
    
    /** Writes a variable byte integer value onto the stack. */
    private void fastWriteVInt(int value) {
        while ((value & VINT_MASK) != 0) {
            // Write 7-bit values and a continuation bit until we run out of value bits.
            block[cursor] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
            ++cursor;
            ++size;
        }
        block[cursor] = (byte) value;
        ++cursor;
        ++size;
    }
    
    /** Writes a prefixed byte string onto the stack. */
    public int writeString(BytesRef value) {
        // The five extra bytes allow for a vint length prefix of up to five bytes, so prefix and
        // data always fit in one block and readString can point straight into it.
        int maxSize = value.length + 5;
        if (blockSize < maxSize) throw new IllegalArgumentException("Value too long");
        // Moving to a new block leaves the unused tail of the current one as dead space, and that
        // space is still counted in size.
        if (blockSize < cursor + maxSize) nextBlock();
        // The offset returned is global across blocks, which is the form readString expects.
        final int offset = size;
        fastWriteVInt(value.length);
        System.arraycopy(value.bytes, value.offset, block, cursor, value.length);
        cursor += value.length;
        size += value.length;
        return offset;
    }

    /** Returns the byte from the given offset of this buffer. */
    public byte readByte(int offset) {
        byte[] block = blocks[offset >>> blockShift];
        return block[offset & blockMask];
    }
    
    /** Copies the given amount of bytes starting at the given offset into the reusable BytesRef. */
    public BytesRef readBytes(BytesRef reuse, int offset, int amount) {
        reuse.offset = 0;
        reuse.length = amount;
        if (reuse.bytes.length < amount) reuse.bytes = ArrayUtil.grow(reuse.bytes, amount);
        readBytes(offset, reuse.bytes, 0, amount);
        return reuse;
    }
    
    /** Reads byte starting at the given offset into the given array. */
    public void readBytes(int srcOffset, byte[] value, int destOffset, int length) {
        int bid = srcOffset >>> blockShift;
        int boff = srcOffset & blockMask;
        final int endOffset = destOffset + length;
        while (destOffset < endOffset) {
            final int len = Math.min(blockSize - boff, endOffset - destOffset);
            System.arraycopy(blocks[bid], boff, value, destOffset, len);
            destOffset += len;
            boff = 0;
            bid += 1;
        }
    }
    
    /** Writes this array out into the given data output. */
    public void writeTo(DataOutput output) throws IOException {
        writeTo(output, 0, size);
    }
    
    /** Writes the given chunk of this array out into the given data output. */
    public void writeTo(DataOutput output, int offset, int length) throws IOException {
        int bid = offset >>> blockShift;
        int boff = offset & blockMask;
        int amount = 0;
        while (amount < length) {
            final int len = Math.min(blockSize - boff, length - amount);
            output.writeBytes(blocks[bid], boff, len);
            amount += len;
            boff = 0;
            bid += 1;
        }
    }
    
    /** Returns the string from the given offset of this buffer. */
    public BytesRef readString(int offset) {
        BytesRef ref = new BytesRef();
        readString(ref, offset);
        return ref;
    }
    
    /**
     * Returns the byte value plus one at the given byte index of the indicated string entry,
     * or 0 if the index is past the end of the string.
     */
    public int getRadix(int offset, int byteIndex) {
        byte[] block = blocks[offset >>> blockShift];
        int index = offset & blockMask;
        byte b = block[index];
        index++;
        int length = b & 0x7F;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            b = block[index];
            index++;
            length |= (b & 0x7F) << shift;
        }
        // The plus one keeps zero free to mean the string has ended, so a shorter string sorts
        // before any longer string it is a prefix of.
        return byteIndex < length ? (block[index+byteIndex] & 0xFF) + 1 : 0;
    }
    
    /** Reads a string from the given offset of this buffer into the given BytesRef. */
    public void readString(BytesRef dest, int offset) {
        byte[] block = blocks[offset >>> blockShift];
        int index = offset & blockMask;
        byte b = block[index];
        index++;
        int length = b & 0x7F;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            b = block[index];
            index++;
            length |= (b & 0x7F) << shift;
        }
        dest.bytes = block;
        dest.offset = index;
        dest.length = length;
    }
    
    /** Allocates a new byte stream in the buffer and returns it's offset. */
    public int createStream() {
        return allocateSlice(0, ByteBlockStream.FIRST_SLICE_SIZE);
    }
    
    /** Allocates a slice of the given size. */
    private int allocateSlice(int slice, int size) {
        // A slice never crosses a block boundary, which is why the builder's blocks must be larger
        // than the largest slice.
        if (blockSize < cursor + size) nextBlock();
        final int startOffset = cursor;
        cursor += size;
        this.size += size;
        // Zero out allocated slices - we know there's no data in them.
        for (int i = startOffset; i < cursor; i++) {
            block[i] = 0;
        }
        // The last byte of a slice is nonzero, marking the end of the slice and the level of the
        // next one; streamWriteByte treats any nonzero byte there as that end marker.
        block[cursor-1] = ByteBlockStream.NEXT_SLICE[slice];
        return startOffset + (blockSize * blockId);  // Return the global stack position.
    }
    
    /** Writes a variable byte integer at the given stream position. */
    public int streamWriteVInt(int offset, int value) {
        while ((value & VINT_MASK) != 0) {
            // Write 7-bit values and a continuation bit until we run out of value bits.
            offset = streamWriteByte(offset, (byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        return streamWriteByte(offset, (byte) value);
    }
    
    /** Appends a byte to the end of the stream start at the given position, returns the new stream position for the next write. */
    public int streamWriteByte(int offset, byte value) {
        byte[] streamBlock = blocks[offset >>> blockShift];
        int streamBlockOffset = offset & blockMask;
        // Writable positions always hold zero because the slice was zeroed when it was allocated,
        // so a nonzero byte can only be the end marker.
        int nextSlice = streamBlock[streamBlockOffset];
        if (nextSlice != 0) {
            // There is a next slice, write into that next position.
            int newOffset = allocateSlice(nextSlice, ByteBlockStream.SLICE_SIZE[nextSlice]);
            int newBlockOffset = newOffset & blockMask;
            // Move the last three bytes of the previous slice into the new slice
            block[newBlockOffset] = streamBlock[streamBlockOffset - 3];
            block[newBlockOffset+1] = streamBlock[streamBlockOffset - 2];
            block[newBlockOffset+2] = streamBlock[streamBlockOffset - 1];
            // The new value
            block[newBlockOffset+3] = value;
            // Point the previous block to the new block position.
            ByteBlockStream.writeInt(streamBlock, streamBlockOffset - 3, newOffset);
            // This returns the position just after the three copied bytes and the new value.
            return newOffset + ByteBlockStream.FIRST_SLICE_SIZE - 1;
        } else {
            streamBlock[streamBlockOffset] = value;
            return offset + 1;
        }
    }
    
    /**
     * Returns a new byte array with the contents of this builder.
     */
    public byte[] toByteArray() {
        final byte[] result = malloc.newByteArray(size);
        int offset = 0;
        for (int i=0 ; i<blockId ; i++) {
            final byte[] b = blocks[i];
            System.arraycopy(b, 0, result, offset, blockSize);
            offset += blockSize;
        }
        System.arraycopy(block, 0, result, offset, cursor);
        return result;
    }
    
    /** Builds a ByteBlockArray using the contents of this builder. */
    public ByteBlockArray toReader() {
        // The full blocks are handed to the reader and removed from this builder, so the reader
        // owns them and later writes cannot change them.
        byte[][] newBlocks = new byte[blockId + 1][];
        for (int i=0 ; i<blockId ; i++) {
            newBlocks[i] = blocks[i];
            blocks[i] = null;
        }
        // The partly filled last block is copied, so the builder can keep using the original block
        // after the reset.
        newBlocks[blockId] = malloc.copyOf(block, cursor);
        ByteBlockArray result = new ByteBlockArray(newBlocks, blockShift, size);
        
        // Reset the object.
        blocks[blockId] = null;
        cursor = size = blockId = 0;
        // The current block becomes block zero again, while its old contents now belong to the
        // returned reader only as a copy.
        blocks[0] = block;
        return result;
    }
    
    /** Resets this object to be empty. */
    public void clear() {
        // The blocks are kept for reuse, but stale bytes remain in them until they are
        // overwritten.
        blockId = cursor = size = 0;
        block = blocks[0];
    }
    
    @Override
    public void close() {
        block = null;
        for (int i=0 ; i<blocks.length ; i++) {
            if (blocks[i] != null) {
                if (malloc.recycle(blocks[i])) {
                    blocks[i] = null;
                } else {
                    blocks[i] = null;
                    // The block reference is dropped whether or not it was recycled; freeByteArray
                    // is only told its size.
                    malloc.freeByteArray(blockSize);
                }
            }
        }
    }
    
}
