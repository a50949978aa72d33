package com.bradato.lucene.util;

/**
 * A mutable id held as a low and a high long.
 * <p>
 * The members are not final and are not private so that instances can be
 * reused and modified in place instead of creating new objects.
 * </p>
 */
public final class InternalId {
    /**
     * The value is held as two longs, low and high, read and written in place.
     */
    protected long low;
    protected long high;
}
