/*
 * Names one-argument double functions, each computed through java.lang.Math. valueOf wraps the
 * chosen constant in a DoubleMathTransformer for any of the six numeric types and throws for the
 * others.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.schema.FieldType;

enum DoubleMathFunction {
	SQRT {
		@Override
		public double apply(double value) {
			return Math.sqrt(value);
		}
	},
	LN {
		@Override
		public double apply(double value) {
			return Math.log(value);
		}
	},
	COT {
		@Override
		public double apply(double value) {
			// The cotangent is computed as 1/tan, so an input of 0 gives positive Infinity instead
			// of an exception.
			return 1/Math.tan(value);
		}
	},
	ASIN {
		@Override
		public double apply(double value) {
			return Math.asin(value);
		}
	},
	ACOS {
		@Override
		public double apply(double value) {
			return Math.acos(value);
		}
	},
	ATAN {
		@Override
		public double apply(double value) {
			return Math.atan(value);
		}
	},
	COS {
		@Override
		public double apply(double value) {
			return Math.cos(value);
		}
	},
	TAN {
		@Override
		public double apply(double value) {
			return Math.tan(value);
		}
	},
	SIN {
		@Override
		public double apply(double value) {
			return Math.sin(value);
		}
	},
	EXP {
		@Override
		public double apply(double value) {
			return Math.exp(value);
		}
	};

	public abstract double apply(double value);

	/**
	 * The type only gates construction and is not passed on, so every accepted type gets the same
	 * transformer.
	 */
	public final DoubleMathTransformer valueOf(FieldType type) {
		switch (type) {
		case INTEGER:
			return new DoubleMathTransformer(this);
		case LONG:
			return new DoubleMathTransformer(this);
		case FLOAT:
			return new DoubleMathTransformer(this);
		case DOUBLE:
			return new DoubleMathTransformer(this);
		case MONEY:
			return new DoubleMathTransformer(this);
		case DECIMAL:
			return new DoubleMathTransformer(this);
		default:
			throw new UnsupportedOperationException("not supported for " + type + " type");
		}
	}
}
