/*
 * Read view returned when a TableWriter flushes, giving each buffered row's port, doc, score and
 * column values.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;

import java.io.IOException;

public interface TempTable {

    int port();
    
    int doc();
    
    float score();

    boolean reset() throws IOException;
    
    boolean next() throws IOException;
    
    void addFields(FieldReceiver dest) throws IOException;

}
