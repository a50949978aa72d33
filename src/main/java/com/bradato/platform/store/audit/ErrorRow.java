package com.bradato.platform.store.audit;

import java.io.Serializable;

/**
 * One line of the error report of a client: an error and how many records carry it.
 */
public class ErrorRow implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Code, exception class and message may each be null. The audit store makes a row only when at
   * least one is set, so its count is at least 1.
   */
  private final String errorCode;
  private final String exceptionClass;
  private final String errorMessage;
  private final long count;

  public ErrorRow(String errorCode, String exceptionClass, String errorMessage, long count) {
    this.errorCode = errorCode;
    this.exceptionClass = exceptionClass;
    this.errorMessage = errorMessage;
    this.count = count;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getExceptionClass() {
    return exceptionClass;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public long getCount() {
    return count;
  }
}
