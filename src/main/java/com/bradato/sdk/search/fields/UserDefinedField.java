package com.bradato.sdk.search.fields;
// SKELETON
public class UserDefinedField extends FieldExpression {
}
