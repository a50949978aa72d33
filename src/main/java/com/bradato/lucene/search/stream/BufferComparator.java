/*
 * Abstract ordering between two stream buffers; a comparison may throw IOException.
 */
package com.bradato.lucene.search.stream;

import java.io.IOException;

public abstract class BufferComparator {

    public abstract int compare(StreamBuffer lhs, StreamBuffer rhs) throws IOException;

}
