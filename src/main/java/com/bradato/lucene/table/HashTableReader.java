/*
 * Reads back one flushed segment of a temporary file term by term, in the order the terms were
 * written. next decodes a record of term length, term bytes and the byte sizes of the parent and
 * child row blocks, then points the parents and children views at those two blocks.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.NullFieldReceiver;
import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.store.TempFileInput;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

final class HashTableReader extends HashTable {
    private final int termCount;
    /**
     * Sized to maxTermLength so every term fits; its contents change on each next call.
     */
    private final BytesRef term;
    private int termIndex = 0;
    private long nextTermOffset;
    
    private final TempFileInput input;
    private final HashTableRows parents;
    private final HashTableRows children;

    public HashTableReader(TableSchema schema, TempFileChannel channel, long startOffset, int termCount, int maxTermLength) {
        super();
        
        this.termCount = termCount;
        this.term = new BytesRef(maxTermLength);
        this.nextTermOffset = startOffset;
        
        this.input = channel.openInput();
        this.parents = new HashTableRows(schema, this.input);
        this.children = new HashTableRows(schema, channel.openInput());
    }
    
    @Override
    public TempTable parents() {
        return parents;
    }
    
    @Override
    public TempTable children() {
        return children;
    }
    
    @Override
    public BytesRef next() throws IOException {
        if (termIndex < termCount) {
            // The seek is needed because the parents view reads from this same input and may have
            // moved it.
            input.seek(nextTermOffset);
            term.length = input.readVInt();
            term.offset = 0;
            input.readBytes(term.bytes, 0, term.length);
            int rootDataSize = input.readVInt();
            int childDataSize = input.readVInt();
            long rootOffset = input.getFilePointer();
            // For example, with blocks starting at 100, rootDataSize 40 and childDataSize 25,
            // parents span 100 to 140, children span 140 to 165, and the next record starts at
            // 165.
            long childDataOffset = rootOffset + rootDataSize;
            nextTermOffset = childDataOffset + childDataSize;
            parents.seek(rootOffset, childDataOffset);
            children.seek(childDataOffset, nextTermOffset);
            termIndex++;
            return term;
        }
        return null;
    }
    
    /**
     * Iterates the rows in [startOffset, endOffset); each row is a variable-length port, an int
     * doc, the score's int bits and a variable-length column count, followed by that many fields.
     */
    private static final class HashTableRows implements TempTable {
        private final TableSchema schema;
        private final TempFileInput input;
        private int currentPort;
        private int currentDoc;
        private float currentScore;
        
        private long startOffset;
        private long endOffset;
        
        /**
         * offset marks where the next row header starts once the current row's fields are passed;
         * fieldDataOffset marks where those fields begin.
         */
        private long offset;
        private long fieldDataOffset;
        private int columnCount = 0;
        
        public HashTableRows(TableSchema schema, TempFileInput input) {
            this.schema = schema;
            this.input = input;
        }
        
        /**
         * Only sets the range; reset must follow before any rows are read.
         */
        public void seek(long start, long end) {
            this.startOffset = start;
            this.endOffset = end;
        }

        @Override
        public int port() {
            return currentPort;
        }

        @Override
        public int doc() {
            return currentDoc;
        }

        @Override
        public float score() {
            return currentScore;
        }

        @Override
        public boolean reset() throws IOException {
            offset = startOffset;
            fieldDataOffset = offset;
            // Zero columns keeps next from skipping the fields of a row from an earlier range.
            columnCount = 0;
            return next();
        }

        @Override
        public void addFields(FieldReceiver dest) throws IOException {
            input.seek(fieldDataOffset);
            for (int i = 0 ; i < columnCount ; i++) {
                schema.readField(input, dest);
            }
            offset = input.getFilePointer();
        }

        @Override
        public boolean next() throws IOException {
            // Fields the caller left unread are read into a receiver that drops them, which moves
            // offset past them to the next header.
            if (offset == fieldDataOffset && columnCount > 0) {
                for (int i = 0 ; i < columnCount ; i++) {
                    addFields(NullFieldReceiver.getInstance());
                }
            }
            if (offset < endOffset) {
                input.seek(offset);
                currentPort = input.readVInt();
                currentDoc = input.readInt();
                currentScore = Float.intBitsToFloat(input.readInt());
                columnCount = input.readVInt();
                offset = input.getFilePointer();
                fieldDataOffset = offset;
                return true;
            }
            return false;
        }
    }
}
