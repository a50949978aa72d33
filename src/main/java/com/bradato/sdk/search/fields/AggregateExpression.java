package com.bradato.sdk.search.fields;
// SKELETON
public class AggregateExpression extends FieldExpression {
  public enum Method {}
}
