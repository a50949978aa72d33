package com.bradato.util;
// SKELETON
public class FieldExpressionFactory {
}
