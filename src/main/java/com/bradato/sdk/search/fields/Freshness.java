package com.bradato.sdk.search.fields;
// SKELETON
public class Freshness extends FieldExpression {
}
