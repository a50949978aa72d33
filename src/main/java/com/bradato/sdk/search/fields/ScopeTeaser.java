package com.bradato.sdk.search.fields;
// SKELETON
public class ScopeTeaser extends Teaser {
}
