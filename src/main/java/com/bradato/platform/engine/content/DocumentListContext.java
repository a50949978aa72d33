/*
 * Splits one incoming document list into per-partition outgoing lists, then gathers each
 * partition's processing results back into the current processing result. The caller steps through
 * documents by index: startDocument clears the inherited routing flags and checks the ID and zone,
 * routers then set flags (and may call setConsistent or handleRoutingError), and finishDocument
 * records the document in each Partition as routed or deleted. getDocumentList(partId) builds each
 * partition's list, Partition.handleProcessingResult stores its replies, and addResults merges
 * them. The current index, consistent flag and routing error are shared state, so each document
 * must be finished before the next is started.
 */
package com.bradato.platform.engine.content;

import com.bradato.lucene.index.ZoneRouting;
import com.bradato.platform.engine.ContentDispatcher;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.IndexWorkflowError;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.BradatoLogger;

public class DocumentListContext extends DocumentRoute {

	private static final BradatoLogger log = BradatoLogger.getLogger(ContentDispatcher.class);

	protected final DocumentList message;
	/**
	 * Taken from the list at construction; every document index used by the partitions is a
	 * position in this array.
	 */
	protected final IngestDocument[] documents;

	private final ZoneRouting zoneRouting;

	/**
	 * Indexed by partition id, each entry sized to the document count.
	 */
	private final Partition[] partitions;
	/**
	 * Set during routing of the current document; when true, partitions not routed to receive a
	 * delete instead of nothing.
	 */
	private boolean consistent = false;
	private int currentDocIndex = -1;
	private Exception routingError = null;

	public DocumentListContext(int numPartitions, ZoneRouting zoneRouting, DocumentList message) {
		super(numPartitions);
		this.zoneRouting = zoneRouting;

		this.message = message;

		documents = message.toArray(new IngestDocument[message.size()]);
		partitions = new Partition[numPartitions];
		for(int partId = 0; partId < numPartitions ; partId++) {
			partitions[partId] = new Partition(partId, documents.length);
		}
	}

	public int getNumPartitions() {
		return partitions.length;
	}

	public int documents() {
		return documents.length;
	}

	public DocumentList getDocumentList() {
		return message;
	}

	public DocumentList[] getDocumentLists() {
		DocumentList[] messages = new DocumentList[partitions.length];
		for(int partId = 0; partId < partitions.length ; partId++) {
			messages[partId] = getDocumentList(partId);
		}
		return messages;
	}

	public DocumentList getDocumentList(int partId) {
		return partitions[partId].getDocumentList(message, documents);
	}

	/**
	 * Returns false after recording a failure when the ID is null or empty or zone routing throws;
	 * a non-null zone overwrites the document's zone, while a null one leaves it unchanged.
	 */
	public boolean startDocument(int index) {
		currentDocIndex = index;
		routingError = null;
		consistent = false;
		// Clears the inherited docRouting flags so the previous document's targets do not carry
		// over.
		reset();

		IngestDocument doc = doc();

		String id = doc().getId();
		if(id == null || id.length() == 0) {
			PlatformContext.get().getProcessingResult().fail(doc, IndexEngineError.ILLEGAL_DOCUMENT_ID, null);
			return false;
		}

		if(zoneRouting != null) {
			try {
				String zone = zoneRouting.getZone(doc);
				if(zone != null) {
					doc.setZone(zone);
				}
			} catch (RuntimeException e) {
				PlatformContext.get().getProcessingResult().fail(doc, IndexEngineError.ZONE_ROUTING_ERROR, null, e.getMessage());
				return false;
			}
		}

		return true;
	}

	public void handleRoutingError(Exception e) {
		routingError = e;
	}

	/**
	 * With three partitions, routing only to partition 1 and consistent set, partition 1 gets the
	 * document and partitions 0 and 2 get a delete; if no partition gets either, only a warning is
	 * issued.
	 */
	public void finishDocument() {
		if (routingError != null) {
			PlatformContext.get().getProcessingResult().fail(doc(), IndexWorkflowError.DOCUMENT_ROUTING_ERROR, routingError);
		} else {
			boolean drop = true;
			for (int i = 0; i < docRouting.length; i++) {
				if (docRouting[i]) {
					partitions[i].route(currentDocIndex);
					drop = false;
				} else if (consistent) {
					partitions[i].delete(currentDocIndex);
					drop = false;
				}
			}
			if (drop) {
				PlatformContext.get().getProcessingResult().warn(doc(), IndexWorkflowError.NO_MATCHING_ROUTING_FILTER, null, new Object[] {});
			}
		}
	}

