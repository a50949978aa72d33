package com.bradato.sdk.search.fields;
// SKELETON
public class Concat extends FieldExpression {
}
