/*
 * A DataInput that reset rewinds, so table rows can be read again.
 */
package com.bradato.lucene.table;

import java.io.IOException;

import org.apache.lucene.store.DataInput;

abstract class TableInput extends DataInput {
    public abstract void reset() throws IOException;
    
}
