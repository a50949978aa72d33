package com.bradato.lucene.codecs;

import java.io.IOException;

import org.apache.lucene.codecs.TermVectorsFormat;
import org.apache.lucene.codecs.TermVectorsReader;
import org.apache.lucene.codecs.TermVectorsWriter;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;

/**
 * Enables configuration of term vectors by chunk size and compression mode at
 * codec creation time.
 * <p>
 * When reading, the format is determined from the codec name stored in the
 * segment's term vectors index file.
 * 
 */
public final class BradatoTermVectorsFormat extends TermVectorsFormat {
    /**
     * Public name for a format attribute; this class itself neither reads nor writes it.
     */
    public static final String FORMAT_ATTRIBUTE = "com.bradato.lucene.codecs.BradatoTermVectorsFormat";
    
    /** 4K chunks */
    public static final int DEFAULT_CHUNK_SIZE = 1 << 12;
    
    private final CompressionFormat format;
    private final TermVectorsFormat writeFormat;
    private final int chunkSize;
    
    /** Default codec config */
    public BradatoTermVectorsFormat() {
        // The default is read only: it can read any supported segment, but vectorsWriter throws.
        this(CompressionFormat.READONLY, DEFAULT_CHUNK_SIZE);
    }
    
    /** Initialize with specific compression format */
    public BradatoTermVectorsFormat(CompressionFormat format, int chunkSize) {
        this.format = format;
        // Null for READONLY, which is what makes vectorsWriter reject writes.
        this.writeFormat = this.format.termVectorsFormat(chunkSize);
        this.chunkSize = chunkSize;
    }

    /** Figure out which format to use for reading. */
    private TermVectorsFormat get(Directory directory, IOContext ioContext, SegmentInfo segmentInfo) throws IOException {
        // There's no format attribute defined in segmentInfo.  To get this, we read the idx
        // file because that contains the codec name.
        
        String idxName = IndexFileNames.segmentFileName(segmentInfo.name, "", "tvx");
        // The stream is opened only to read the header codec name and is closed before the reader
        // is built.
        try(IndexInput input = directory.openInput(idxName, ioContext)) {
            final String codec = CodecUtils.readCodecName(input);
            // chunkSize here is this instance's setting, not the value the segment was written
            // with.
            return CompressionFormat.parseCodec(codec).termVectorsFormat(chunkSize);
        } 
    }
    
    /**
     * Opens a reader using the format recorded in the segment.
     */
    @Override
    public TermVectorsReader vectorsReader(Directory directory,
            SegmentInfo segmentInfo, FieldInfos fieldInfos, IOContext context)
            throws IOException {
        return get(directory, context, segmentInfo).vectorsReader(directory, segmentInfo, fieldInfos, context);
    }

    @Override
    public TermVectorsWriter vectorsWriter(Directory directory,
            SegmentInfo segmentInfo, IOContext context) throws IOException {
        
        // A null write format means the instance was built with READONLY.
        if (writeFormat != null) {
            return writeFormat.vectorsWriter(directory, segmentInfo, context);
        } else {
            throw new UnsupportedOperationException("Codec requires configuration.");
        }
    }
}
