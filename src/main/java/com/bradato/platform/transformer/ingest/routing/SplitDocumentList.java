/*
 * Routes ingest messages to workflow queues, with each document's queue chosen by the subclass's
 * getWorkflowQueue. A bulk update stays whole and is paired with its document's queue. A document
 * list is split into one new list per distinct queue, and each new list carries the original
 * client id.
 */
package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

@ComponentDescription(
        groups = {"ROUTER"},
        description = "Abstract class"
)
public abstract class SplitDocumentList extends AbstractDocumentRouter {
    public SplitDocumentList() {
    }

    // May return null; the null is kept as the pair's queue, and trace logs then name the default
    // branch, or the default endpoint when there is no default branch.
    protected abstract WorkflowQueue getWorkflowQueue(IngestDocument doc);

    public List<Pair<BulkUpdate, WorkflowQueue>> routeBulkUpdate(BulkUpdate message) {
        List<Pair<BulkUpdate, WorkflowQueue>> res = new ArrayList();
        WorkflowQueue queue = this.getWorkflowQueue(message.getDocument());
        res.add(new Pair(message, queue));
        if (this.log.isTraceEnabled()) {
            this.log.trace("routing bulk update to %s", new Object[]{queue == null ? (this.workflowMap.getDefaultBranch() == null ? this.getDefaultEndpoint() : this.workflowMap.getDefaultBranch()) : queue.getFirst()});
        }

        return res;
    }

    public List<Pair<DocumentList, WorkflowQueue>> routeDocumentList(DocumentList docs) {
        List<Pair<DocumentList, WorkflowQueue>> res = new ArrayList();
        if (docs == null) {
            return res;
        } else {
            // Groups documents by queue, and since HashMap accepts a null key, documents without a
            // queue share one list. Example: A→q1, B→q2, C→q1 gives [A, C] for q1 and then [B] for
            // q2, in order of first appearance, with input order kept inside each list.
            HashMap<WorkflowQueue, DocumentList> doclists = new HashMap();
            ListIterator<IngestDocument> iter = docs.listIterator();

            while(iter.hasNext()) {
                IngestDocument doc = iter.next();
                WorkflowQueue queue = this.getWorkflowQueue(doc);
                DocumentList doclist = doclists.get(queue);
                if (doclist == null) {
                    doclist = new DocumentList(docs.getClientId(), new String[0]);
                    doclists.put(queue, doclist);
                    // The pair is added while its list is still empty; later adds fill the same
                    // list object, so the result sees them.
                    res.add(new Pair(doclist, queue));
                }

                doclist.add(doc);
                if (this.log.isTraceEnabled()) {
                    this.log.trace("routing doc [%s] to %s with wfq: %s", new Object[]{doc.getId(), queue == null ? (this.workflowMap.getDefaultBranch() == null ? this.getDefaultEndpoint() : this.workflowMap.getDefaultBranch()) : queue.getFirst(), queue});
                }
            }

            return res;
        }
    }
}
