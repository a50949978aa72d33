package com.bradato.sdk.search.fields;
// SKELETON
public class MultiValueJoin extends FieldExpression {
}
