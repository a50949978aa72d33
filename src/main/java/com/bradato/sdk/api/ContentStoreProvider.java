package com.bradato.sdk.api;

import com.bradato.sdk.client.ContentStoreClient;

/**
 * The content store service of a node, as listed among the node's stores.
 */
public interface ContentStoreProvider extends ContentStoreClient {
}
