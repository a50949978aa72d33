package com.bradato.sdk.search.fields;
// SKELETON
public class Collate extends UnaryFieldExpression {
  public enum Strength {}
  public enum Decomposition {}
}
