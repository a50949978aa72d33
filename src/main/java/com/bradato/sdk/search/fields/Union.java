package com.bradato.sdk.search.fields;
// SKELETON
public class Union extends FieldExpression {
}
