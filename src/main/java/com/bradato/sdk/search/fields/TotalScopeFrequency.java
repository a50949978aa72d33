package com.bradato.sdk.search.fields;
// SKELETON
public class TotalScopeFrequency extends FieldExpression {
}
