package com.bradato.sdk.search.fields;
// SKELETON
public class PhraseScore extends FieldExpression {
}
