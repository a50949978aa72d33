package com.bradato.sdk.search.fields;
// SKELETON
public class Locate extends FieldExpression {
}
