package com.bradato.sdk.search.fields;
// SKELETON
public class StoredField extends FieldExpression {
}
