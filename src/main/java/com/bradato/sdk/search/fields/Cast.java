package com.bradato.sdk.search.fields;
// SKELETON
public class Cast extends FieldExpression {
}
