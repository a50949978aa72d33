package com.bradato.sdk.search.fields;
// SKELETON
public class DateDiff extends FieldExpression {
}
