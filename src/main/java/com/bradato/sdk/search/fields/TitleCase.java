package com.bradato.sdk.search.fields;
// SKELETON
public class TitleCase extends UnaryFieldExpression {
}
