/*
 * Callback receiving a document id together with its shard.
 */
package com.bradato.lucene.util;

import java.io.IOException;

public interface RemoteDocConsumer {
    public void addDoc(int doc, int shard) throws IOException;
}
