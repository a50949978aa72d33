/*
 * Shared DocConsumer whose addDoc ignores every doc; resolve returns the given consumer, or this
 * instance when given null.
 */
package com.bradato.lucene.util;

public final class NullDocConsumer implements DocConsumer {
    private static final DocConsumer INSTANCE = new NullDocConsumer();

    private NullDocConsumer() {
    }


    @Override
    public void addDoc(int doc) {
    }


    public static DocConsumer resolve(DocConsumer consumer) {
        return (consumer != null) ? consumer : INSTANCE;
    }
}
