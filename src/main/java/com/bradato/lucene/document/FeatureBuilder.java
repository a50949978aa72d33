/*
 * Sums the first size float values in the buffer and records the total as a feature under the
 * alias, then resets the buffer. For values 0.5 and 1.5 the feature is 2.0.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.sdk.search.SearchDocument;

public class FeatureBuilder extends FieldBuilder {

    public FeatureBuilder(FieldArgument argument, String alias) {
        super(argument, alias);
    }

    @Override
    public void addValue(SearchDocument document, FieldBuffer buffer, int size) {
        float value = buffer.getFloat(0);
        for(int i=1; i<size; i++) {
            value += buffer.getFloat(i);
        }
        // A total of exactly zero adds no feature, including values that cancel out such as 1 and
        // -1.
        if (value != 0) {
            document.getFeatures().addFeature(this.alias, value);
        }
        buffer.reset();
    }

}
