package com.bradato.sdk.search.fields;
// SKELETON
public class UnaryMathExpression extends UnaryFieldExpression {
  public enum Method {}
}
