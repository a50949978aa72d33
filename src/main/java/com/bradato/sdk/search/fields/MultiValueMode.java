package com.bradato.sdk.search.fields;
// SKELETON
public enum MultiValueMode {
}
