/*
 * Gathers the values of one grouping field for the current row as byte keys and writes one row to
 * the writer per value. The field argument pushes values through the add callbacks, and each
 * callback encodes its value into the next reusable BytesRef slot. collectKey writes the collected
 * keys, and reset sets the count back to zero so the slots are reused for the next row.
 * CartesianKey reads keys, count and iter directly to combine several fields.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.constant.ConstantArgument;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.lucene.util.BytesRefUtils;
import com.bradato.lucene.util.DecimalRegister;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

final class FieldKey extends FieldCollector implements GroupKey{

    private final DecimalRegister decimal = new DecimalRegister();
    private final FieldArgument field;
    private final BytesRefBuilder buffer = new BytesRefBuilder();
    /**
     * Slots are reused from row to row. keys[0] is allocated up front, so an empty key can always
     * be written even when no value arrived.
     */
    protected BytesRef[] keys = new BytesRef[10];
    /**
     * Number of values collected for the current row; reset sets it back to zero.
     */
    protected int count = 0;
    /**
     * Only CartesianKey moves this, as its position within keys.
     */
    protected int iter = 0;
    
    public FieldKey(FieldArgument field) {
        this.field = field;
        this.field.setParent(this, 0);
        keys[0] = new BytesRef(32);
    }

    /**
     * Checks this key's own field: a constant whose value has size zero counts as null, and any
     * other field never does.
     */
    private boolean isNull(FieldArgument arg) {
        if(field instanceof ConstantArgument) {
            return ((ConstantArgument)field).getValue().size() == 0;
        } else {
            return false;
        }
    }
    
    @Override
    public void init(GroupWriter writer) throws IOException {
        // For a null constant, the empty key is registered with the writer before any row is
        // collected.
        if(isNull(field)) {
            keys[0].length = 0;
            writer.addKey(keys[0]);
        }
    }
    
    @Override
    public void collectKey(GroupWriter writer, float score, int[] ports, int[] docs) throws IOException {
        // A row with no values still yields one row under the empty key instead of being dropped.
        if(count == 0) {
            keys[0].length = 0;
            writer.addRow(keys[0], score, ports, docs);
        } else {
            for(int i = 0; i < count; i++) {
                writer.addRow(keys[i], score, ports, docs);
            }
        }
    }
    
    @Override
    public void reset() {
        field.reset();
        count = 0;
    }
    
    private BytesRef nextTerm() {
        // When full, the array grows by 10 slots, so the 11th value extends it to 20. Existing
        // BytesRef objects are carried over, and the new slots stay null until first used.
        if(count == keys.length) {
            keys = Arrays.copyOf(keys, keys.length + 10);
        }
        BytesRef term = keys[count];
        // A slot's BytesRef is created on first use and reused by later rows.
        if(term == null) {
            term = new BytesRef(32);
            keys[count] = term;
        }
        count++;
        return term;
    }
    
    @Override
    public void addBinary(int i, BytesRef value) throws IOException {
        BytesRefUtils.copyBytes(nextTerm(), value);
    }

    @Override
    public void addString(int i, BytesRef value) throws IOException {
        BytesRefUtils.copyBytes(nextTerm(), value);
    }

    @Override
    public void addString(int i, CharSequence value) throws IOException {
        // Chars are converted to UTF-8 in the reused buffer, then copied into the key slot by the
        // BytesRef overload.
        buffer.copyChars(value);
        addString(i, buffer.get());
    }

    @Override
    public void addBoolean(int i, boolean value) throws IOException {
        NumberUtils.encodeBoolean(nextTerm(), value);
    }

    @Override
    public void addInteger(int i, int value) throws IOException {
        NumberUtils.encodeInt(nextTerm(), value);
    }

    @Override
    public void addLong(int i, long value) throws IOException {
        NumberUtils.encodeLong(nextTerm(), value);
    }

    @Override
    public void addFloat(int i, float value) throws IOException {
        // A float is stored as its int bits through the integer path, and a double as its long
        // bits through the long path.
        addInteger(i, NumberUtils.floatToBits(value));
    }

    @Override
    public void addDouble(int i, double value) throws IOException {
        addLong(i, NumberUtils.doubleToBits(value));
    }
    
    @Override
    public void addDate(int i, long value) throws IOException {
        // Dates and money go through the long encoding, so a date and a long with the same value
        // produce identical key bytes.
        addLong(i, value);
    }

    @Override
    public void addMoney(int i, long value) throws IOException {
        addLong(i, value);
    }
    
    @Override
    public void addDecimal(int i, BigDecimal value) throws IOException {
        decimal.setValue(value);
        // The register is reused for every decimal and writes its encoding into the next slot.
        decimal.toBytesRef(nextTerm());
    }
    
    @Override
    public void addPoint(int i, double x, double y) throws IOException {
        BinaryUtils.encodePoint(nextTerm(), x, y);
    }
}
