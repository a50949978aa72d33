package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.server.udf.InputValue;
import com.bradato.sdk.server.udf.OutputValue;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * An abstract class for both FieldCollectors and FieldExpressions
 */
public abstract class FieldBuffer extends FieldCollector implements OutputValue, InputValue, DataType.Aware {
	
	/**
	 * Get a field expression that returns the value at a particular index 
	 */
	public abstract FieldExpression toFieldExpression(int index);	

	/**
	 * Buffers carry no date resolution of their own, so every non-date buffer reports
	 * milliseconds; date buffers are expected to override this.
	 */
	@Override
	public TimeResolution getDateResolution() {
		return TimeResolution.MILLISECONDS;
	}

	@Override
	public int getScale() {
		return getType().scale();
	}
	
	/**
	 * Get the truth value of the expression as a disjunction of all values.
	 * 
	 * @return true if any value is logically true
	 */
	public boolean logicalValue() {
		// Size is read once; an empty buffer yields false, so the disjunction of no values is
		// false.
		final int size = size();
		for (int i = 0; i < size; i++) {
			if (logicalValue(i)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get the truth value of the expression at a particular index.
	 */
	public abstract boolean logicalValue(int index);
	
	/**
	 * Query as to whether this expression/value is actually the newType/newResolution or not
	 */
	public boolean isSameType(FieldType newType, TimeResolution newResolution, int newScale) {
		// Only the field type is compared; resolution and scale are ignored here, so subclasses
		// that care about them must override.
		return newType == getType();
	}
	
	/**
	 * Add the contents of this buffer to a search field.  This should drain the buffer and return it to an empty state.
	 */
	public abstract void flush(SearchField field);

	/**
	 * The number of values held by this collector
	 */
	public abstract int size();

	/**
	 * Does the slot-th value of this buffer compare with the Op to the values of the other buffer
	 */
	public abstract boolean compare(int slot, CompareOperator op, FieldBuffer other);
	
	/**
	 * Does any value in this buffer satisfy the operator with respect to the other buffer
	 */
	public boolean compare(CompareOperator op, FieldBuffer other) {
		// Stops at the first match; an empty buffer never satisfies any operator.
		for (int i = 0; i < size(); i++) {
			if (compare(i, op, other)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Empty all values from the buffer, but do not throw away any buffered contents
	 */
	public abstract void reset();
	
	/**
	 * Write all values in this buffer to the FieldCollector provided.  This buffer should be empty when this call returns and should be ready for re-use by other types of objects.
	 */
	public abstract void flush(FieldCollector collector, int slot) throws IOException;
	
	
	/**
	 * Writes the count as a VInt followed by each value, then empties the buffer; addState must
	 * read the same layout back.
	 */
	public abstract void flush(DataOutput output) throws IOException;
	
	/**
	 * Reads serialized state back into this same buffer, using slot 0 because the slot argument is
	 * ignored by the add methods below.
	 */
	public final void addState(DataInput input) throws IOException {
		addState(input, this, 0);
	}	
	
	public abstract void addState(DataInput input, FieldCollector collector, int slot) throws IOException;
	
	public BytesRef getBytes(int index) {
		throw new UnsupportedOperationException();
	}

	public boolean getBoolean(int index) {
		throw new UnsupportedOperationException();
	}

	public int getInteger(int index) {
		throw new UnsupportedOperationException();
	}

	public long getLong(int index) {
		throw new UnsupportedOperationException();
	}

	public float getFloat(int index) {
		throw new UnsupportedOperationException();
	}

	public double getDouble(int index) {
		throw new UnsupportedOperationException();
	}

	public long getMoney(int index) {
		throw new UnsupportedOperationException();
	}

	public BigDecimal getDecimal(int index) {
		throw new UnsupportedOperationException();
	}

	public long getDate(int index) {
		throw new UnsupportedOperationException();
	}
	
	public String getString(int index) {
		throw new UnsupportedOperationException();
	}

	public Point getPoint(int index) {
		// Builds the point from the separate coordinate getters, so subclasses only need to supply
		// getPointX and getPointY.
		return new Point(getPointX(index), getPointY(index));
	}
	
	public double getPointX(int index) {
		throw new UnsupportedOperationException();
	}
	
	public double getPointY(int index) {
		throw new UnsupportedOperationException();
	}

	public Shape getShape(int index) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A buffer holds one list of values, so the slot is discarded and the value is appended.
	 */
	@Override
	public final void addBoolean(int slot, boolean value) {
		addBoolean(value);
	}

	@Override
	public final void addInteger(int slot, int value) {
		addInteger(value);
	}

	@Override
	public final void addLong(int slot, long value) {
		addLong(value);
	}

	@Override
	public final void addFloat(int slot, float value) {
		addFloat(value);
	}

	@Override
	public final void addDouble(int slot, double value) {
		addDouble(value);
	}

	@Override
	public final void addDecimal(int slot, BigDecimal value) {
		addDecimal(value);
	}
	
	@Override
	public void addDate(int slot, long value) {
		addDate(value);
	}

	@Override
	public final void addString(int slot, CharSequence value) {
		// The sequence is converted to a String here because the single-argument form only accepts
		// String.
		addString(value.toString());
	}

	@Override
	public final void addPoint(int slot, double x, double y) {
		addPoint(x, y);
	}

	@Override
	public final void addShape(int slot, Shape value) {
		addShape(value);
	}

	/**
	 * Each buffer overrides only the add methods for the types it accepts; any other type fails
	 * with UnsupportedOperationException.
	 */
	public void addBoolean(boolean value) {
		throw new UnsupportedOperationException();
	}

	public void addInteger(int value) {
		throw new UnsupportedOperationException();
	}

	public void addLong(long value) {
		throw new UnsupportedOperationException();
	}
	
	public void addDouble(double value) {
		throw new UnsupportedOperationException();
	}
	
	public void addFloat(float value) {
		throw new UnsupportedOperationException();
	}

	public void addPoint(double x, double y) {
		throw new UnsupportedOperationException();
	}
	
	public void addShape(Shape value) {
		throw new UnsupportedOperationException();
	}
	
	public void addString(String value) {
		throw new UnsupportedOperationException();
	}
	
	public void addDate(long value) {
		throw new UnsupportedOperationException();
	}
	
	public void addDecimal(BigDecimal value) {
		throw new UnsupportedOperationException();
	}	
}
