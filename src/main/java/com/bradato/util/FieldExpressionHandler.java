package com.bradato.util;
// SKELETON
public abstract class FieldExpressionHandler {
}
