/*
 * Specialises LongBuffer to hold money as long amounts produced by MoneyUtils.toMoney, reusing the
 * inherited queue, storage and serialisation. Plain numeric inputs are converted before storage,
 * while addMoney and addState take values already in stored form. Reads expose the raw long
 * through getMoney and a decimal form through MoneyUtils.toBigDecimal, which is also what a search
 * field receives on flush.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;

public final class MoneyBuffer extends LongBuffer {

	@Override
	public FieldType getType() {
		return FieldType.MONEY;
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
		// Compares on the raw stored amount, not on the decimal form.
		return op.compareMoney(getMoney(index), other);
	}

	@Override
	public FieldExpression toFieldExpression(int index) {
		// The constant holds the decimal form, which the Cast marks as MONEY.
		return new Cast(new Constant(getDecimal(index)), SchemaField.Type.MONEY);
	}

	@Override
	public long getMoney(int index) {
		return getLong(index);
	}
	
	@Override
	public BigDecimal getDecimal(int index) {
		return MoneyUtils.toBigDecimal(getLong(index));
	}
	
	@Override
	public void addInteger(int value) {
		// super.addLong stores the converted amount directly; calling this.addLong would run it
		// through toMoney a second time.
		super.addLong(MoneyUtils.toMoney(value));
	}

	@Override
	public void addLong(long value) {
		super.addLong(MoneyUtils.toMoney(value));
	}

	@Override
	public void addFloat(float value) {
		super.addLong(MoneyUtils.toMoney(value));
	}

	@Override
	public void addDouble(double value) {
		super.addLong(MoneyUtils.toMoney(value));
	}

	@Override
	public void addDecimal(BigDecimal value) {
		super.addLong(MoneyUtils.toMoney(value));
	}

	@Override
	public void addMoney(int slot, long value) {
		// The value is already a stored money amount, so it bypasses toMoney; the slot is ignored,
		// as in FieldBuffer's other slot-taking adders.
		super.addLong(value);
	}
	
	@Override
	public void flush(FieldCollector sink, int sinkId) throws IOException {
		for (int i = 0; i < count; i++) {
			// Raw amounts go through addMoney, so a sink that is itself a MoneyBuffer stores them
			// without converting them again.
			sink.addMoney(sinkId, getMoney(i));
		}
		count = 0;
	}
	
	@Override
	public void flush(SearchField field) {
		for (int i = 0; i < count; i++) {
			field.addValue(getDecimal(i));
		}
		count = 0;
	}
	
	@Override
	public void addState(DataInput input, FieldCollector sink, int sinkId) throws IOException {
		final int newCount = input.readVInt();
		for (int i = 0; i < newCount; i++) {
			// The longs written by the inherited flush(DataOutput) are raw stored amounts, so they
			// go to addMoney rather than addLong, which would apply toMoney again.
			sink.addMoney(sinkId, input.readLong());
		}
	}
}
