/*
 * Holds a batch of IngestDocument objects in one message, backed by an ArrayList that the list
 * methods pass straight through to. It takes part in message grouping by giving other messages a
 * child of its own group id. Its size estimate adds up the documents' estimates, and its clone
 * gets its own list and group id.
 */
package com.bradato.sdk.ingest;

import com.bradato.sdk.esb.GroupedMessage;
import com.bradato.sdk.esb.GroupedMessageId;
import com.bradato.sdk.esb.WorkflowQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.UUID;

/**
 * Documents sent together through the ingest workflows.
 */
public class DocumentList extends IndexMessage implements GroupedMessage, Iterable<IngestDocument> {

    private static final long serialVersionUID = -2208318007289569015L;

    private ArrayList<IngestDocument> documents;
    private GroupedMessageId groupedMessageId;

    public DocumentList() {
        this.documents = new ArrayList<IngestDocument>();
    }

    public DocumentList(int initialCapacity) {
        this.documents = new ArrayList<IngestDocument>(initialCapacity);
    }

    /**
     * @param workflows the workflows the list goes through; none leaves the workflow queue unset
     */
    public DocumentList(UUID clientId, String... workflows) {
        super(clientId);
        this.documents = new ArrayList<IngestDocument>();
        if (workflows != null && workflows.length > 0) {
            setWorkflowQueue(new WorkflowQueue(workflows));
        }
    }

    public void add(IngestDocument doc) {
        documents.add(doc);
    }

    public IngestDocument get(int index) {
        return documents.get(index);
    }

    public int size() {
        return documents.size();
    }

    /** Same as {@link #size()}. */
    public int getSize() {
        return documents.size();
    }

    public IngestDocument[] toArray(IngestDocument[] array) {
        return documents.toArray(array);
    }

    public ListIterator<IngestDocument> listIterator() {
        return documents.listIterator();
    }

    @Override
    public Iterator<IngestDocument> iterator() {
        return documents.iterator();
    }

    @Override
    public GroupedMessageId getGroupedMessageId() {
        return groupedMessageId;
    }

    @Override
    public void setGroupedMessageId(GroupedMessageId groupedMessageId) {
        this.groupedMessageId = groupedMessageId;
    }

    @Override
    public void addMessageToGroup(GroupedMessage message) {
        // The other message always has its group id overwritten: it gets a child of this list's
        // id, or null when this list has no group id.
        message.setGroupedMessageId(groupedMessageId == null ? null : groupedMessageId.addChild());
    }

    @Override
    public long getEstimatedSize() {
        // An empty list gives only the base message estimate; for example, each document with the
        // two-character id "ab" and no fields adds 64 + 2*2 = 68.
        long size = super.getEstimatedSize();
        for (IngestDocument doc : documents) {
            size += doc.getEstimatedSize();
        }
        return size;
    }

    @Override
    public DocumentList clone() {
        DocumentList copy = (DocumentList) super.clone();
        // The copy gets its own list, so adding or removing in one does not change the other, but
        // the IngestDocument objects are shared, so changes to a document show in both.
        copy.documents = new ArrayList<IngestDocument>(documents);
        // The copy takes the result of copy() instead of sharing the reference.
        copy.groupedMessageId = groupedMessageId == null ? null : groupedMessageId.copy();
        return copy;
    }

    @Override
    public String toMessageString() {
        StringBuilder sb = new StringBuilder(super.toMessageString()).append("[group=").append(groupedMessageId)
                .append(", docs=");
        for (int i = 0; i < documents.size(); i++) {
            // Ids are joined by commas with no space, so ids a and b print as "docs=a,b]".
            sb.append(i == 0 ? "" : ",").append(documents.get(i).getId());
        }
        return sb.append(']').toString();
    }
}
