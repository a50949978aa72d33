/*
 * Averages Money values, held as longs, by handing every operation to one IntegerStatistics
 * instance. addMoney, reset, the two state methods and the final mean all go through that object.
 * Because of this, the state layout is whatever save writes and add(DataInput) reads, and those
 * two must stay paired.
 */
package com.bradato.lucene.document.aggregate;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.IntegerStatistics;
import com.bradato.lucene.util.LongIntegerStatistics;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate which computes the mean of Money values seen during the
 * collection phase.
 */
final class MeanMoney extends Aggregate {
	/**
	 * This statistics object is the only state, and reset clears it so the instance can be reused.
	 */
	private final IntegerStatistics stats = new LongIntegerStatistics();
	
	@Override
	public FieldType getType() {
		return FieldType.MONEY;
	}

	@Override
	public void flush(final FieldCollector sink, final int fieldNumber) throws IOException {
		// A field is emitted only when the statistics have counted at least one value.
		if (stats.count() != 0L) {
			sink.addMoney(fieldNumber, stats.mean());
		}
	}
	
	@Override
	public void reset() {
		stats.clear();
	}
	
	@Override
	public void flush(final DataOutput values) throws IOException {
		// The counterpart of stats.add(values) in addState.
		stats.save(values);
	}
	
	@Override
	public void addState(final DataInput values) throws IOException {
		stats.add(values);
	}

	@Override
	public void addMoney(final int fieldNumber, final long currentValue) {
		stats.add(currentValue);
	}
}
