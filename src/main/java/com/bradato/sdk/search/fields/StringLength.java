package com.bradato.sdk.search.fields;
// SKELETON
public class StringLength extends UnaryFieldExpression {
}
