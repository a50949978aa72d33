package com.bradato.lucene.index.document;

import com.bradato.lucene.schema.FieldProperties;
import com.bradato.sdk.esb.ProcessingResult;

import org.apache.lucene.index.IndexOptions;

/**
 * An abstract field implementation that requires a custom method for TokenStream generation from the data source.
 */
public abstract class TokenStreamField extends AbstractIndexField {
    /**
     * Constructor.
     * @param name The lucene field name
     * @param properties The properties of the lucene field, must not be null
     * @param storeTermVector Whether to store term vectors for the field.
     */
    public TokenStreamField(String name, FieldProperties properties, boolean storeTermVector) {
        super(name, properties, storeTermVector);
    }

    @Override
    public boolean isIndexLowercase() {
        return properties.indexLowercase;
    }

    /**
     * Returns the scope name of the indexable field, if any
     */
    public abstract String getScopeName();

    /**
     * Returns the processing result object of the indexable field, if any.
     */
    public abstract ProcessingResult getProcessingResult();

    @Override
    public IndexOptions indexOptions() {
        // Offsets have to live either in the postings or in the term vectors; the postings pay the
        // cost only when the vectors cannot hold them.
        if (properties.storeOffsets) {
            // if we are storing term vectors, we will get the offsets out of them.
            if (storeTermVectors() && storeTermVectorOffsets()) {
                return super.indexOptions();
            } else {
                // we need to store them here
                return IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS;
            }
        } else {
            return super.indexOptions();
        }
    }
}
