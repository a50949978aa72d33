/*
 * Deletes from the content store each item that a ContentPointer value in any field of a document
 * refers to; the document's own fields are not changed.
 */
package com.bradato.platform.transformer.ingest.document;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.transformer.ingest.AbstractSingleDocumentTransformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ContentStoreClient;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.service.ServiceFactory;

/**
 * Last stop before the sink: deletes from the content store the content that the documents
 * point to, since nothing reads it once ingestion of the document is over.
 */
@ComponentDescription(groups = "SYSTEM", description = "Removes content that finished documents point to from the content store")
public class CleanContentStore extends AbstractSingleDocumentTransformer {

  /**
   * Cached by getContentStore after the first lookup and reused for later documents.
   */
  private ContentStoreClient contentStore = null;

  @Override
  public void processDocument(IngestDocument doc) throws BradatoException {
    for (String name : doc.getFieldNames()) {
      IngestField field = doc.getField(name);
      if (field == null) {
        continue;
      }
      for (IngestFieldValue value : field) {
        if (value != null && value.getValue() instanceof ContentPointer) {
          String id = ((ContentPointer) value.getValue()).getId();
          // Looked up only once a pointer is found, so documents without pointers never reach the
          // service.
          ContentStoreClient store = getContentStore();
          if (id != null && store.contains(id)) {
            // Any exception from the store fails the document, or drops it when
            // dropDocumentOnException is set, through processEachDocument.
            store.delete(id);
          }
        }
      }
    }
  }

  private ContentStoreClient getContentStore() throws BradatoException {
    if (contentStore == null) {
      contentStore = ServiceFactory.getService(ContentStoreClient.class);
    }
    return contentStore;
  }
}
