package com.bradato.sdk.client;

/**
 * Keeps what connectors fed, so that incremental runs feed only what changed.
 */
public interface IngestionHistoryApi {
}
