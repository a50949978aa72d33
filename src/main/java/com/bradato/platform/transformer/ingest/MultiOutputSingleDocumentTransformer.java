package com.bradato.platform.transformer.ingest;

import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.DocumentOutputClient;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.component.ingest.ChildDocumentPostProcessor;


/**
 * A document transformer that makes any number of output documents from each input document, for
 * instance the entries of an archive. The outputs replace the input in the workflow; they are
 * sent on in lists of at most {@link #setDocumentBatchSize(int)} documents, either as soon as a
 * list is full (incremental mode) or all together once the input list is done.
 */
public abstract class MultiOutputSingleDocumentTransformer extends AbstractDocumentTransformer {

  private int documentBatchSize = 100;
  private boolean incrementalOutputMode = true;
  private boolean inheritParentStaticFields = true;
  private boolean auditChildDocuments = true;
  private ChildDocumentPostProcessor childDocumentPostProcessor = null;

  /**
   * Makes the output documents of one input document, handing each to {@code out}.
   */
  public abstract void process(IngestDocument doc, DocumentOutputClient out) throws BradatoException;

  @Override
  public MessageList processDocumentList(final DocumentList docs) throws BradatoException {
    final MessageList res = new MessageList(docs.getClientId());
    final Output out = new Output(docs, res);
    processEachDocument(docs, new DocumentWork() {
      @Override
      public void process(IngestDocument doc) throws BradatoException {
        out.parent = doc;
        MultiOutputSingleDocumentTransformer.this.process(doc, out);
        if (auditChildDocuments) {
          PlatformContext.get().getProcessingResult().completed(doc);
        }
      }
    });
    out.flush();
    return res;
  }

  /**
   * Collects the output documents of the input documents of one list.
   */
  private final class Output implements DocumentOutputClient {
    private final DocumentList input;
    private final MessageList res;
    private IngestDocument parent;
    private DocumentList current = null;

    Output(DocumentList input, MessageList res) {
      this.input = input;
      this.res = res;
    }

    /** Takes one output document of the current input document. */
    public void feed(IngestDocument child) throws BradatoException {
      if (inheritParentStaticFields && parent != null && child != parent) {
        for (String name : parent.getFieldNames()) {
          if (!child.containsField(name)) {
            IngestField inherited = new IngestField(name);
            inherited.setLocale(parent.getField(name).getLocale());
            for (IngestFieldValue v : parent.getField(name)) {
              inherited.addValue(v);
            }
            child.setField(inherited);
          }
        }
      }
      if (childDocumentPostProcessor != null) {
        childDocumentPostProcessor.postProcess(parent, child);
      }
      if (current == null) {
        current = new DocumentList(input.getClientId());
        current.setWorkflowQueue(input.getWorkflowQueue() == null ? null : new WorkflowQueue(input.getWorkflowQueue()));
      }
      current.add(child);
      if (current.size() >= documentBatchSize) {
        send();
      }
    }

    private void send() throws BradatoException {
      DocumentList batch = current;
      current = null;
      if (auditChildDocuments) {
        PlatformContext.get().getProcessingResult().created(batch);
      }
      if (incrementalOutputMode) {
        getDefaultContext().dispatchMessage(batch);
      } else {
        res.add(batch);
      }
    }

    void flush() throws BradatoException {
      if (current != null && current.size() > 0) {
        DocumentList batch = current;
        current = null;
        if (auditChildDocuments) {
          PlatformContext.get().getProcessingResult().created(batch);
        }
        res.add(batch);
      }
    }
  }

  /**
   * @param documentBatchSize the largest number of output documents sent on in one list
   */
  public void setDocumentBatchSize(int documentBatchSize) {
    this.documentBatchSize = Math.max(1, documentBatchSize);
  }

  public void setChildDocumentPostProcessor(ChildDocumentPostProcessor childDocumentPostProcessor) {
    this.childDocumentPostProcessor = childDocumentPostProcessor;
  }

  /**
   * @param incrementalOutputMode true to send each full list of outputs on at once
   */
  public void setIncrementalOutputMode(boolean incrementalOutputMode) {
    this.incrementalOutputMode = incrementalOutputMode;
  }

  /**
   * @param inheritParentStaticFields true to copy to each output the fields of its input document
   *          that it lacks
   */
  public void setInheritParentStaticFields(boolean inheritParentStaticFields) {
    this.inheritParentStaticFields = inheritParentStaticFields;
  }

  /**
   * @param auditChildDocuments true to record the output documents as created, and each input
   *          document, which they replace, as completed
   */
  public void setAuditChildDocuments(boolean auditChildDocuments) {
    this.auditChildDocuments = auditChildDocuments;
  }
}
