package com.bradato.sdk.search.fields;
// SKELETON
public class PhraseMatch extends FieldExpression {
}
