/*
 * Emits the bitwise complement of each integer or long, keeping the argument type. valueOf accepts
 * only INTEGER and LONG and throws for any other type.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

final class BitNotArgument extends UnaryFunction {
	private final FieldType type;

	private BitNotArgument(FieldType type) {
		this.type = type;
	}

	@Override
	public FieldType getType() {
		return type;
	}

	@Override
	public void addInteger(int i, int value) throws IOException {
		// In two's complement ~v equals -v-1, so 5 becomes -6.
		sink.addInteger(sinkId, ~value);
	}

	@Override
	public void addLong(int i, long value) throws IOException {
		sink.addLong(sinkId, ~value);
	}

	public static BitNotArgument valueOf(FieldType type) {
		switch (type) {
		case INTEGER:
			return new BitNotArgument(type);
		case LONG:
			return new BitNotArgument(type);
		default:
			throw new UnsupportedOperationException("not supported for "  + type + " type");
		}
	}

}
