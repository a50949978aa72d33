package com.bradato.sdk.search.fields;
// SKELETON
public class GeoDistance extends UnaryFieldExpression {
}
