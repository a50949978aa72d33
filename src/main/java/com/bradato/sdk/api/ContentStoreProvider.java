package com.bradato.sdk.api;

public interface ContentStoreProvider {
}
