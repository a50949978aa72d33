package com.bradato.sdk.search.fields;
// SKELETON
public class MatchingFields extends FieldExpression {
}
