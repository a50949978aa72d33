/*
 * Decodes one stored value of a column and hands it to the collector the destination gives for the
 * column's name. Each type reads a fixed width, except decimal, string and binary, which read a
 * variable-length length and then that many bytes. The value is read whatever sink resolve
 * returns, so the input stays aligned for the next column.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.NullFieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.DecimalRegister;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

final class TableColumn {
    /**
     * Every value is passed to the sink with id 0.
     */
    private static final int SINKID = 0;
    
    private final DecimalRegister decimal = new DecimalRegister();
    
    protected final String name;
    protected final FieldType type;
    protected final int fieldId;
    
    /**
     * Shared buffer for variable-length values; readBytes returns this same object each time, so
     * its contents change on the next read.
     */
    private final BytesRef reuse = new BytesRef();

    public TableColumn(String name, FieldType type, int fieldId) {
        this.name = name;
        this.type = type;
        this.fieldId = fieldId;
    }
    
    private BytesRef readBytes(DataInput input) throws IOException {
        this.reuse.length = input.readVInt();
        this.reuse.offset = 0;
        // Grows only when too small; for example, a 10-byte buffer and a length of 30 grow to at
        // least 30 bytes.
        if (this.reuse.bytes.length < this.reuse.length) {
            this.reuse.bytes = ArrayUtil.grow(reuse.bytes, this.reuse.length);
        }
        input.readBytes(this.reuse.bytes, 0, this.reuse.length);
        return this.reuse;
    }
    
    public void readField(DataInput input, FieldReceiver dest) throws IOException {
        FieldCollector sink = NullFieldCollector.resolve(dest.getCollector(name));
        switch (type) {
            case BOOLEAN:
                sink.addBoolean(SINKID, input.readByte() != 0);
                break;
            case INTEGER:
                sink.addInteger(SINKID, input.readInt());
                break;
            case LONG:
                sink.addLong(SINKID, input.readLong());
                break;
            case DATE:
                sink.addDate(SINKID, input.readLong());
                break;
            case MONEY:
                sink.addMoney(SINKID, input.readLong());
                break;
            case DECIMAL:
                decimal.setValue(readBytes(input));
                sink.addDecimal(SINKID, decimal.toBigDecimal());
                break;
            case FLOAT:
                sink.addFloat(SINKID, Float.intBitsToFloat(input.readInt()));
                break;
            case DOUBLE:
                sink.addDouble(SINKID, Double.longBitsToDouble(input.readLong()));
                break;
            case STRING:
                sink.addString(SINKID, readBytes(input));
                break;
            case BINARY:
                sink.addBinary(SINKID, readBytes(input));
                break;
            case POINT:
                // Java evaluates arguments left to right, so the first double read becomes the
                // first argument.
                sink.addPoint(SINKID, Double.longBitsToDouble(input.readLong()), Double.longBitsToDouble(input.readLong()));
                break;
            default:
                throw new IllegalArgumentException("Unsupported Column Type: " + type);
        }
    }

}
