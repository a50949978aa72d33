package com.bradato.sdk.search.fields;
// SKELETON
public class Condition extends FieldExpression {
}
