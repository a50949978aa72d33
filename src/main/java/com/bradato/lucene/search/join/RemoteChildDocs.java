/*
 * Buffers (port, doc) pairs in two parallel growable arrays and replays them as a ChildDocs
 * cursor: reset empties the buffer before a refill, addDoc appends a pair, seek rewinds to the
 * first pair, and next moves forward.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.util.RemoteDocConsumer;

import java.util.Arrays;

import org.apache.lucene.util.ArrayUtil;

public final class RemoteChildDocs extends ChildDocs implements RemoteDocConsumer {

  private static final int[] EMPTY = new int[0];
  
  private int[] ports = EMPTY;
  private int[] docs = EMPTY;
  private int count;
  private int pos;
  
  public void reset() {
    count = 0;
    pos = 0;
  }
  
  @Override
  public void addDoc(final int port, final int doc) {
    // Both arrays grow together to the same size, so index count stays aligned between ports and
    // docs.
    if (count == ports.length) {
      final int newsize = ArrayUtil.oversize(count + 5, 8);
      ports = Arrays.copyOf(ports, newsize);
      docs = Arrays.copyOf(docs, newsize);
    }
    ports[count] = port;
    docs[count] = doc;
    count++;
  }
  
  @Override
  public int port() {
    return ports[pos];
  }
    
  @Override
  public int doc() {
    return docs[pos];
  }

  @Override
  public boolean seek(int doc) {
    // The doc argument is ignored; seek always rewinds to the first buffered pair and reports
    // whether any exist.
    pos = 0;
    return count > 0;
  }

  @Override
  public boolean next() {
    pos++;
    return pos < count;
  }

}
