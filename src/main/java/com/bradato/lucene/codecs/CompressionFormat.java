package com.bradato.lucene.codecs;

import com.bradato.lucene.index.ZoneConfig;

import java.io.IOException;

import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.compressing.CompressingTermVectorsFormat;
import org.apache.lucene.codecs.compressing.CompressionMode;
import org.apache.lucene.codecs.lucene50.Lucene50TermVectorsFormat;

/**
 * Term vector formats by compression mode.
 * <p>
 *  They vary in the write compression modes to balance speed vs disk-space used.
 * <p>
 * 
 */
public enum CompressionFormat {
    /* Compression Data Modes avaliable via compress package */
    DEFAULT_50(){
        
        // chunkSize is ignored; the stock Lucene50 format uses its own settings.
        @Override
        public TermVectorsFormat termVectorsFormat(int chunkSize) {
            return new Lucene50TermVectorsFormat();
        }
    },
    COMPRESS_FAST_READ_50() {
        // The block size is fixed per constant; only the chunk size comes from the caller.
        private static final int BLOCK_SIZE = 1024;
        
        @Override
        public TermVectorsFormat termVectorsFormat(int chunkSize) {
            // The format name written here gets an "Index" suffix in the tvx file; parseCodec
            // depends on that spelling, so renaming it breaks reading existing segments.
            return new CompressingTermVectorsFormat("Attivio50StoredFieldsFastRead", "", CompressionMode.FAST_DECOMPRESSION, chunkSize, BLOCK_SIZE);
        }
    },
    COMPRESS_FAST_WRITE_50() {
        
        private static final int BLOCK_SIZE = 1024;
        
        @Override
        public TermVectorsFormat termVectorsFormat(int chunkSize) {
            return new CompressingTermVectorsFormat("Attivio50StoredFieldsFastWrite", "", CompressionMode.FAST, chunkSize, BLOCK_SIZE);
        }
    },
    COMPRESS_HIGH_50() {
        
        private static final int BLOCK_SIZE = 1024;
        
        @Override
        public TermVectorsFormat termVectorsFormat(int chunkSize) {
            return new CompressingTermVectorsFormat("Attivio50StoredFieldsHigh", "", CompressionMode.HIGH_COMPRESSION, chunkSize, BLOCK_SIZE);
        }
    },
    /** Returns no format, cannot be written to. */
    READONLY() {
        
        @Override
        public TermVectorsFormat termVectorsFormat(int chunkSize) {
            // A null return tells BradatoTermVectorsFormat that writing is unsupported.
            return null;
        }
    };
    
    public abstract TermVectorsFormat termVectorsFormat(int chunkSize);

    /**
     * Figures out which format should be used to read based upon the NAME_IDX, which
     * identifies the codec serialization version, not the code used to write it.
     * 
     * @param codec codec name read from the index file
     * @return One of the compression formats
     * @throws IOException if the codec name is not supported
     */
    public static CompressionFormat parseCodec(final String codec) throws IOException {
        final CompressionFormat format;
        // Both Lucene50 stored field and term vector index names map to the stock format, so
        // either header reads.
        if (codec.equals("Lucene50StoredFieldsIndex")) {
            format = CompressionFormat.DEFAULT_50;
        } else if (codec.equals("Lucene50TermVectorsIndex")) {
            format = CompressionFormat.DEFAULT_50;
        } else if (codec.equals("Attivio50StoredFieldsFastWriteIndex")) {
            format = CompressionFormat.COMPRESS_FAST_WRITE_50;
        } else if (codec.equals("Attivio50StoredFieldsFastReadIndex")) {
            format = CompressionFormat.COMPRESS_FAST_READ_50;
        } else if (codec.equals("Attivio50StoredFieldsHighIndex")) {
            format = CompressionFormat.COMPRESS_HIGH_50;
        } else {
            // Unknown names fail reading rather than falling back to a default format.
            throw new IOException("Unsupported Stored Fields Format: " + codec);
        }
        return format;
    }
    
    /**
     * Figures out which format should be used to write with this compression mode
     * 
     * @param compressionMode zone compression mode
     * @return One of the compression formats, default is Lucene50
     */
    public static CompressionFormat getFormat(final ZoneConfig.CompressionMode compressionMode) {
        final CompressionFormat format;
        
        // A null compressionMode throws NullPointerException at the switch; unlisted modes fall
        // through to DEFAULT_50.
        switch (compressionMode) {
            case fast:
                format = CompressionFormat.COMPRESS_FAST_WRITE_50;
                break;
            case fastRead:
                format = CompressionFormat.COMPRESS_FAST_READ_50;
                break;
            case high:
                format = CompressionFormat.COMPRESS_HIGH_50;
                break;               
            default:
                format = CompressionFormat.DEFAULT_50;
        }
        return format;
    }
    
}
