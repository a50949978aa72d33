package com.bradato.sdk.search.fields;
// SKELETON
public class BooleanExpression extends FieldExpression {
  public enum Operator {}
}
