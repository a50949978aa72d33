package com.bradato.sdk.search.fields;
// SKELETON
public class Coalesce extends FieldExpression {
}
