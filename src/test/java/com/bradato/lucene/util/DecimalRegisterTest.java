/*
 * Tests DecimalRegister rounding by comparing the term bytes of a rounded value with those of the
 * expected value set directly, so equal bytes mean equal indexed terms.
 */
package com.bradato.lucene.util;

import static org.junit.Assert.assertEquals;

import org.apache.lucene.util.BytesRef;
import org.junit.Test;

public class DecimalRegisterTest {

  private static BytesRef term(String value) {
    DecimalRegister register = new DecimalRegister();
    register.setValue(value);
    return register.toBytesRef();
  }

  private static BytesRef rounded(String value, int scale) {
    DecimalRegister register = new DecimalRegister();
    register.setValue(value);
    register.round(scale);
    return register.toBytesRef();
  }

  @Test
  public void roundingDownLeavesNoTrailingZeros() {
    // 1.2034 at scale 2 is 1.20, which must encode the same as 1.2.
    assertEquals(term("1.2"), rounded("1.2034", 2));
  }

  @Test
  public void negativeValueRoundedAwayIsZero() {
    // -0.004 at scale 2 rounds to zero and must encode exactly as "0", with no negative sign kept.
    assertEquals(term("0"), rounded("-0.004", 2));
  }
}
