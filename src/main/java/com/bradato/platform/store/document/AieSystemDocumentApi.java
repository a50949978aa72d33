package com.bradato.platform.store.document;

/**
 * The administrative service of the document store. The store information page looks it up to
 * tell whether the document store runs, and hands it to its template.
 */
public interface AieSystemDocumentApi {
}
