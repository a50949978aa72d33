package com.bradato.sdk.search.fields;
// SKELETON
public class PartitionId extends FieldExpression {
}