	public IngestDocument getDocument(int docIndex) {
		return documents[docIndex];
	}

	public IngestDocument getDelete(int docIndex) {
		return createDelete(getDocument(docIndex));
	}

	private IngestDocument createDelete(IngestDocument doc) {
		IngestDocument delete = new IngestDocument(doc.getId(), DocumentMode.DELETE);
		delete.setCorrelationId(doc.getCorrelationId());

		String zone = doc.getZone();
		if (zone != null) {
			delete.setZone(zone);
		}

		return delete;
	}

	private boolean inMessageGroup() {
		return message.getGroupedMessageId() != null;
	}

	public Partition getPartition(int partitionId) {
		Partition partition = partitions[partitionId];
		// A partition that received nothing yields null, unless the message belongs to a group, in
		// which case every partition is returned.
		return (inMessageGroup() || partition.sendCount > 0 ? partition : null);
	}

	/**
	 * A sent document whose partition stored no result is failed with a message naming that
	 * partition.
	 */
	public void addResults() {
		for (int docIndex = 0; docIndex < documents.length; docIndex++) {
			for (Partition partition : partitions) {
				if (partition.sent(docIndex)) {
					ProcessingResult partial = partition.results[docIndex];
					if (partial != null) {
						PlatformContext.get().getProcessingResult().merge(partial);
					} else {
						PlatformContext.get().getProcessingResult().fail(documents[docIndex],
								String.format("Partition %d result missing", partition.partId));
					}
				}
			}
		}
	}

	public IngestDocument doc() {
		return documents[currentDocIndex];
	}

	public void setConsistent() {
		consistent = true;
	}

	public class Partition {
		private final int partId;
		/**
		 * Per-document bitmask of ROUTE_FLAG and DELETE_FLAG.
		 */
		private final int[] flags;
		private final ProcessingResult[] results;

		private int sendCount = 0;

		public Partition(int partId, int size) {
			this.partId = partId;
			flags = new int[size];
			results = new ProcessingResult[size];
		}

		public int docCount() {
			return sendCount;
		}

		public boolean isRouted(int docIndex) {
			return (flags[docIndex] & ROUTE_FLAG) != 0;
		}

		public boolean isDeleted(int docIndex) {
			return (flags[docIndex] & DELETE_FLAG) != 0;
		}

		public boolean sent(int docIndex) {
			return (flags[docIndex] & SEND_FLAGS) != 0;
		}

		public void route(int docIndex) {
			flags[docIndex] |= ROUTE_FLAG;
			sendCount++;
		}

		public void delete(int docIndex) {
			flags[docIndex] |= DELETE_FLAG;
			sendCount++;
		}

		/**
		 * Returns null when nothing was sent and the message is not grouped; otherwise keeps the
		 * original document order, adding routed documents as they are and deleted ones as a new
		 * delete carrying ID, correlation id and zone.
		 */
		public DocumentList getDocumentList(DocumentList docList, IngestDocument[] docArray) {
			if (sendCount == 0 && docList.getGroupedMessageId() == null) {
				return null;
			} else {
				DocumentList docs = new DocumentList(docList.getClientId(), new String[]{""});
				docs.setGroupedMessageId(docList.getGroupedMessageId());
				docs.setMessageId(docList.getMessageId());

				for (int i = 0; i < flags.length; i++) {
					if ((flags[i] & ROUTE_FLAG) != 0) {
						docs.add(docArray[i]);
					} else if ((flags[i] & DELETE_FLAG) != 0) {
						docs.add(createDelete(docArray[i]));
					}
				}
				return docs;
			}
		}

		/**
		 * Returns false when the result does not belong to this partition; a grouped message
		 * accepts results for any index, and a second result for the same index throws.
		 */
		public boolean handleProcessingResult(int docIndex, ProcessingResult resCode) {
			if (sent(docIndex) || inMessageGroup()) {
				if (results[docIndex] == null) {
					results[docIndex] = resCode;
				} else {
					throw new RuntimeException("Received multiple processing results for the same document");
				}
				return true;
			} else {
				return false;
			}
		}
	}

	private static final int ROUTE_FLAG = 0x01;
	private static final int DELETE_FLAG = 0x02;
	private static final int SEND_FLAGS = ROUTE_FLAG | DELETE_FLAG;

}
