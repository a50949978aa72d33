/*
 * Static helpers that create typed FieldBuffer instances and convert a buffer's values to another
 * type. getBuffer maps a field type to a new, empty buffer; the date resolution reaches only DATE
 * and the scale only DECIMAL. The buffer methods wrap FieldArguments and return a constant
 * argument's value directly. Every cast overload funnels into the four-argument form, which lets
 * constant values cast themselves, returns the input unchanged when isSameType accepts the target,
 * and otherwise applies a cast function built by createCast.
 */
package com.bradato.lucene.document.buffer;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.cast.BooleanCast;
import com.bradato.lucene.document.cast.DateCast;
import com.bradato.lucene.document.cast.DecimalCast;
import com.bradato.lucene.document.cast.DoubleCast;
import com.bradato.lucene.document.cast.FloatCast;
import com.bradato.lucene.document.cast.IntegerCast;
import com.bradato.lucene.document.cast.LongCast;
import com.bradato.lucene.document.cast.MoneyCast;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.document.constant.ConstantArgument;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

public final class FieldBuffers {
	
	/**
	 * Returns a when it holds at least one value, otherwise b, even if b is empty too; emptiness
	 * is judged only by size().
	 */
	public static FieldBuffer coalesce(FieldBuffer a, FieldBuffer b) {
		return a.size() != 0 ? a : b;
	}

	/**
	 * Internal function for creating the UnaryFunction that will cast a buffer into a different type
	 */
	private static UnaryFunction createCast(FieldBuffer input, FieldType newType, TimeResolution newResolution, int newScale) {
		// The numeric casts get the source buffer's date resolution rather than the target's, DATE
		// gets newResolution and DECIMAL gets newScale; any other type, such as POINT, SHAPE or
		// BINARY, falls to the default and throws.
		switch (newType) {
			case STRING:
				return new StringCast();

			case INTEGER:
				return new IntegerCast(input.getDateResolution());

			case LONG:
				return new LongCast(input.getDateResolution());

			case FLOAT:
				return new FloatCast(input.getDateResolution());

			case DOUBLE:
				return new DoubleCast(input.getDateResolution());

			case BOOLEAN:
				return new BooleanCast();

			case DATE:
				return new DateCast(newResolution);

			case MONEY:
				return new MoneyCast();

			case DECIMAL:
				return new DecimalCast(newScale);

			default:
				throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Cast a buffer as the given data type.
	 */
	public static FieldBuffer cast(FieldBuffer input, DataType type) throws IOException {
		return cast(input, type.type, type.dateResolution, type.scale);
	}

	/**
	 * Cast a buffer to a particular field type
	 */
	public static FieldBuffer cast(FieldBuffer input, FieldType newType) throws IOException {
		// Keeps the input's own resolution and scale, so only the field type changes.
		return cast(input, newType, input.getDateResolution(), input.getScale());
	}

	/**
	 * Cast a buffer to a particular field type with possible date resolution and decimal scale parameters
	 */
	public static FieldBuffer cast(FieldBuffer input, FieldType newType, TimeResolution newResolution, int newScale) throws IOException {
		// Constants are checked first because they convert themselves through their own cast
		// method, so neither isSameType nor createCast is used for them.
		if (input instanceof ConstantValue)
			return ((ConstantValue) input).cast(newType, newResolution, newScale);

		// FieldBuffer's default isSameType compares only the type, ignoring resolution and scale
		// unless a subclass overrides it; a match returns the same instance.
		if (input.isSameType(newType, newResolution, newScale))
			return input;

		// A new cast function is built on every call and applied to the whole input buffer.
		return createCast(input, newType, newResolution, newScale).apply(input);
	}
	
	/**
	 * Any argument other than a constant gets a fresh, empty buffer of its own type, which is
	 * handed to arg.setParent with slot 0 before being returned.
	 */
	public static FieldBuffer buffer(FieldArgument arg) {
		if (arg instanceof ConstantArgument)
			return ((ConstantArgument)arg).getValue();
		final FieldBuffer buffer = getBuffer(arg);
		arg.setParent(buffer, 0);
		return buffer;
	}
	
	/**
	 * The result has the same length and order as args, with constant arguments contributing their
	 * stored values.
	 */
	public static FieldBuffer[] buffer(FieldArgument[] args) {
		final FieldBuffer[] b = new FieldBuffer[args.length];
		for (int i = 0; i < args.length; i++) {
			b[i] = buffer(args[i]);
		}
		return b;
	}

	public static FieldBuffer getBuffer(DataType.Aware arg) {
		return getBuffer(arg.getType(), arg.getDateResolution(), arg.getScale());
	}
	
	public static FieldBuffer getBuffer(DataType type) {
		return getBuffer(type.type, type.dateResolution, type.scale);
	}
	
	public static FieldBuffer getBuffer(SchemaField field) {
		// Schema properties supply the defaults: date resolution "seconds", upper-cased before
		// TimeResolution.valueOf looks it up, and decimal scale 0.
		return getBuffer(FieldType.valueOf(field.getType()), TimeResolution.valueOf(field.getProperty("date.resolution", "seconds").toUpperCase()), field.getProperty("decimal.scale", 0));
	}

	public static FieldBuffer getBuffer(SchemaField.Type type, TimeResolution resolution, int scale) {
		return getBuffer(FieldType.valueOf(type), resolution, scale);
	}

	public static FieldBuffer getBuffer(FieldType type, TimeResolution resolution, int scale) {
		// StringBuffer here is this package's buffer class, which shadows java.lang.StringBuffer.
		// Each call returns a new, empty buffer.
		switch (type) {
			case STRING:
				return new StringBuffer();

			case INTEGER:
				return new IntegerBuffer();

			case LONG:
				return new LongBuffer();

			case FLOAT:
				return new FloatBuffer();
				
			case DOUBLE:
				return new DoubleBuffer();

			case BOOLEAN:
				return new BooleanBuffer();

			case DATE:
				return new DateBuffer(resolution);

			case MONEY:
				return new MoneyBuffer();

			case DECIMAL:
				return new DecimalBuffer(scale);

			case POINT:
				return new PointBuffer();

			case SHAPE:
				return new ShapeBuffer();

			case BINARY:
				return new BytesBuffer();

			default:
				throw new UnsupportedOperationException("Buffering not supported for type " + type);
		}
	}
}
