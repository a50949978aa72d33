package com.bradato.sdk.search.fields;
// SKELETON
public class DateFormat extends UnaryFieldExpression {
}
