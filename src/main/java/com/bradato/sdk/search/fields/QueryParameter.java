package com.bradato.sdk.search.fields;
// SKELETON
public class QueryParameter extends FieldExpression {
}
