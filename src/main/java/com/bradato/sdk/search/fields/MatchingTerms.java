package com.bradato.sdk.search.fields;
// SKELETON
public class MatchingTerms extends FieldExpression {
}
