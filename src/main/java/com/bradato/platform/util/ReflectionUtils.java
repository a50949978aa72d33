package com.bradato.platform.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

/**
 * Class loading and instantiation by name, with failures reported as {@link BradatoException}s.
 */
public final class ReflectionUtils {

  private ReflectionUtils() {
  }

  /**
   * Loads a class and checks that it is of the required type.
   *
   * @throws BradatoException INSTANTIATION_FAILED (cause ClassNotFoundException) when the class
   *           cannot be loaded, CONFIGURATION_ERROR when it is not a subtype of {@code required}
   */
  public static <T> Class<? extends T> forName(String className, Class<T> required) throws BradatoException {
    Class<?> clazz;
    try {
      // The thread's context loader is tried first so classes visible only to it are found. This
      // class's loader is used when no context loader is set.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      if (cl == null) {
        cl = ReflectionUtils.class.getClassLoader();
      }
      // The class is initialized here, so its static initializers run and their failures surface
      // as ExceptionInInitializerError.
      clazz = Class.forName(className, true, cl);
    } catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
      throw new BradatoException(PlatformError.INSTANTIATION_FAILED, e, "Class %s could not be loaded", className);
    }
    // This check makes the asSubclass call below unable to fail.
    if (!required.isAssignableFrom(clazz)) {
      throw new BradatoException(PlatformError.CONFIGURATION_ERROR, "Class %s is not of type %s", className, required.getName());
    }
    return clazz.asSubclass(required);
  }

  /**
   * Creates an instance of the named class through its public no-argument constructor.
   */
  public static Object newInstance(String className) throws BradatoException {
    return newInstance(forName(className, Object.class));
  }

  /**
   * Creates an instance of the class through its public no-argument constructor.
   */
  public static <T> T newInstance(Class<T> clazz) throws BradatoException {
    try {
      // Unchecked exceptions thrown by the constructor are wrapped like the reflective failures.
      return clazz.newInstance();
    } catch (InstantiationException | IllegalAccessException | RuntimeException e) {
      throw new BradatoException(PlatformError.INSTANTIATION_FAILED, e, "Could not create an instance of %s", clazz.getName());
    }
  }

  /**
   * @return true if the named class can be loaded and is {@code parent} or a subtype of it
   */
  public static boolean isSubclass(String className, Class<?> parent) {
    try {
      // A class that cannot be loaded and a class of the wrong type both give false.
      forName(className, parent);
      return true;
    } catch (BradatoException e) {
      return false;
    }
  }
}
