package com.bradato.lucene.codecs;

import com.bradato.lucene.store.BradatoDirectory;

import java.io.IOException;

import org.apache.lucene.codecs.FieldsConsumer;
import org.apache.lucene.codecs.FieldsProducer;
import org.apache.lucene.codecs.PostingsFormat;
import org.apache.lucene.codecs.lucene50.Lucene50PostingsFormat;
import org.apache.lucene.codecs.perfield.PerFieldPostingsFormat;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.SegmentReadState;
import org.apache.lucene.index.SegmentWriteState;

/**
 * Postings using Lucene5.0 postings.
 * <p>
 * When used to write a segment, it writes through a per field postings format.
 * When reading, it picks the format based on the segment's field attributes,
 * so segments written without per field information can still be read.
 * <p>
 * 
 */
public final class BradatoPostingsFormat extends PostingsFormat {
    /**
     * Made directly: this format is itself loaded through SPI, where a lookup by name from the
     * constructor fails.
     */
    private final PostingsFormat defaultFormat = new Lucene50PostingsFormat();

    /**
     * Writes record each field's format in field attributes, which is what the read path later
     * checks for.
     */
    private final PostingsFormat perFieldFormat = new PerFieldPostingsFormat() {
        @Override
        public PostingsFormat getPostingsFormatForField(String field) {
            return BradatoPostingsFormat.this.getPostingsFormat(field);
        }
    };

    public BradatoPostingsFormat() {
        super("Bradato50");
    }

    /**
     * Gets the field specific format config.
     * <p>
     * This returns the default lucene format for all fields.
     * 
     * @param field Field name
     * @return PostingsFormat to use writing this field.
     */
    public PostingsFormat getPostingsFormat(String field) {
        // Overrides may return a different format per field; the choice is stored per field, so
        // readers still resolve it.
        return defaultFormat;
    }

    @Override
    public FieldsConsumer fieldsConsumer(SegmentWriteState state) throws IOException {
        return perFieldFormat.fieldsConsumer(state);
    }


    /**
     * This recreates the PostingsFormat PerFieldReader behavior,
     * but treats existence of the per field format attribute as meaning
     * to call the perFieldFormat reader.
     */
    private FieldsProducer getFieldsProducer(SegmentReadState state) throws IOException {
        // One indexed field carrying the per field attribute is enough to switch the whole segment
        // to the per field reader.
        for (FieldInfo fi : state.fieldInfos) {
            // Fields without postings carry no postings format attribute, so they are skipped.
            if (fi.getIndexOptions() != IndexOptions.NONE) {
                // this field indexes postings
                String formatName = fi.getAttribute(PerFieldPostingsFormat.PER_FIELD_FORMAT_KEY);
                if (formatName != null) {
                    // We found the per field config, so jump to it. This method will read
                    // the format from the attributes, not the classname or SPI loader.
                    return perFieldFormat.fieldsProducer(state);
                }
            }
        }

        // No per field info, so use the default codec.
        return defaultFormat.fieldsProducer(state);
    }

    @Override
    public FieldsProducer fieldsProducer(SegmentReadState state) throws IOException {
        FieldsProducer producer = getFieldsProducer(state);
        // Only directories that carry zone information get wrapped; others return the plain
        // producer.
        if (state.directory instanceof BradatoDirectory) {
            return new BradatoFields((BradatoDirectory) state.directory, producer);
        } else {
            return producer;
        }
    }
}
