package com.bradato.sdk.search.fields;
// SKELETON
public class Teaser extends FieldExpression {
}
