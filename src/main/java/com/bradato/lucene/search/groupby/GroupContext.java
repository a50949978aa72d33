/*
 * Contract for building one group at a time into a result document. The collectors shown call
 * startGroup, add the group's stored state, call flushGroup, then take getDocument for accepted
 * groups or call reset. They close the context when done. save and add move partial per-group
 * state; saveResult and loadResult move finished results.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

public interface GroupContext {
    
    DocumentBuilder builder();
    
    GroupContext compile() throws IOException;
    
    void save(DataOutput output) throws IOException;

    void add(DataInput input) throws IOException;

    void saveResult(DataOutput output) throws IOException;
    
    void loadResult(DataInput input) throws IOException;
    
    void startGroup(float score, BytesRef key) throws IOException;
    
    void addRow(RowDocs row) throws IOException;
    
    boolean flushGroup() throws IOException;

    SearchDocument getDocument() throws IOException;

    void reset();

    void close();
}
