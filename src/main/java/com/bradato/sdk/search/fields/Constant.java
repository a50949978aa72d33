package com.bradato.sdk.search.fields;
// SKELETON
public class Constant extends FieldExpression {
}
