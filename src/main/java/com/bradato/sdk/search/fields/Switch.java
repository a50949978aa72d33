package com.bradato.sdk.search.fields;
// SKELETON
public class Switch extends FieldExpression {
  public static class Case {}
}
