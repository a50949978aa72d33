package com.bradato.sdk.search.fields;
// SKELETON
public class StandardScore extends UnaryFieldExpression {
}
