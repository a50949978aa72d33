package com.bradato.sdk.search.fields;
// SKELETON
public class Compare extends FieldExpression {
  public enum Operator {}
}
