package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.GeoUtils;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

final class DegreesFunction extends UnaryFunction {
	private final FieldType type;

	public DegreesFunction(FieldType type) {
		// The stored type is the result type from checkType, not the argument type.
		this.type = checkType(type);
	}

	@Override
	public FieldType getType() {
		return type;
	}

	@Override
	public void addPoint(int i, double x, double y) throws IOException {
		sink.addPoint(sinkId, GeoUtils.toDegrees(x), GeoUtils.toDegrees(y));
	}

	@Override
	public void addDouble(int i, double value) throws IOException {
		sink.addDouble(sinkId, GeoUtils.toDegrees(value));
	}

	@Override
	public void addInteger(int i, int value) throws IOException {
		addDouble(i, value);
	}

	@Override
	public void addLong(int i, long value) throws IOException {
		addDouble(i, value);
	}

	@Override
	public void addFloat(int i, float value) throws IOException {
		addDouble(i, value);
	}

	@Override
	public void addMoney(int i, long value) throws IOException {
		addDouble(sinkId, MoneyUtils.toDouble(value));
	}

	@Override
	public void addDecimal(int i, BigDecimal value) throws IOException {
		// BigDecimal.doubleValue can lose precision, and it gives infinity for magnitudes beyond
		// the double range.
		addDouble(sinkId, value.doubleValue());
	}

	/**
	 * Maps every numeric type to DOUBLE and keeps POINT as POINT; all other types throw.
	 */
	private static FieldType checkType(FieldType type) {
		switch (type) {
		case INTEGER:
			return FieldType.DOUBLE;
		case LONG:
			return FieldType.DOUBLE;
		case FLOAT:
			return FieldType.DOUBLE;
		case DOUBLE:
			return FieldType.DOUBLE;
		case MONEY:
			return FieldType.DOUBLE;
		case DECIMAL:
			return FieldType.DOUBLE;
		case POINT:
			return FieldType.POINT;
		default:
			throw new UnsupportedOperationException("not supported for "  + type + " type");
		}
	}

}
