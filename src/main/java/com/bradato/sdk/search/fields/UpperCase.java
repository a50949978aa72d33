package com.bradato.sdk.search.fields;
// SKELETON
public class UpperCase extends UnaryFieldExpression {
}
