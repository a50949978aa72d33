package com.bradato.sdk.search.fields;
// SKELETON
public class DateAdd extends FieldExpression {
}
