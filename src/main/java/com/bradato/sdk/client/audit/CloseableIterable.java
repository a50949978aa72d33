package com.bradato.sdk.client.audit;

import java.io.Closeable;

/**
 * Results read lazily from a store, to close when done.
 */
public interface CloseableIterable<T> extends Iterable<T>, Closeable {
}
