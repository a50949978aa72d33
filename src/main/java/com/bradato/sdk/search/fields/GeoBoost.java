package com.bradato.sdk.search.fields;
// SKELETON
public class GeoBoost extends UnaryFieldExpression {
}
