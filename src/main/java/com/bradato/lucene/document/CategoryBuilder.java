/*
 * Adds each of the first size string values as a document feature, named alias followed by the
 * value, with weight 1.0. It then resets the buffer for the next document.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.sdk.search.SearchDocument;

public class CategoryBuilder extends FieldBuilder {
  public CategoryBuilder(FieldArgument argument, String name) {
    super(argument, name);
  }

  @Override
  public void addValue(SearchDocument doc, FieldBuffer value, int size) {
    for (int i=0; i<size; i++) {
      String cat = value.getString(i);
      doc.getFeatures().addFeature(alias + cat, 1.0f);
    }
    value.reset();
  }
}
