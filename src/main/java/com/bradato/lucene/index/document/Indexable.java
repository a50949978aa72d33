package com.bradato.lucene.index.document;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.ProcessingResult;

/**
 * Minimal view of a document being indexed: its id, whether term vectors are wanted, and where
 * results and warnings are recorded.
 */
public interface Indexable {

    public String getId();

    public boolean isStoreTermVector();

    /**
     * Return the ProcessingResult that is tracking the processing state of this document.
     * 
     * @return ProcessingResult where processing status is noted as a result of indexing this document.
     */
    public ProcessingResult getProcessingResult();

    /**
     * Add a warning about this document to the results for this document.
     * 
     * @param warning the warning to add to the processing results for this document.
     */
    public void warn(BradatoException warning);

}
