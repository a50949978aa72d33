package com.bradato.sdk.search.fields;
// SKELETON
public class LowerCase extends UnaryFieldExpression {
}
