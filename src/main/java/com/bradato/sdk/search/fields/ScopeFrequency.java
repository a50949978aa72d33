package com.bradato.sdk.search.fields;
// SKELETON
public class ScopeFrequency extends FieldExpression {
}
