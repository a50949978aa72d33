package com.bradato.sdk.search.fields;
// SKELETON
public class SubString extends UnaryFieldExpression {
}
