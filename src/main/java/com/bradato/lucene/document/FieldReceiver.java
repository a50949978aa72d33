package com.bradato.lucene.document;

import org.apache.lucene.util.BytesRef;

/**
 * Inteface to pick the correct {@link FieldCollector} to add values to for a given field name.
 */
public interface FieldReceiver {

  /**
   * Will select the {@link FieldCollector} to write the information for the given field to.
   * @param name the name of the field to add values to.
   * @return the collector to use for this value or null if this value is to be ignored or a
   * {@link NullFieldCollector} instance.
   */
  FieldCollector getCollector(String name);

  /**
   * Starts the values of a document and returns the receiver for them; receivers that keep no
   * per-document state return themselves unchanged.
   */
  default FieldReceiver startDoc(int doc, float score) {
    return this;
  }

  /**
   * Starts the values of a document reached through a join term.
   */
  default FieldReceiver startDoc(BytesRef term, boolean parent, int doc, float score) {
    return this;
  }
}
