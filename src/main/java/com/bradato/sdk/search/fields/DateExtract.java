package com.bradato.sdk.search.fields;
// SKELETON
public class DateExtract extends UnaryFieldExpression {
}
