/*
 * Pairs money values that arrive on two input slots (0 for x, 1 for y) and emits op.moneyValue for
 * each pair. Values from whichever slot runs ahead wait in a circular long buffer until the other
 * slot supplies a partner. head, length, slot, slotCounts, sink and op come from
 * BinaryMathFunction. lastValue keeps the newest value per slot for repeat() and for save and
 * restore.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.util.RoundRobinQueue;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

final class BinaryMoneyFunction extends BinaryMathFunction {
	private final long[] lastValue = new long[2];
	private long[] buffer = new long[10];

	public BinaryMoneyFunction(BinaryMathOperator op, FieldArgument x, FieldArgument y, boolean repeat) {
		super(op, x, y, repeat);
	}

	@Override
	public void addMoney(int i, long value) throws IOException {
		lastValue[i] = value;
		slotCounts[i]++;

		// When the queue is empty, the incoming slot becomes the one whose values are queued.
		if(length == 0) {
			buffer[0] = value;
			head = 0;
			length = 1;
			slot = i;
		} else if(i == slot) {
			if(length == buffer.length) {
				// After growing, head is reset to 0, so the new value is written at index length.
				buffer = RoundRobinQueue.grow(buffer, head, length);
				head = 0;
				buffer[length] = value;
			} else {
				buffer[(head+length)%buffer.length] = value;
			}
			length++;
		} else if(i == 0) {
			// An x value arriving meets the oldest queued y, and the operand order stays x, y.
			sink.addMoney(sinkId, op.moneyValue(value, buffer[head]));
			head = (head+1)%buffer.length;
			length--;
		} else {
			sink.addMoney(sinkId, op.moneyValue(buffer[head], value));
			head = (head+1)%buffer.length;
			length--;
		}
	}

	@Override
	protected void repeat(int i) throws IOException {
		if(i == 0) {
			// Reuses the slot's last value against the oldest queued partner and consumes that
			// partner.
			sink.addMoney(sinkId, op.moneyValue(lastValue[i], buffer[head]));
		} else {
			sink.addMoney(sinkId, op.moneyValue(buffer[head], lastValue[i]));
		}
		head = (head+1)%buffer.length;
		length--;
	}

	@Override
	protected void saveLastValue(DataOutput output, int slot) throws IOException {
		output.writeLong(lastValue[slot]);
	}

	@Override
	protected void saveValue(DataOutput output, int index) throws IOException {
		// index counts from the oldest queued value, wrapping around the ring.
		output.writeLong(buffer[(head + index)%buffer.length]);
	}

	@Override
	protected void setLastValue(DataInput input, int slot) throws IOException {
		lastValue[slot] = input.readLong();
	}

	@Override
	protected void addValue(DataInput input, int slot) throws IOException {
		addMoney(slot, input.readLong());
	}

}
