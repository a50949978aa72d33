package com.bradato.sdk.search.fields;
// SKELETON
public class NumDocs extends FieldExpression {
}
