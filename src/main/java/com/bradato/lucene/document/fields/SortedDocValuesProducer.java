package com.bradato.lucene.document.fields;

import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.LeafReader;

/**
 * A {@link FieldProducer} that resolves the value of a field from {@link LeafReader#getSortedDocValues(String)}.
 */
public final class SortedDocValuesProducer extends BinaryDocValuesProducer {
    public SortedDocValuesProducer(String output, FieldType type, String input) {
        super(output, type, input);
    }

    /**
     * Sorted doc values are read through the binary doc values path, so the producer is given the
     * collation field's ordered bytes.
     */
    @Override protected BinaryDocValues getDocValues(LeafReader reader, String fieldName) throws IOException {
        return reader.getSortedDocValues(fieldName);
    }
}
