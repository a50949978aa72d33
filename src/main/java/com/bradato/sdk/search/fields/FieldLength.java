package com.bradato.sdk.search.fields;
// SKELETON
public class FieldLength extends FieldExpression {
}
