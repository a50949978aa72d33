package com.bradato.lucene.util;

import java.util.Arrays;
import java.util.zip.Adler32;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

/**
 * Implements an in memory stack of bytes allowing for efficient caching of small data structures.
 */
public final class ByteBlockArray implements Cloneable {
    
    private final byte[][] blocks;
    private final int block_shift, block_mask, block_size;
    private byte[] block;
    private int cursor, blockid, offset = 0, endOffset;
    private final int size;
    /**
     * A value of zero means the checksum has not been computed yet; a real checksum of zero is
     * simply recomputed on each call.
     */
    private long adler = 0;
    
    protected ByteBlockArray(byte[][] blocks, int block_shift, int size) {
        super();
        this.blocks = blocks;
        this.block_shift = block_shift;
        this.block_size = 1 << block_shift;
        this.block_mask = block_size - 1;
        this.block = blocks.length > 0 ? blocks[0] : null;
        this.blockid = 0;
        this.cursor = 0;
        this.endOffset = size;
        this.size = size;
    }

    @Override
    public int hashCode() {
        if (adler == 0) {
            Adler32 hash = new Adler32();
            for (byte[] b : blocks) {
                // The checksum covers every block in full, so for equal arrays to give equal
                // hashes their unused tail bytes must also match.
                hash.update(b);
            }
            adler = hash.getValue();
        }
        return (int)adler;
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof ByteBlockArray) {
            ByteBlockArray o = (ByteBlockArray) other;
            if (size != o.size || blocks.length != o.blocks.length) {
                return false;
            }
            for (int i=0 ; i<blocks.length ; i++) {
                if (!Arrays.equals(blocks[i], o.blocks[i])) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    /** Returns the number of bytes stored in this array. */
    public int size() {
        return size;
    }
    
    public int getOffset() {
        return offset;
    }
    
    /** Reads a vint length prefixed string from the given offset of this array. */
    public BytesRef readString(int offset) {
        return readString(offset, new BytesRef());
    }
    
    /** 
     * Reads a vint length prefixed string from the given offset of this array and stores the
     * result in the destination BytesRef.  Avoids creating new arrays and
     * byte strings.
     */
    public BytesRef readString(int offset, BytesRef dest) {
        // The string must lie entirely within a single block, because dest points straight into
        // that block and nothing is copied.
        byte[] block = blocks[offset >>> block_shift];
        int index = offset & block_mask;
        byte b = block[index];
        index++;
        // The length prefix is a little-endian vint holding seven bits per byte; a set high bit
        // means another byte follows.
        int length = b & 0x7F;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            b = block[index];
            index++;
            length |= (b & 0x7F) << shift;
        }
        // Done with vint decode... pull the string
        dest.bytes = block;
        dest.offset = index;
        dest.length = length;
        return dest;
    }
    
    /** Sets the start and end offset of the stream. */
    public void seek(int start, int end) {
        // An empty or inverted range resets the stream, so hasNext reports false and the block
        // becomes null.
        if (start < end) {
            this.offset = start;
            this.endOffset = end;
            blockid = start >> block_shift;
            this.cursor = start & block_mask;
            block = blocks[blockid];
        } else {
            this.offset = 0;
            this.endOffset = 0;
            blockid = 0;
            cursor = 0;
            block = null;
        }
    }
    
    /** Returns true if there is more data in the stream. */
    public boolean hasNext() {
        return offset < endOffset;
    }

    /** Returns true if this stream intersects the given set of documents. */
    public boolean intersects(DocIdList filter, final int baseDoc) {
        if (offset < endOffset) {
            int doc = baseDoc;
            int shift = 0;
            // On the last block the scan stops at endOffset masked by the block size.
            final int endBlock = endOffset >> block_shift;
            int i = offset & block_mask;
            for (int bid = offset >> block_shift; bid <= endBlock; bid++) {
                final int blockEnd = (bid == endBlock ? endOffset & block_mask : block_size);
                block = blocks[bid];
                for (; i < blockEnd; i++) {
                    byte b = block[i];
                    // A negative byte has its continuation bit set, so its seven bits are added
                    // and decoding moves to the next group.
                    if (b < 0) {
                        doc += (b & 0x7f) << shift;
                        shift += 7;
                    } else {
                        // The decoded value is a delta added to the running doc, so the stream
                        // holds gaps between sorted document ids, starting from baseDoc.
                        doc += b << shift;
                        if (filter.get(doc)) {
                            return true;
                        }
                        shift = 0;
                    }
                }
                i = 0;
            }
        }
        return false;
    }
    
    /**
     * Compute the number of documents (vbyte encoded in this ByteBlockArray)
     * that are members of the given filter.  Repeated occurrences of a counted
     * document are added to numValuesResult.
     */
    public long numDocs(IntegerHashSet filter, int doc, LongPointer numValuesResult) {
        long numDocs = 0;
        long numValues = 0;
        int shift = 0, last = -1;
        if (offset < endOffset) {
            final int endBlock = endOffset >> block_shift;
            int i = offset & block_mask;
            for (int bid = offset >> block_shift; bid <= endBlock; bid++) {
                final int blockEnd = (bid == endBlock ? endOffset & block_mask : block_size);
                block = blocks[bid];
                for (; i < blockEnd; i++) {
                    byte b = block[i];
                    if (b < 0) {
                        doc += (b & 0x7f) << shift;
                        shift += 7;
                    } else {
                        doc += b << shift;
                        // An entry repeating the last counted doc adds a value rather than a
                        // document; this assumes repeats of a doc sit next to each other.
                        if (doc == last) {
                            ++numValues;
                        } else if (filter.fastGet(doc)) {
                            ++numDocs;
                            last = doc;
                        }
                        shift = 0;
                    }
                }
                i = 0;
            }
        }
        numValuesResult.set(numValues);
        return numDocs;
    }
    
    /**
     * Compute the number of documents (vbyte encoded in this ByteBlockArray) 
     * that are members of the fixed bit set.
     */
    public long numDocs(FixedBitSet filter, int doc, LongPointer numValuesResult) {
        long numDocs = 0;
        long numValues = 0;
        int shift = 0, last = -1;
        if (offset < endOffset) {
            final int endBlock = endOffset >> block_shift;
            int i = offset & block_mask;
            for (int bid = offset >> block_shift; bid <= endBlock; bid++) {
                final int blockEnd = (bid == endBlock ? endOffset & block_mask : block_size);
                block = blocks[bid];
                for (; i < blockEnd; i++) {
                    byte b = block[i];
                    if (b < 0) {
                        doc += (b & 0x7f) << shift;
                        shift += 7;
                    } else {
                        doc += b << shift;
                        if (doc == last) {
                            ++numValues;
                        } else if (filter.get(doc)) {
                            ++numDocs;
                            last = doc;
                        }
                        shift = 0;
                    }
                }
                i = 0;
            }
        }
        numValuesResult.set(numValues);
        return numDocs;
    }

    /**
     * Sums the filter's value counts for the documents (vbyte encoded in this
     * ByteBlockArray) that have values in the given filter.  Counts for repeated
     * occurrences of a counted document are added to numValuesResult.
     */
    public long numDocs(DocIdList filter, int doc, LongPointer numValuesResult) {
        long numDocs = 0;
        long numValues = 0;
        int shift = 0, last = -1;
        int lastCount = 0;
        if (offset < endOffset) {
            final int endBlock = endOffset >> block_shift;
            int i = offset & block_mask;
            for (int bid = offset >> block_shift; bid <= endBlock; bid++) {
                final int blockEnd = (bid == endBlock ? endOffset & block_mask : block_size);
                block = blocks[bid];
                for (; i < blockEnd; i++) {
                    byte b = block[i];
                    if (b < 0) {
                        doc += (b & 0x7f) << shift;
                        shift += 7;
                    } else {
                        doc += b << shift;
                        // The filter is asked for every decoded doc, so a doc repeated in the
                        // stream is counted each time it appears.
                        lastCount = filter.numValues(doc);
                        if (doc == last) {
                            numValues += lastCount;
                        } else if (lastCount > 0) {
                            numDocs += lastCount;
                            last = doc;
                        }
                        shift = 0;
                    }
                }
                i = 0;
            }
        }
        numValuesResult.set(numValues);
        return numDocs;
    }

    /** Returns the next vint in the stream. */
    public int next() {
        byte b = readByte();
        int result = b & 0x7f;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            b = readByte();
            int currentValue = b & 0x7f;
            result |= (currentValue << shift);
        }
        return result;
    }
    
    /** Returns the next byte in the stream. */
    private byte readByte() {
        // This reads from the current cursor, so seek must have been called with a non-empty range
        // first, otherwise block is null.
        byte result = block[cursor];
        ++offset;
        ++cursor;
        // When the cursor reaches the end of a block, reading moves on to the next block, and a
        // vint may span two blocks.
        if (cursor == block_size) {
            // Begin overflow into the next byte block
            cursor = 0;
            blockid += 1;
            block = blocks[blockid];
        }
        return result;
    }

    /** Returns a clone of this object.  Does not deep-clone the content blocks. */
    @Override
    public ByteBlockArray clone() {
        try {
            // The clone shares its blocks but has its own cursor, which lets several readers scan
            // the same data independently.
            return (ByteBlockArray) super.clone();
        } catch (CloneNotSupportedException e) {
            // Should never happen.
            throw new RuntimeException(e);
        }
    }
}
