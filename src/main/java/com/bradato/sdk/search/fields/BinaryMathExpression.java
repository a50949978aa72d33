package com.bradato.sdk.search.fields;
// SKELETON
public class BinaryMathExpression extends FieldExpression {
}
