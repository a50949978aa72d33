/*
 * Keeps one double sort key per slot, and the SortMode's double value stands in when a row
 * supplies none. The first addFloat or addDouble since the last insert or reset is staged in
 * nextValue. insert stores it in a slot and restores the default, and compareTop compares it
 * against the slot picked by setTop. saveState and addState pass the staged value as a flag plus
 * the raw long bits, while write and FloatState.read exchange a stored slot as eight raw bytes.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * FloatRowSlots is a slot collector that stores values in an array of <tt>double</tt> types.
 */
public final class FloatRowSlots extends SortRowSlots {
	
	private final double[] values;
	private final double defaultValue;
    private double top;
    private double nextValue;
    /**
     * A separate flag is needed because any double, including the default itself, can be a staged
     * value.
     */
    private boolean nextValueUnset = true;

	public FloatRowSlots(SortInfo sort, SortMode order) {
		super(order.ascending);
		this.values = sort.doubleSlots();
		this.defaultValue = order.doubleValue();
		this.nextValue = defaultValue;
	}
	
	@Override
	public SlotState getState() {
		return new FloatState();
	}

	@Override	
	public String getValue(int slot) {
		return NumberUtils.encodeDouble7bit(values[slot]);
	}

	@Override
	public void saveState(DataOutput out) throws IOException {
		// Only an explicitly added value is sent. An unset one goes as a false flag, so the
		// receiver keeps what it already has staged.
		if (nextValueUnset)
			BooleanField.writeBoolean(out, false);
		else {
			BooleanField.writeBoolean(out, true);
			out.writeLong(Double.doubleToLongBits(nextValue));
		}
	}
	
	@Override
	public void addState(DataInput in) throws IOException {
		if (BooleanField.readBoolean(in)) {
			final double value = Double.longBitsToDouble(in.readLong());
			// A value already staged here wins. The incoming long has been read in full either
			// way, so the stream stays aligned.
			if (nextValueUnset) {
				nextValue = value;
				nextValueUnset = false;
			}
		}
	}
	
	@Override
	public void write(DataOutput out, int slot) throws IOException {
		// There is no null marker, because every slot holds a number, so exactly eight bytes are
		// written and FloatState.read consumes them.
		out.writeLong(Double.doubleToLongBits(values[slot]));
	}

    @Override
    public void insert(final int slot) {
    	// Restoring the default and the unset flag lets the next row's first add be kept.
    	values[slot] = nextValue;
    	nextValue = defaultValue;
    	nextValueUnset = true;
    }
	
    @Override
    public void reset() {
    	nextValue = defaultValue;
    	nextValueUnset = true;
    }
    
    @Override
    public void setTop(final int slot) {
      top = values[slot];
    }
    
    @Override
    final public int compareTop() {
      return compare(top, nextValue);
    }

	/**
	 * Compare two slots.
	 */
	@Override
	final public int compare(int a, int b) {
		return compare(values[a], values[b]);
	}

	// Add a value. Only the first value added before an insert or reset is kept.
	@Override
	public void addFloat(int slot, float value) {
		// A float widens exactly to a double, so float and double inputs share one slot type.
		if (nextValueUnset) {
			nextValue = value;
			nextValueUnset = false;
		}
	}

	@Override
	public void addDouble(int slot, double value) {
		if (nextValueUnset) {
			nextValue = value;
			nextValueUnset = false;
		}
	}

	private int compare(double a, double b) {
    	// Compare the exact bits. The side effect is, -0 and +0 sort differently from each other.
    	if (a > b)
    		return greaterThan;
    	else if (a < b)
    		return lessThan;
    	else {
        	// This is reached when a equals b numerically or when either is NaN, and the raw bits
        	// then decide. -0.0 has its sign bit set, so as a long it is negative and sorts
        	// lessThan +0.0.
        	final long x = Double.doubleToLongBits(a);
        	final long y = Double.doubleToLongBits(b);
        	if (x == y) return 0;
        	return (x < y) ? lessThan : greaterThan;
    	}
    }

	private final class FloatState extends SlotState {

    	@Override
    	public void seek(int slot) {
    		doubleValue = FloatRowSlots.this.values[slot];
    	}
		
		@Override
		public int compareTo(SlotState other) {
	    	// This uses the same ordering as the private compare, including the bit tie-break for
	    	// -0.0 and NaN.
	    	if (this.doubleValue > other.doubleValue)
	    		return greaterThan;
	    	else if (this.doubleValue < other.doubleValue)
	    		return lessThan;
	    	else {
	        	final long x = Double.doubleToLongBits(this.doubleValue);
	        	final long y = Double.doubleToLongBits(other.doubleValue);
	        	if (x == y) return 0;
	        	return (x < y) ? lessThan : greaterThan;
	    	}
		}

		@Override
		public void read(DataInput in) throws IOException {
			doubleValue = Double.longBitsToDouble(in.readLong());
		}

		@Override
		public String getValue() {
			return NumberUtils.encodeDouble7bit(doubleValue);
		}
	}
}
