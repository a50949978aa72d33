/*
 * Stores long values in a circular queue indexed from head, like IntegerBuffer, and is the base of
 * MoneyBuffer, which is why its fields are protected. Appends go to the tail, pop takes from the
 * front, and reads, comparisons and flushes walk the queue from head. size, reset and
 * flush(DataOutput) are final, so every subclass shares the stream layout of a count followed by
 * raw longs, while adding, reading and the other flushes can be overridden.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.RoundRobinQueue;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public class LongBuffer extends FieldBuffer {
	/**
	 * Number of queued values starting at head; subclasses read it directly in their flush loops.
	 */
	protected int	count	= 0;
	protected long	values[]	= new long[5];
	/**
	 * Array position of the oldest value; logical index i lives at (head + i) % values.length.
	 */
	protected int head = 0;

	@Override
	public FieldType getType() {
		return FieldType.LONG;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradato.lucene.document.buffer.FieldBuffer#size()
	 */
	@Override
	public final int size() {
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradato.lucene.document.buffer.FieldBuffer#reset()
	 */
	@Override
	public final void reset() {
		count = 0;
	}
	
	/**
	 * Same test as size() == 0, useful before pop, which does not check for an empty queue.
	 */
	public boolean empty() {
		return count == 0;
	}

	/**
	 * Removes the oldest value and advances head with wrap-around; count must be positive before
	 * calling.
	 */
	public long pop() {
		final long value = values[head];
		head = (head + 1) % values.length;
		count--;
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.bradato.lucene.document.buffer.FieldBuffer#compare(int,
	 * com.bradato.lucene.document.logical.CompareOperator,
	 * com.bradato.lucene.document.buffer.FieldBuffer)
	 */
	@Override
	public boolean compare(int index, CompareOperator op, FieldBuffer other) {
		return op.compareLong(getLong(index), other);
	}

	@Override
	public FieldExpression toFieldExpression(int index) {
		// The constant is wrapped in a Cast to LONG, so the expression states LONG as its type.
		return new Cast(new Constant(getLong(index)), SchemaField.Type.LONG);
	}

	@Override
	public long getLong(int index) {
		return values[(head + index) % values.length];
	}

	@Override
	public boolean logicalValue(int index) {
		return getLong(index) != 0;
	}

	@Override
	public void addFloat(float value) {
		addLong((long) value);
	}

	@Override
	public void addDouble(double value) {
		// The (long) cast truncates toward zero, so -2.7 becomes -2; NaN becomes 0 and
		// out-of-range values clamp to Long.MIN_VALUE or Long.MAX_VALUE.
		addLong((long) value);
	}
	
	@Override
	public void addDecimal(BigDecimal value) {
		addLong(value.longValue());
	}

	@Override
	public void addInteger(int value) {
		// Widens exactly and calls addLong virtually, so a subclass that overrides addLong also
		// receives these values.
		addLong(value);
	}

	@Override
	public void addLong(long value) {
		// When full, the queue is regrown into position 0 and head is reset, exactly as in
		// IntegerBuffer.
		if (values.length == count) {
			values = RoundRobinQueue.grow(values, head, count);
			head = 0;
		}
		values[(head + count) % values.length] = value;
		count++;
	}

	@Override
	public void flush(FieldCollector sink, int sinkId) throws IOException {
		for (int i = 0; i < count; i++) {
			sink.addLong(sinkId, getLong(i));
		}
		count = 0;
	}

	@Override
	public void flush(SearchField field) {
		for (int i = 0; i < count; i++) {
			field.addValue(getLong(i));
		}
		count = 0;
	}
	
	@Override
	public final void flush(DataOutput output) throws IOException {
		// Layout: a variable-length count, then eight bytes per value in queue order, so 3 values
		// take 1 + 24 bytes; MoneyBuffer writes through this same method.
		output.writeVInt(count);
		for (int i = 0; i < count; i++) {
			output.writeLong(getLong(i));
		}
		count = 0;
	}

	@Override
	public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
		final int newCount = input.readVInt();
		for (int i = 0; i < newCount; i++) {
			sink.addLong(sinkId, input.readLong());
		}
	}
}
