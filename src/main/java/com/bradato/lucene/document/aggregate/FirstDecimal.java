/*
 * Keeps the first or last BigDecimal of a group, as a FirstMode picks, and counts every value
 * seen, whether or not it was kept. Single values come through addDecimal, and partial states
 * written by flush(DataOutput) are merged in arrival order through addState. So under FIRST the
 * earliest nonempty part supplies the result. flush(FieldCollector, int) emits nothing for an
 * empty group, and reset clears the count, the value and the accept flag for reuse.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstDecimal extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    /**
     * Only reported through getScale; values are kept exactly as given and are not rescaled here.
     */
    private final int scale;

    private boolean acceptValue;

    private long count = 0;
    
    private BigDecimal currentValue;

    public FirstDecimal(FirstMode mode, int scale) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
        this.scale = scale;
    }

    @Override
    public FieldType getType() {
        return FieldType.DECIMAL;
    }
    
    @Override
    public int getScale() {
        return this.scale;
    }
    
    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addDecimal(sinkId, this.currentValue);
        }
    }

    @Override
    public void reset() {
        this.count = 0;
        // Clearing the reference lets the previous group's value be collected; flush guards on
        // count, not on null.
        this.currentValue = null;
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        output.writeVLong(this.count);
        if (this.count != 0) {
            // BigDecimal.toString parses back through new BigDecimal(String) to the same unscaled
            // value and scale, so a merged value equals the one written.
            output.writeString(this.currentValue.toString());
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            final BigDecimal value = new BigDecimal(input.readString());
            if (this.acceptValue) {
                this.currentValue = value;
                this.acceptValue = this.acceptNext;
            }
            // The part's count is added even when its value is not taken, so the total covers
            // every value from every part.
            this.count += newCount;
        }
    }
    
    @Override
    public void addDecimal(int index, BigDecimal value) {
        this.count++;
        if (this.acceptValue) {
            this.currentValue = value;
            this.acceptValue = this.acceptNext;
        }
    }

}
