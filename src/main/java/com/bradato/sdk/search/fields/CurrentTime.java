package com.bradato.sdk.search.fields;
// SKELETON
public class CurrentTime extends FieldExpression {
}
