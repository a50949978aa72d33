/*
 * Keeps one byte-array sort key per slot for a sorted row collector. addBinary or addDecimal
 * stages a value for the current row in nextValue, and only the first value since the last insert
 * or reset counts. insert moves the staged value into a slot, and compareTop compares it with the
 * slot chosen by setTop. Missing values are null and rank by the null ordering the SortMode
 * supplies. saveState and addState carry the staged value through a stream, while write and
 * BytesState.read exchange one stored slot as a type byte, a length and the bytes.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.cache.BinaryField;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.lucene.util.DecimalRegister;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Implements a set of row slots that contain arbitrary binary data.
 */
public final class BytesRowSlots extends SortRowSlots {

	private static final byte NULL_TYPE = 0;
	private static final byte BYTES_TYPE = 1;
	private final DecimalRegister decimal = new DecimalRegister();
	private final BytesRef[] values;
    private BytesRef top;
    private BytesRef nextValue;
    /**
     * These are what compare returns when only the first or only the second value is null, so the
     * SortMode decides which end nulls sort to.
     */
    private final int nullLessThan, nullGreaterThan;
    
	public BytesRowSlots(SortInfo sort, SortMode order) {
		super(order.ascending);
		this.values = sort.objectSlots(BytesRef.class);
		this.nullLessThan = order.nullLessThan();
		this.nullGreaterThan = order.nullGreaterThan();
	}
	
	@Override
	public String getValue(int slot) {
		final BytesRef value = values[slot];
		// A null slot shows as the empty string.
		return (value != null) ? BinaryField.toString(value) : "";
	}
	
	@Override
	public SlotState getState() {
		return new BytesState();
	}

	@Override
	public void saveState(DataOutput out) throws IOException {
		// The layout is a boolean flag, then, when it is true, a VInt length and that many bytes;
		// addState reads exactly this layout.
		if (nextValue != null) {
			BooleanField.writeBoolean(out, true);
			out.writeVInt(nextValue.length);
			out.writeBytes(nextValue.bytes, nextValue.offset, nextValue.length);
		}
		else BooleanField.writeBoolean(out, false);
	}
	
	@Override
	public void addState(DataInput in) throws IOException {
		if (BooleanField.readBoolean(in)) {
			final int length = in.readVInt();
			// When a value is already staged, the incoming one is dropped, but its bytes must
			// still be skipped so the stream stays aligned for whatever is read next.
			if (nextValue == null) {
				nextValue = new BytesRef();
				nextValue.bytes = new byte[length];
				nextValue.length = length;
				nextValue.offset = 0;
				in.readBytes(nextValue.bytes, 0, length);
			} else in.skipBytes(length);
		}
	}
	
	@Override
	public void write(DataOutput out, int slot) throws IOException {
		final BytesRef value = values[slot];
		// The slot layout is a type byte, then for BYTES_TYPE a VInt length and the bytes;
		// BytesState.read expects this layout.
		if (value != null) {
			out.writeByte(BYTES_TYPE);
			out.writeVInt(value.length);
			out.writeBytes(value.bytes, value.offset, value.length);
		}
		else out.writeByte(NULL_TYPE);
	}

    @Override
    public void insert(final int slot) {
    	// The slot keeps the staged reference itself. Clearing nextValue lets the next row's first
    	// add be kept.
    	values[slot] = nextValue;
    	nextValue = null;
    }
	
    @Override
    public void reset() {
    	nextValue = null;
    }
    
    @Override
    public void setTop(final int slot) {
      top = values[slot];
    }
    
    @Override
    final public int compareTop() {
      // The staged value may be null when nothing was added, and compare then applies the null
      // ordering.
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
	public void addBinary(int slot, BytesRef value) {
		if (nextValue == null)
			nextValue = BytesRef.deepCopyOf(value);
	}

	@Override
	public void addDecimal(int slot, BigDecimal value) {
		if (nextValue == null) {
			decimal.setValue(value);
			nextValue = decimal.toBytesRef();
		}
	}

    private int compare(BytesRef a, BytesRef b) {
		// The same reference, including two nulls, counts as equal before any null rule applies.
		if (a == b) return 0;
		if (a == null)
			return nullLessThan;
		if (b == null)
			return nullGreaterThan;
		// BytesRef.compareTo orders the bytes as unsigned and lexicographic. Only its sign is
		// used, mapped to lessThan or greaterThan, so the ascending flag decides the direction.
		final int cmp = a.compareTo(b);
		if (cmp == 0) return 0;
		if (cmp < 0)
			return lessThan;
		else
			return greaterThan;
    }

    private final class BytesState extends SlotState {

		@Override
		public String getValue() {
			return (bytesValue != null) ? BinaryField.toString(bytesValue) : "";
		}
    	
    	@Override
    	public void seek(int slot) {
    		bytesValue = BytesRowSlots.this.values[slot];
    	}
		
		@Override
		public int compareTo(SlotState other) {
			return BytesRowSlots.this.compare(bytesValue, other.bytesValue); 
		}
		
		@Override
		public void read(DataInput in) throws IOException {
			final byte type = in.readByte();
			// Any type byte other than BYTES_TYPE reads back as null, which matches the NULL_TYPE
			// that write emits.
			if (type == BYTES_TYPE) {
				final int length = in.readVInt();
				bytesValue = new BytesRef(length);
				bytesValue.length = length;
				bytesValue.offset = 0;
				in.readBytes(bytesValue.bytes, 0, length);
			} else bytesValue = null;
		}
		
		@Override
		public String toString() {
			return BinaryField.toString(bytesValue);
		}

	}
}
