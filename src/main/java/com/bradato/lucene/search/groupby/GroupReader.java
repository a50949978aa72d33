/*
 * Walks the rows of a GroupArray in the order of its rowids, exposing each row's id, offset and
 * slot state through the inherited top and state fields. The constructor writes every row after
 * the first to an index file and loads the first row straight from memory. Each next call then
 * reads one record back from that file and remembers where the following record starts.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.store.TempFile;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * Reads binary data from sorted order in GroupWriter
 */
final class GroupReader extends GroupBuffer{

    private final TempFile idxFile;
    private long idxOffset;
            
    public GroupReader(GroupArray data, TempFile idxFile) throws IOException {
        super(data, data.slots);
        idxOffset = 0;        
        this.idxFile = idxFile;
        this.size = data.size();
        // write out the buffer to index file for reuse in next(),
        // could skip this step if the data is already on disk
        IndexOutput idxOutput = idxFile.getOutput();
        idxOffset = idxOutput.getFilePointer();
        // Row 0 is skipped because it is loaded from memory below. Each record is an int slot, a
        // long offset and the slot state, in that order, which next must read back the same way.
        for (int data_i = 1; data_i < size; data_i++) {
            int slot = data.rowids[data_i];
            idxOutput.writeInt(slot);
            idxOutput.writeLong(data.offsets[slot]);
            data.slots.write(idxOutput, slot);
        }
        cursor = 0;
        int slot = data.rowids[0];
        data.slots.seek(state, slot);
        top.id = startRow + slot;
        top.offset = data.offsets[slot];
    }  
    
    public boolean next() throws IOException {
        cursor++;
        if (cursor < size) {                       
            // Seeking to the saved position on every call resumes exactly where the previous
            // record ended, even if the file was used in between.
            IndexInput idxInput = idxFile.seek(idxOffset);
            top.id = startRow + idxInput.readInt();                    
            top.offset = idxInput.readLong();                        
            for (int i = 0; i < state.length; i++) {
                state[i].read(idxInput);
            }                                                
            idxOffset = idxInput.getFilePointer();
            return true;
        }
        return false;
    }           
}
