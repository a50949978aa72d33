package com.bradato.admin.api;

import com.bradato.sdk.client.ContentStoreClient;

/**
 * The content store of the project, as shown on the admin pages.
 */
public interface ContentStoreApi extends ContentStoreClient {
}
