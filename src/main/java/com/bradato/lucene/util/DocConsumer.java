/*
 * Receives document IDs one call at a time; each call may throw IOException.
 */
package com.bradato.lucene.util;

import java.io.IOException;

public interface DocConsumer {

  public void addDoc(int docID) throws IOException;

}
