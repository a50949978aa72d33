package com.bradato.lucene.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public class MoneyUtils {
    /**
     * Money values are stored as longs with four decimal places, i.e. the
     * amount multiplied by 10000.
     */
    public static final int MONEY_SCALE = 4;
    /**
     * The precision/scale for money field values.
     */
    public static final int PRECISION_POWER_OF_TEN = 4;
    /**
     * The multiplicative precision for money field values.
     */
    public static final long PRECISION = 10000L;

    private static final long MAX_DIV = (long)(Long.MAX_VALUE / PRECISION);
    private static final long MIN_DIV = (long)(Long.MIN_VALUE / PRECISION);
    private static final String MIN_STRING = "-922337203685477.5808";

    /**
     * Ceil of the money value. Values that are already whole units are unchanged.
     *
     * @param value A money value.
     * @return The ceil money value.
     */
    public static long ceil(long value) {
        // Java division truncates toward zero, so for a negative value it already gives the
        // ceiling. Example: -12345 becomes -10000, and 12345 becomes 20000.
        if(value < 0) return (value / MoneyUtils.PRECISION) * MoneyUtils.PRECISION;

        long units = value / MoneyUtils.PRECISION;
        long cents = value - (units * MoneyUtils.PRECISION);
        return (cents != 0) ? (units + 1)*MoneyUtils.PRECISION : value;
    }

    /**
     * Floor of the money value. Values that are already whole units are unchanged.
     *
     * @param value A money value.
     * @return The floor money value.
     */
    public static long floor(long value) {
        // Example: -12345 becomes -20000, and 12345 becomes 10000.
        if(value < 0) {
            long units = value / MoneyUtils.PRECISION;
            long cents = value - (units * MoneyUtils.PRECISION);
            return (cents != 0) ? (units - 1)*MoneyUtils.PRECISION : value;
        }else {
            return (value / MoneyUtils.PRECISION) * MoneyUtils.PRECISION;
        }
    }

    /**
     * Rounds the money value to whole units, halves away from zero.
     *
     * @param value A money value.
     * @return The rounded money value.
     */
    public static long round(long value) {
        // Adds or subtracts half a unit before truncating. Example: 15000 becomes 20000, and
        // -15000 becomes -20000.
        if(value < 0) {
            return ((value - (MoneyUtils.PRECISION / 2)) / MoneyUtils.PRECISION) * MoneyUtils.PRECISION;
        }else {
            return ((value + (MoneyUtils.PRECISION / 2)) / MoneyUtils.PRECISION) * MoneyUtils.PRECISION;
        }
    }

    public static BigDecimal toBigDecimal(long value) {
        return new BigDecimal(BigInteger.valueOf(value), MoneyUtils.PRECISION_POWER_OF_TEN);
    }


    /**
     * Values with no hundredths show two decimal places; all others keep four.
     */
    public static BigDecimal toFacet(long value) {
        if(value % 100 == 0) {
            return toBigDecimal(value).setScale(2);
        }else {
            return toBigDecimal(value);
        }
    }

    public static String toString(long value) {
        // Long.MIN_VALUE cannot be negated, so its text is returned as a constant.
        if(value == Long.MIN_VALUE) return MIN_STRING;

        int sign = 0;
        if(value < 0) {
            sign = 1;
            value = -value;
        }
        // Example: 12345 prints as "1.2345", and 12300 prints as "1.23".
        long units = value / PRECISION;
        int cents = (int)(value-(units * PRECISION));
        int scale = MONEY_SCALE;

        if(value % 100 == 0) {
            // The last two decimal places are zero; print only two.
            scale = 2;
            cents /= 100;
        }

        char[] chars = new char[sign + DecimalRegister.countDigits(units) + scale + 1];
        for(int i = 0; i < scale; i++) {
            int dc = cents / 10;
            int mc = cents - (10 * dc);
            chars[chars.length - i - 1] = DecimalRegister.CHAR_DIGITS[mc];
            cents = dc;
        }
        chars[chars.length - scale - 1] = '.';

        if(units == 0) {
            chars[chars.length - scale - 2] = '0';
        }else {

            int cursor = chars.length - scale - 2;
            // Consume digit units for the remaining iterations.
            while(units > 0) {
                long du = units / 10;
                int mu = (int)(units - (10 * du));
                chars[cursor] = DecimalRegister.CHAR_DIGITS[mu];
                units = du;
                --cursor;
            }
        }

        if(sign == 1) {
            chars[0] = '-';
        }
        return new String(chars);
    }

    public static long toLong(long value) {
        return value / PRECISION;
    }

    public static int toInteger(long value) {
        return (int)(value / PRECISION);
    }

    public static double toDouble(long value) {
        long units = value / PRECISION;
        long cents = value - (units * PRECISION);
        return (double)units + ((double)cents / (double)PRECISION);
    }

    public static float toFloat(long value) {
        long units = value / PRECISION;
        long cents = value - (units * PRECISION);
        return (float)units + ((float)cents / (float)PRECISION);
    }

    public static long toMoney(Object value) {
        if(value instanceof Double) {
            return toMoney(((Double)value).doubleValue());
        }else if(value instanceof Float) {
            return toMoney(((Float)value).floatValue());
        }else if(value instanceof Integer) {
            return toMoney(((Integer)value).intValue());
        }else if(value instanceof Long) {
            return toMoney(((Long)value).longValue());
        }else if(value instanceof BigDecimal) {
            return toMoney((BigDecimal)value);
        }else if(value instanceof BigInteger) {
            return toMoney((BigInteger)value);
        }else if(value != null) {
            return toMoney(value.toString());
        }else {
            throw new NumberFormatException("For input: null");
        }
    }

    public static long toMoney(int value) {
        return toMoney((long)value);
    }

    public static long toMoney(long value) {
        // Rejects whole values whose scaled form would not fit in a long.
        if(value < MIN_DIV || value > MAX_DIV) {
           throw new ArithmeticException("Overflow");
        }
        return value * PRECISION;
    }

    public static long toMoney(float value) {
        return toMoney((double)value);
    }

    public static long toMoney(double value) {
        return MoneyUtils.toMoney(BigDecimal.valueOf(value));
    }

    public static long toMoney(String value) {
        return MoneyUtils.toMoney(new BigDecimal(value));
    }

    public static long toMoney(BigInteger value) {
        return MoneyUtils.toMoney(new BigDecimal(value));
    }

    public static long toMoney(BigDecimal value) {
        // Any digits beyond four decimal places are rounded half up. longValueExact throws if the
        // result does not fit in a long.
        BigDecimal s = value.scaleByPowerOfTen(MONEY_SCALE).setScale(0, BigDecimal.ROUND_HALF_UP);
        return s.longValueExact();
    }

    /**
     * Divides and returns a money value; the fraction is truncated toward zero. Example: 10000 /
     * 30000 gives 3333, which is 0.3333.
     */
    public static long divide(long a, long b) {
        long q = a / b;
        long r = a - (q*b);

        if(b > MAX_DIV || b < MIN_DIV) {
            // Scaling the remainder would overflow, so compute the decimal
            // places one digit at a time.
            long result = q * MoneyUtils.PRECISION;
            b /= 10;
            a = r;

            q = a/b;
            r = a - (q*b);
            result += q * 1000;
            a = r*10;

            q = a/b;
            r = a - (q*b);
            result += q * 100;
            a = r*10;

            q = a/b;
            r = a - (q*b);
            result += q * 10;
            return result + ((r*10) / b);
        }else {
            // The remainder times PRECISION fits because b is within MAX_DIV here, so the
            // remainder is too.
            return (q * MoneyUtils.PRECISION) + ((r * MoneyUtils.PRECISION) / b);
        }
    }

    /**
     * Multiplies two money values.
     * @param a A money value.
     * @param b A money value.
     * @return The product as a money value.
     */
    public static long multiply(long a, long b) {
       // Split both values into units and fractions to limit overflow.
       long q1 = a / MoneyUtils.PRECISION;
       long r1 = a - (q1*MoneyUtils.PRECISION);

       long q2 = b / MoneyUtils.PRECISION;
       long r2 = b - q2*MoneyUtils.PRECISION;

       long c = q1 * r2;
       long q3 = c / MoneyUtils.PRECISION;
       long r3 = c - (q3 * MoneyUtils.PRECISION);

       long d = q2 * r1;
       long q4 = d / MoneyUtils.PRECISION;
       long r4 = d - (q4 * MoneyUtils.PRECISION);
       long x = (r3+r4)*MoneyUtils.PRECISION + r1 * r2;
       return (q1*q2+q3+q4)*MoneyUtils.PRECISION + (x / MoneyUtils.PRECISION);
    }
    /**
     * Multiplies two money values without guarding against overflow.
     * @param a A money value.
     * @param b A money value.
     * @return The product as a money value.
     */
    public static long fastMultiply(long a, long b) {
        // Overflows once the product a*b is larger than a long can hold.
        return (a*b) / MoneyUtils.PRECISION;
    }
}
