package com.bradato.lucene.util;

/** A dynamic slice of bytes allocated within a {@link ByteBlockBuilder}. */
public final class ByteBlockStream {

    static final int FIRST_SLICE_SIZE = 5;
    /**
     * Each index gives the level that follows it, and the top level repeats, so a stream keeps
     * taking 200-byte slices once it reaches that level.
     */
    static final byte[] NEXT_SLICE =    {1, 2, 3, 4, 5, 6, 7, 8,  9, 9};
    static final int[] SLICE_SIZE =     {5, 14, 20, 30, 40, 40,
                                         80, 80, 120, 200};
    
    private final byte[][] blocks;
    private byte slice;
    private byte[] block;
    private int offset;
    private int sliceEnd, streamEnd;
    private final int blockShift, blockMask;
    
    /** Constructs a byte stream using the given blocks.  Seek needs to be called before using this object. */
    protected ByteBlockStream(byte[][] blocks, int blockShift) {
        this.blocks = blocks;
        this.blockShift = blockShift;
        this.blockMask = (1 << blockShift) - 1;
    }
    
    /** Sets the start and end offset of the stream, including the link frames in those offsets. */
    public void seek(int startOffset, int endOffset) {
        slice = 0;
        block = blocks[startOffset >>> blockShift];
        offset = startOffset & blockMask;
        streamEnd = endOffset;
        // When the range ends before the first slice is full, it is read as a single slice that
        // ends at endOffset.
        if (startOffset + FIRST_SLICE_SIZE > endOffset) {
            // Single slice
            sliceEnd = endOffset & blockMask;
        } else {
            // The last four bytes of a full slice hold the big-endian address of the next slice,
            // so only size minus four bytes are data.
            sliceEnd = offset + FIRST_SLICE_SIZE - 4;
        }
    }
    
    /**
     * Returns the next byte in the stream.  We do not check for end of stream, you should
     * do that yourself by comparing the current stream offset with the end of the stream offset.
     * @see #seek(int, int)
     */
    public byte readByte() {
        // At sliceEnd the next four bytes are a link address rather than data, so reading jumps to
        // the slice they point to.
        if (offset == sliceEnd) {
            // We are at some position in a linking frame
            int nextOffset = readInt(block, offset);
            block = blocks[nextOffset >>> blockShift];
            offset = nextOffset & blockMask;
            slice = NEXT_SLICE[slice];
            int sliceSize = SLICE_SIZE[slice];
            // If the stream ends inside this slice, the slice is read only up to streamEnd,
            // because its tail holds the end marker and not a link.
            if (nextOffset + sliceSize > streamEnd) {
                // Last slice
                sliceEnd = streamEnd & blockMask;
            } else {
                sliceEnd = offset + sliceSize - 4;
            }
        }
        byte result = block[offset];
        ++offset;
        return result;
    }
    
    /** Reads a variable byte length integer from the stream. */
    public int readVInt() {
        byte c = readByte();
        int result = c & 0x7F;
        if ((c & 0x80) == 0) return result;
        c = readByte();
        result |= (c & 0x7F) << 7;
        if ((c & 0x80) == 0) return result;
        c = readByte();
        result |= (c & 0x7F) << 14;
        if ((c & 0x80) == 0) return result;
        c = readByte();
        result |= (c & 0x7F) << 21;
        if ((c & 0x80) == 0) return result;
        c = readByte();
        // A fifth byte carries the top four bits, which covers the whole 32-bit range.
        result |= (c & 0x7F) << 28;
        return result;
    }
    
    /** Reads a 32-bit integer from the buffer at the given offset. */
    public static int readInt(byte[] block, int offset) {
        return ((block[offset  ] & 0xFF) << 24)
             | ((block[offset+1] & 0xFF) << 16)
             | ((block[offset+2] & 0xFF) <<  8)
             |  (block[offset+3] & 0xFF);
    }
    
    /** Writes a 32-bit integer to the block, giving the big endian most significant byte first. */
    public static void writeInt(byte[] block, int offset, int value) {
        block[offset  ] = (byte) (value >>> 24);
        block[offset+1] = (byte) (value >>> 16);
        block[offset+2] = (byte) (value >>> 8);
        block[offset+3] = (byte) (value);
    }
    
}
