/*
 * Buffers the column values of one document for a single port and writes them out as one row
 * record. Callers set the doc and score with startDoc and add values through per-name collectors
 * from getCollector. Each collector registers its column in the TableSchema given to the
 * constructor, then appends the column id and encoded value to the block buffer. flush writes a
 * header of port, doc, score bits and column count, then the buffered bytes, and clears the buffer
 * for the next row.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.DecimalRegister;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * This class manages buffering an entire row in the table until it is flushed to disk
 */
final class TableRow implements FieldReceiver {
    
    private final TableSchema schema;
    private final int port;
    /**
     * Stays -1 until startDoc is called. flush writes doc and score as they are and does not reset
     * them, so a row flushed without a new startDoc repeats the previous values.
     */
    private int currentDoc = -1;
    private float currentScore = 0f;
    protected BytesRef currentTerm = null;
    protected boolean currentParent = true;

    /**
     * Holds only the column records of the current row; flush empties it.
     */
    private final ByteBlockBuilder buffer = new ByteBlockBuilder(ByteBlockBuilder.BlockSize.BLOCK_1K);
    /**
     * Scratch space shared by every collector of this row for char conversion and value encoding,
     * so each add call overwrites what the previous one left there.
     */
    private final BytesRefBuilder bytesRef = new BytesRefBuilder();
    /**
     * Counts column records written, not distinct names: adding the same name twice counts 2.
     */
    private int columnCount = 0;
    /**
     * One collector per column name, cached so each keeps its own DecimalRegister across rows.
     */
    private final Map<String,FieldCollector> collectors = new HashMap<>();

    public TableRow(TableSchema schema, int port) {
        super();
        this.schema = schema;
        this.port = port;
        this.bytesRef.grow(256);
    }

    /**
     * Reports buffer.size(), so it covers only the pending column bytes, not the header that flush
     * adds.
     */
    public long getMemoryUsage() {
        return buffer.size();
    }
    
    @Override
    public FieldReceiver startDoc(BytesRef term, boolean parent, int doc, float score) {
        this.currentTerm = term;
        this.currentParent = parent;
        this.currentDoc = doc;
        this.currentScore = score;
        return this;
    }
    
    @Override
    public FieldReceiver startDoc(int doc, float score) {
        // Leaves currentTerm and currentParent as they were.
        this.currentDoc = doc;
        this.currentScore = score;
        return this;
    }

    public void flush(DataOutput writer) throws IOException {
        // Record layout is port as VInt, doc as a 4-byte int, score as raw float bits, column
        // count as VInt, then the column records. A reader must consume them in this order.
        writer.writeVInt(port);
        writer.writeInt(currentDoc);
        writer.writeInt(Float.floatToIntBits(currentScore));
        writer.writeVInt(columnCount);
        buffer.writeTo(writer);
        buffer.clear();
        columnCount = 0;
        // Only the term is cleared; doc, score and currentParent keep their values.
        currentTerm = null;
    }

    @Override
    public FieldCollector getCollector(String name) {
        FieldCollector c = collectors.get(name);
        if(c == null) {
            c = new RowFieldCollector(name);
            collectors.put(name, c);
        }
        return c;
    }
    
    private void startColumn(String name, FieldType type) throws IOException {
        // addColumn throws IllegalStateException when the name is already registered with another
        // type; this happens before anything is written, so the buffer and count stay unchanged.
        TableColumn info = schema.addColumn(name, type);
        // Writes the schema id that TableSchema.readField reads back to find the column.
        buffer.writeVInt(info.fieldId);
        columnCount++;
    }

    // Collector which writes the various value types into the row buffer
    private final class RowFieldCollector extends FieldCollector {
        
        private final DecimalRegister decimal = new DecimalRegister();
        /**
         * The column name comes from the collector itself, and every add method ignores its
         * fieldId argument.
         */
        private final String name;

        public RowFieldCollector(String name) {
            this.name = name;
        }

        @Override
        public void addBinary(int fieldId, BytesRef value) throws IOException {
            startColumn(name, FieldType.BINARY);
            // Variable-length values get a VInt length prefix; fixed-width types below are written
            // without one.
            buffer.writeVInt(value.length);
            buffer.writeBytes(value);
        }
        
        @Override
        public void addString(int fieldId, BytesRef value) throws IOException {
            startColumn(name, FieldType.STRING);
            buffer.writeVInt(value.length);
            buffer.writeBytes(value);
        }


        @Override
        public void addString(int fieldId, CharSequence value) throws IOException {
            // copyChars encodes the characters as UTF-8 into the shared scratch, then delegates so
            // both string forms produce the same STRING record.
            bytesRef.copyChars(value);
            addString(fieldId, bytesRef.get());
        }

        @Override
        public void addInteger(int fieldId, int value) throws IOException {
            startColumn(name, FieldType.INTEGER);
            // The encoded bytes are written with no length prefix, so a reader must know the width
            // from the column type.
            buffer.writeBytes(BinaryUtils.encodeInt(bytesRef.get(), value));
        }

        @Override
        public void addLong(int fieldId, long value) throws IOException {
            startColumn(name, FieldType.LONG);
            buffer.writeBytes(BinaryUtils.encodeLong(bytesRef.get(), value));
        }

        @Override
        public void addFloat(int fieldId, float value) throws IOException {
            startColumn(name, FieldType.FLOAT);
            buffer.writeBytes(BinaryUtils.encodeFloat(bytesRef.get(), value));
        }

        @Override
        public void addDouble(int fieldId, double value) throws IOException {
            startColumn(name, FieldType.DOUBLE);
            buffer.writeBytes(BinaryUtils.encodeDouble(bytesRef.get(), value));
        }

        @Override
        public void addBoolean(int fieldId, boolean value) throws IOException {
            startColumn(name, FieldType.BOOLEAN);
            buffer.writeBytes(BinaryUtils.encodeBoolean(bytesRef.get(), value));
        }

        @Override
        public void addDate(int fieldId, long value) throws IOException {
            // DATE and MONEY use the same long encoding as LONG; only the registered type differs.
            startColumn(name, FieldType.DATE);
            buffer.writeBytes(BinaryUtils.encodeLong(bytesRef.get(), value));
        }

        @Override
        public void addMoney(int fieldId, long value) throws IOException {
            startColumn(name, FieldType.MONEY);
            buffer.writeBytes(BinaryUtils.encodeLong(bytesRef.get(), value));
        }

        @Override
        public void addDecimal(int fieldId, BigDecimal value) throws IOException {
            startColumn(name, FieldType.DECIMAL);
            // The value is serialized through this collector's register, then written with a
            // length prefix like binary and string values.
            decimal.setValue(value);
            decimal.toBytesRef(bytesRef.get());
            buffer.writeVInt(bytesRef.length());
            buffer.writeBytes(bytesRef.get());
        }

        @Override
        public void addPoint(int fieldId, double x, double y) throws IOException {
            startColumn(name, FieldType.POINT);
            buffer.writeBytes(BinaryUtils.encodePoint(bytesRef.get(), x, y));
        }

        @Override
        public void addShape(int fieldId, Shape value) throws IOException {
            startColumn(name, FieldType.SHAPE);
            
            // Not sure how, or if, to implement this
            throw new IllegalArgumentException("SHAPE TYPE NOT SUPPORTED");

        }

    }
    
}
