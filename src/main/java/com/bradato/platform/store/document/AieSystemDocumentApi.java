package com.bradato.platform.store.document;

import com.bradato.sdk.client.exposedapi.ExposedApi;

/**
 * The administrative service of the document store. The store information page looks it up to
 * tell whether the document store runs, and hands it to its template.
 */
public interface AieSystemDocumentApi extends ExposedApi {
}
