package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.server.component.Stage;

/**
 * Base of the stages that transform the documents of the ingest workflows.
 */
public interface BaseDocumentTransformer extends Stage {
}
