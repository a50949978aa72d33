/*
 * Rounds each value toward positive infinity and forwards it with its own type. valueOf accepts
 * the six numeric types and throws for the rest.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

final class Ceiling extends UnaryFunction {
	private final FieldType type;

	private Ceiling(FieldType type) {
		this.type = type;
	}

	@Override
	public FieldType getType() {
		return type;
	}

	@Override
	public void addDouble(int i, double value) throws IOException {
		sink.addDouble(sinkId, Math.ceil(value));
	}

	@Override
	public void addFloat(int i, float value) throws IOException {
		// The float is widened to double for Math.ceil and then narrowed: -1.5f becomes -1.0f.
		sink.addFloat(sinkId, (float) Math.ceil(value));
	}

	@Override
	public void addInteger(int i, int value) throws IOException {
		// Integers and longs are already whole, so they pass through unchanged.
		sink.addInteger(sinkId, value);
	}

	@Override
	public void addLong(int i, long value) throws IOException {
		sink.addLong(sinkId, value);
	}

	@Override
	public void addMoney(int i, long value) throws IOException {
		sink.addMoney(sinkId, MoneyUtils.ceil(value));
	}

	@Override
	public void addDecimal(int i, BigDecimal value) throws IOException {
		// Scale 0 with ceiling rounding turns 2.01 into 3 and -2.9 into -2.
		sink.addDecimal(sinkId, value.setScale(0, BigDecimal.ROUND_CEILING));
	}

	public static Ceiling valueOf(FieldType type) {
		switch (type) {
		case INTEGER:
			return new Ceiling(type);
		case LONG:
			return new Ceiling(type);
		case FLOAT:
			return new Ceiling(type);
		case DOUBLE:
			return new Ceiling(type);
		case MONEY:
			return new Ceiling(type);
		case DECIMAL:
			return new Ceiling(type);
		default:
			throw new UnsupportedOperationException("not supported for "  + type + " type");
		}
	}

}
