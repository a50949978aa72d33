/*
 * Combines two field values with one binary operator: arithmetic, minimum and maximum, power,
 * logarithm, arctangent, and bitwise operators, plus reversed twins prefixed R_. Each constant
 * overrides only the scalar forms it supports (int, long, float, double, money as long,
 * BigDecimal, string); the rest fall through to defaults that throw UnsupportedOperationException.
 * The buffer-taking overloads combine every value of one FieldBuffer with every value of the other
 * and push each result to a FieldCollector under sinkId. scale() picks the decimal scale handed to
 * decimalValue, coerce() maps an argument type to the result type, and reverse() gives the
 * operator that takes its operands in swapped order.
 */
package com.bradato.lucene.document.math;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.CharArray;
import com.bradato.lucene.util.DecimalRegister;
import com.bradato.lucene.util.MoneyUtils;

import java.io.IOException;
import java.math.BigDecimal;

enum BinaryMathOperator {
	ADD {
		@Override
		public int intValue(int x, int y) {
			return x+y;
		}

		@Override
		public long longValue(long x, long y) {
			return x+y;
		}

		@Override
		public double doubleValue(double x, double y) {
			return x+y;
		}

		@Override
		public float floatValue(float x, float y) {
			return x+y;
		}

		@Override
		public long moneyValue(long x, long y) {
			return x+y;
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return x.add(y);
		}

		@Override
		public CharSequence stringValue(CharSequence x, CharSequence y) {
			return new CharArray(x, y);
		}
	},
	SUBTRACT {
		@Override
		public BinaryMathOperator reverse() {
			return R_SUBTRACT;
		}

		@Override
		public int intValue(int x, int y) {
			return x-y;
		}

		@Override
		public long longValue(long x, long y) {
			return x-y;
		}

		@Override
		public double doubleValue(double x, double y) {
			return x-y;
		}

		@Override
		public float floatValue(float x, float y) {
			return x-y;
		}

		@Override
		public long moneyValue(long x, long y) {
			return x-y;
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return x.subtract(y);
		}
	},
	MULTIPLY {
		@Override
		public int scale(int a, int b) {
			return a + b;
		}

		@Override
		public int intValue(int x, int y) {
			return x*y;
		}

		@Override
		public long longValue(long x, long y) {
			return x*y;
		}

		@Override
		public double doubleValue(double x, double y) {
			return x*y;
		}

		@Override
		public float floatValue(float x, float y) {
			return x*y;
		}

		@Override
		public long moneyValue(long x, long y) {
			// Unlike ADD and SUBTRACT, the money product goes through MoneyUtils rather than a
			// plain long multiply.
			return MoneyUtils.multiply(x, y);
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return x.multiply(y);
		}
	},
	DIVIDE {
		@Override
		public int scale(int a, int b) {
			// The quotient keeps the larger operand scale; scales 2 and 4 pass 4 on to
			// DecimalRegister.divide.
			return Math.max(a, b);
		}

		@Override
		public BinaryMathOperator reverse() {
			return R_DIVIDE;
		}

		@Override
		public int intValue(int x, int y) {
			// A zero divisor yields 0 rather than an ArithmeticException. The float and double
			// forms below have no guard, so they follow IEEE rules and give infinity or NaN.
			return y == 0 ? 0 : x/y;
		}

		@Override
		public long longValue(long x, long y) {
			return y == 0 ? 0 : x/y;
		}

		@Override
		public double doubleValue(double x, double y) {
			return x/y;
		}

		@Override
		public float floatValue(float x, float y) {
			return x/y;
		}

		@Override
		public long moneyValue(long x, long y) {
			return y == 0 ? 0 : MoneyUtils.divide(x, y);
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			// This is one of the few decimal forms that uses the scale argument.
			return DecimalRegister.divide(x, y, scale);
		}
	},
	MOD {
		@Override
		public BinaryMathOperator reverse() {
			return R_MOD;
		}

		@Override
		public int intValue(int x, int y) {
			return y == 0? 0 : x%y;
		}

		@Override
		public long longValue(long x, long y) {
			return y == 0 ? 0 : x%y;
		}

		@Override
		public double doubleValue(double x, double y) {
			// A zero divisor gives NaN here, not 0 as in the integer forms.
			return x%y;
		}

		@Override
		public float floatValue(float x, float y) {
			return x%y;
		}

		@Override
		public long moneyValue(long x, long y) {
			return y == 0 ? 0 : x%y;
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return DecimalRegister.remainder(x, y, scale);
		}
	},
	MAX {
		@Override
		public int intValue(int x, int y) {
			return Math.max(x, y);
		}

		@Override
		public long longValue(long x, long y) {
			return Math.max(x, y);
		}

		@Override
		public double doubleValue(double x, double y) {
			return Math.max(x, y);
		}

		@Override
		public float floatValue(float x, float y) {
			return Math.max(x, y);
		}

		@Override
		public long moneyValue(long x, long y) {
			return Math.max(x, y);
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return x.max(y);
		}
	},
	MIN {
		@Override
		public int intValue(int x, int y) {
			return Math.min(x, y);
		}

		@Override
		public long longValue(long x, long y) {
			return Math.min(x, y);
		}

		@Override
		public double doubleValue(double x, double y) {
			return Math.min(x, y);
		}

		@Override
		public float floatValue(float x, float y) {
			return Math.min(x, y);
		}

		@Override
		public long moneyValue(long x, long y) {
			return Math.min(x, y);
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return x.min(y);
		}
	},
	POW {
		@Override
		public int scale(int a, int b) {
			// The result keeps the base's scale and ignores the exponent's scale.
			return a;
		}

		@Override
		public FieldType coerce(FieldType arg) {
			// Every type except DECIMAL becomes DOUBLE, so INTEGER to the power INTEGER yields a
			// DOUBLE. This matches the only two forms POW overrides.
			return arg == FieldType.DECIMAL ? FieldType.DECIMAL : FieldType.DOUBLE;
		}

		@Override
		public BinaryMathOperator reverse() {
			return R_POW;
		}

		@Override
		public double doubleValue(double x, double y) {
			return Math.pow(x, y);
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return DecimalRegister.pow(x, y, scale);
		}
	},
	LOG {
		@Override
		public FieldType coerce(FieldType arg) {
			return FieldType.DOUBLE;
		}

		@Override
		public BinaryMathOperator reverse() {
			return R_LOG;
		}

		@Override
		public double doubleValue(double x, double y) {
			// Gives the logarithm of x in base y by change of base: x = 8, y = 2 gives
			// log10(8)/log10(2) = 3.
			return Math.log10(x) / Math.log10(y);
		}
	},
	ATAN2 {
		@Override
		public FieldType coerce(FieldType arg) {
			return FieldType.DOUBLE;
		}

		@Override
		public BinaryMathOperator reverse() {
			return R_ATAN2;
		}

		@Override
		public double doubleValue(double x, double y) {
			// x is passed as Math.atan2's first, ordinate argument, and y as the abscissa.
			return Math.atan2(x, y);
		}
	},
	/**
	 * Each reversed constant satisfies R_OP.f(x, y) == OP.f(y, x), and each is its partner's
	 * reverse(). A caller can therefore swap argument sides without changing the result.
	 */
	R_POW {
		@Override
		public int scale(int a, int b) {
			// The arguments are swapped, so this yields b, the scale of y, which is the base once
			// the operands are reversed.
			return POW.scale(b, a);
		}

		@Override
		public FieldType coerce(FieldType arg) {
			return POW.coerce(arg);
		}

		@Override
		public BinaryMathOperator reverse() {
			return POW;
		}

		@Override
		public double doubleValue(double x, double y) {
			return POW.doubleValue(y, x);
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return POW.decimalValue(y, x, scale);
		}
	},
	R_LOG {
		@Override
		public FieldType coerce(FieldType arg) {
			return FieldType.DOUBLE;
		}

		@Override
		public BinaryMathOperator reverse() {
			return LOG;
		}

		@Override
		public double doubleValue(double x, double y) {
			// Gives the logarithm of y in base x, the mirror of LOG.
			return Math.log10(y) / Math.log10(x);
		}
	},
	R_ATAN2 {
		@Override
		public FieldType coerce(FieldType arg) {
			return FieldType.DOUBLE;
		}

		@Override
		public BinaryMathOperator reverse() {
			return ATAN2;
		}

		@Override
		public double doubleValue(double x, double y) {
			return Math.atan2(y, x);
		}
	},
	R_SUBTRACT {
		@Override
		public BinaryMathOperator reverse() {
			return SUBTRACT;
		}

		@Override
		public int intValue(int x, int y) {
			// With x = 3 and y = 10 this gives 7, where SUBTRACT would give -7.
			return y-x;
		}

		@Override
		public long longValue(long x, long y) {
			return y-x;
		}

		@Override
		public double doubleValue(double x, double y) {
			return y-x;
		}

		@Override
		public float floatValue(float x, float y) {
			return y-x;
		}

		@Override
		public long moneyValue(long x, long y) {
			return y-x;
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return y.subtract(x);
		}
	},
	R_DIVIDE {
		@Override
		public int scale(int a, int b) {
			// max is symmetric, so the scale matches DIVIDE's.
			return Math.max(b, a);
		}

		@Override
		public BinaryMathOperator reverse() {
			return DIVIDE;
		}

		@Override
		public int intValue(int x, int y) {
			// Here x is the divisor, so the zero guard tests x instead of y.
			return x == 0 ? 0 : y/x;
		}

		@Override
		public long longValue(long x, long y) {
			return x == 0 ? 0 : y/x;
		}

		@Override
		public double doubleValue(double x, double y) {
			return y/x;
		}

		@Override
		public float floatValue(float x, float y) {
			return y/x;
		}

		@Override
		public long moneyValue(long x, long y) {
			return x == 0 ? 0 : MoneyUtils.divide(y, x);
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return DecimalRegister.divide(y, x, scale);
		}
	},
	R_MOD {
		@Override
		public BinaryMathOperator reverse() {
			return MOD;
		}

		@Override
		public int intValue(int x, int y) {
			return x == 0 ? 0 : y%x;
		}

		@Override
		public long longValue(long x, long y) {
			return x == 0 ? 0 : y%x;
		}

		@Override
		public double doubleValue(double x, double y) {
			return y%x;
		}

		@Override
		public float floatValue(float x, float y) {
			return y%x;
		}

		@Override
		public long moneyValue(long x, long y) {
			return x == 0 ? 0 : y%x;
		}

		@Override
		public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
			return DecimalRegister.remainder(y, x, scale);
		}
	},
	BITAND {
		@Override
		public FieldType coerce(FieldType arg) {
			// Only INTEGER and LONG pass; assertType throws for every other type, matching the
			// only two forms the bitwise constants override.
			return assertType(arg, FieldType.INTEGER, FieldType.LONG);
		}

		@Override
		public int intValue(int x, int y) {
			return x&y;
		}

		@Override
		public long longValue(long x, long y) {
			return x&y;
		}
	},
	BITOR {
		@Override
		public FieldType coerce(FieldType arg) {
			return assertType(arg, FieldType.INTEGER, FieldType.LONG);
		}

		@Override
		public int intValue(int x, int y) {
			return x|y;
		}

		@Override
		public long longValue(long x, long y) {
			return x|y;
		}
	},
	BITXOR {
		@Override
		public FieldType coerce(FieldType arg) {
			return assertType(arg, FieldType.INTEGER, FieldType.LONG);
		}

		@Override
		public int intValue(int x, int y) {
			return x^y;
		}

		@Override
		public long longValue(long x, long y) {
			return x^y;
		}
	},
	BITANDNOT {
		@Override
		public FieldType coerce(FieldType arg) {
			return assertType(arg, FieldType.INTEGER, FieldType.LONG);
		}

		@Override
		public BinaryMathOperator reverse() {
			return R_BITANDNOT;
		}

		@Override
		public int intValue(int x, int y) {
			// Clears in x every bit that is set in y: 0b1101 & ~0b0100 = 0b1001.
			return x&~y;
		}

		@Override
		public long longValue(long x, long y) {
			return x&~y;
		}
	},
	R_BITANDNOT {
		@Override
		public FieldType coerce(FieldType arg) {
			return assertType(arg, FieldType.INTEGER, FieldType.LONG);
		}

		@Override
		public BinaryMathOperator reverse() {
			return BITANDNOT;
		}

		@Override
		public int intValue(int x, int y) {
			// Clears in y the bits set in x.
			return y&~x;
		}

		@Override
		public long longValue(long x, long y) {
			return y&~x;
		}
	};

	/**
	 * Forms the cross product: x is the outer loop, so x = [1, 2] and y = [10, 20] under ADD emit
	 * 11, 21, 12, 22. Sizes m and n emit m*n values, and an empty buffer emits nothing.
	 */
	public void intValue(FieldCollector sink, int sinkId, FieldBuffer x, FieldBuffer y) throws IOException {
		for(int i=0; i<x.size(); i++) {
			for(int j=0; j<y.size(); j++) {
				sink.addInteger(sinkId, intValue(x.getInteger(i), y.getInteger(j)));
			}
		}
	}

	public void longValue(FieldCollector sink, int sinkId, FieldBuffer x, FieldBuffer y) throws IOException {
		for(int i=0; i<x.size(); i++) {
			for(int j=0; j<y.size(); j++) {
				sink.addLong(sinkId, longValue(x.getLong(i), y.getLong(j)));
			}
		}
	}

	public void floatValue(FieldCollector sink, int sinkId, FieldBuffer x, FieldBuffer y) throws IOException {
		for(int i=0; i<x.size(); i++) {
			for(int j=0; j<y.size(); j++) {
				sink.addFloat(sinkId, floatValue(x.getFloat(i), y.getFloat(j)));
			}
		}
	}

	public void doubleValue(FieldCollector sink, int sinkId, FieldBuffer x, FieldBuffer y) throws IOException {
		for(int i=0; i<x.size(); i++) {
			for(int j=0; j<y.size(); j++) {
				sink.addDouble(sinkId, doubleValue(x.getDouble(i), y.getDouble(j)));
			}
		}
	}

	public void moneyValue(FieldCollector sink, int sinkId, FieldBuffer x, FieldBuffer y) throws IOException {
		for(int i=0; i<x.size(); i++) {
			for(int j=0; j<y.size(); j++) {
				sink.addMoney(sinkId, moneyValue(x.getMoney(i), y.getMoney(j)));
			}
		}
	}

	public void decimalValue(FieldCollector sink, int sinkId, FieldBuffer x, FieldBuffer y) throws IOException {
		for(int i=0; i<x.size(); i++) {
			for(int j=0; j<y.size(); j++) {
				// Each buffer reports a single scale, so the operator's scale rule yields the same
				// value for every pair. It is recomputed on each pass anyway.
				sink.addDecimal(sinkId, decimalValue(x.getDecimal(i), y.getDecimal(j), scale(x.getScale(), y.getScale())));
			}
		}
	}

	public void stringValue(FieldCollector sink, int sinkId, FieldBuffer x, FieldBuffer y) throws IOException {
		for(int i=0; i<x.size(); i++) {
			for(int j=0; j<y.size(); j++) {
				sink.addString(sinkId, stringValue(x.getString(i), y.getString(j)));
			}
		}
	}

	/**
	 * These defaults throw, so only the forms a constant overrides can be used. The bulk overloads
	 * above reach them one pair at a time.
	 */
	public CharSequence stringValue(CharSequence x, CharSequence y) {
		throw new UnsupportedOperationException();
	}

	public int intValue(int x, int y) {
		throw new UnsupportedOperationException();
	}

	public long longValue(long x, long y) {
		throw new UnsupportedOperationException();
	}

	public float floatValue(float x, float y) {
		throw new UnsupportedOperationException();
	}

	public double doubleValue(double x, double y) {
		throw new UnsupportedOperationException();
	}

	public long moneyValue(long x, long y) {
		throw new UnsupportedOperationException();
	}

	public BigDecimal decimalValue(BigDecimal x, BigDecimal y, int scale) {
		throw new UnsupportedOperationException();
	}

	public int scale(int a, int b) {
		// This is the default scale for the constants that don't override it, such as ADD,
		// SUBTRACT, MOD, MIN and MAX.
		return Math.max(a, b);
	}

	public FieldType coerce(FieldType arg) {
		return arg;
	}

	public BinaryMathOperator reverse() {
		// Constants with no reversed twin return themselves; for their numeric forms, swapping
		// operands gives the same result.
		return this;
	}

	/**
	 * Returns the input unchanged if it is one of the allowed types. Otherwise it throws and names
	 * the rejected type.
	 */
	private static FieldType assertType(FieldType input, FieldType... allowed) {
		for(FieldType type : allowed) {
			if(type == input) {
				return input;
			}
		}
		throw new UnsupportedOperationException("not supported for type " + input);
	}

}
