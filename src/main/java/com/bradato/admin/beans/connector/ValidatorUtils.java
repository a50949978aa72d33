/*
 * Makes shallow copies of validator arrays, passing null through as null.
 */
package com.bradato.admin.beans.connector;

import java.util.Arrays;

/**
 * Utility methods for connector validation
 */
public class ValidatorUtils {
  
  public static ConnectorValidator[] copyOf(ConnectorValidator[] value) {
    return value != null ? Arrays.copyOf(value, value.length) : null;
  }
  
}
