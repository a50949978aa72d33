/*
 * Reads a fixed number of rows from a rewindable input; each row is a variable-length port, an int
 * doc, the score's int bits and a column count, followed by the fields.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;

import java.io.IOException;

final class TableReader implements TempTable {
    private final TableSchema schema;
    
    private final int rows;
    private int currentRow = 0;
    private int currentPort = 0;
    private int currentDoc = -1;
    private float currentScore = 0f;
    private int columnCount = 0;
    
    private final TableInput input;
    
    
    public TableReader(TableSchema schema, int rows, TableInput input) {
        super();
        this.schema = schema;
        this.rows = rows;
        this.input = input;
    }

    @Override
    public int doc() {
        return currentDoc;
    }

    @Override
    public int port() {
        return currentPort;
    }

    @Override
    public float score() {
        return currentScore;
    }
    
    @Override
    public boolean reset() throws IOException {
        input.reset();
        // Set to -1 so that next moves to row 0.
        currentRow = -1;
        return next();
    }

    @Override
    public void addFields(FieldReceiver dest) throws IOException {
        for (int i = 0 ; i < columnCount ; i++) {
            schema.readField(input, dest);
        }
        // Zeroed so that a second call reads nothing.
        columnCount = 0;
    }

    @Override
    public final boolean next() throws IOException {
        // The header is read at the input's current position, so the previous row's fields must
        // already have been read through addFields.
        currentRow++;
        if (currentRow < rows) {
            currentPort = input.readVInt();
            currentDoc = input.readInt();
            currentScore = Float.intBitsToFloat(input.readInt());
            columnCount = input.readVInt();
            return true;
        }
        return false;
    }
}
