/*
 * Checks ReflectionUtils loading a class against an expected supertype, creating instances by name
 * or by class, and testing subclasses, as well as the error codes that set a missing class apart
 * from one of the wrong type.
 */
package com.bradato.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReflectionUtilsTest {

  @Test
  public void loadsChecksAndInstantiates() throws Exception {
    assertEquals(ArrayList.class, ReflectionUtils.forName("java.util.ArrayList", List.class));
    assertTrue(ReflectionUtils.newInstance("java.util.ArrayList") instanceof ArrayList);
    assertTrue(ReflectionUtils.isSubclass("java.util.ArrayList", List.class));
    assertFalse(ReflectionUtils.isSubclass("java.util.ArrayList", Runnable.class));
    // An unknown class name gives false rather than an exception.
    assertFalse(ReflectionUtils.isSubclass("no.such.Clazz", Object.class));
  }

  @Test
  public void missingClassesAndWrongTypesAreToldApart() {
    try {
      ReflectionUtils.forName("no.such.Clazz", Object.class);
      fail();
    } catch (BradatoException e) {
      // callers tell "not found" from "wrong type" by the code and the cause
      assertEquals(PlatformError.INSTANTIATION_FAILED, e.getErrorCode());
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
    try {
      ReflectionUtils.forName("java.util.ArrayList", Runnable.class);
      fail();
    } catch (BradatoException e) {
      // Only the absence of INSTANTIATION_FAILED is pinned here, not which code is used.
      assertFalse(PlatformError.INSTANTIATION_FAILED.equals(e.getErrorCode()));
    }
    try {
      // An interface cannot be instantiated, which fails with the same code as a missing class.
      ReflectionUtils.newInstance(Runnable.class);
      fail();
    } catch (BradatoException e) {
      assertEquals(PlatformError.INSTANTIATION_FAILED, e.getErrorCode());
    }
  }
}
