package com.bradato.sdk.search.fields;
// SKELETON
public class DocBoost extends FieldExpression {
}
