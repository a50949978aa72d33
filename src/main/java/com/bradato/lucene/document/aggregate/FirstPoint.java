/*
 * Keeps the first or last point of a group, an x and y pair of doubles, according to a FirstMode,
 * and counts every point offered. Points arrive through addPoint, or through addState as partial
 * states that flush(DataOutput) wrote. Both coordinates are replaced together or not at all, so a
 * kept point never mixes values from two inputs. The sink receives the point only when the count
 * is nonzero, and reset restores the accept flag for the next group.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class FirstPoint extends Aggregate {

    private final boolean acceptFirst;
    
    private final boolean acceptNext;
    
    private boolean acceptValue;

    private long count = 0;
    
    /**
     * Meaningful only while count is nonzero; together they form one kept point.
     */
    private double currentX;
    private double currentY;

    public FirstPoint(FirstMode mode) {
        this.acceptFirst = mode.acceptFirst();
        this.acceptNext = mode.acceptNext();
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public FieldType getType() {
        return FieldType.POINT;
    }

    @Override
    public void flush(FieldCollector sink, int sinkId) throws IOException {
        if (this.count != 0) {           
            sink.addPoint(sinkId, this.currentX, this.currentY);
        }
    }

    @Override
    public void reset() {
        this.count = 0;
        this.acceptValue = this.acceptFirst;
    }

    @Override
    public void flush(DataOutput output) throws IOException {
        output.writeVLong(this.count);
        if (this.count != 0) {
            // x is written before y, and addState reads them in that same order; swapping either
            // side would transpose the coordinates.
            output.writeLong(Double.doubleToLongBits(this.currentX));
            output.writeLong(Double.doubleToLongBits(this.currentY));
        }
    }

    @Override
    public void addState(DataInput input) throws IOException {
        final long newCount = input.readVLong();
        if (newCount != 0) {
            // Both coordinates are read even when the point will not be taken, so that the input
            // is positioned past this state.
            final double x = Double.longBitsToDouble(input.readLong());
            final double y = Double.longBitsToDouble(input.readLong());
            if (this.acceptValue) {
                this.currentX = x;
                this.currentY = y;
                this.acceptValue = this.acceptNext;
            }
            // A skipped point still adds its part's count: merging parts of 1 and 2 points gives
            // 3.
            this.count += newCount;
        }
    }
    
    @Override
    public void addPoint(int index, double x, double y) {
        this.count++;
        if (this.acceptValue) {
            this.currentX = x;
            this.currentY = y;
            this.acceptValue = this.acceptNext;
        }
    }

}
