/*
 * Passes each document ID to two consumers, always to the first before the second.
 */
package com.bradato.lucene.util;

import java.io.IOException;

public final class DocConsumerChain implements DocConsumer {

  private final DocConsumer first;
  private final DocConsumer second;

  private DocConsumerChain(DocConsumer first, DocConsumer second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public void addDoc(int docID) throws IOException {
    first.addDoc(docID);
    second.addDoc(docID);
  }

  /**
   * A null side is dropped rather than wrapped; if both are null, null is returned.
   */
  public static DocConsumer valueOf(DocConsumer first, DocConsumer second) {
    if (first == null)
      return second;
    if (second == null)
      return first;
    return new DocConsumerChain(first, second);
  }
}
