package com.bradato.platform.transformer.util;

/**
 * Components that read a configured input field.
 */
public interface HasInput {

  /**
   * This is the name of the input field that the component reads.
   */
  String getInput();

  void setInput(String input);
}
