package com.bradato.sdk.search.fields;
// SKELETON
public class Trim extends UnaryFieldExpression {
  public enum Mode {}
}
