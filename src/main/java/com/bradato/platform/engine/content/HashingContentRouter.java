package com.bradato.platform.engine.content;

import com.bradato.platform.engine.util.HashType;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexWorkflowError;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * A ContentRouter that routes a document based on the hashed value of a field.  If the routing field is not
 * specified, or '.id' is specified for the routing field, then the document ID will be used.
 * <ul>
 * <li><b>MultiValue</b> - whether to send the document to all endpoints corresponding to any routing field values found.  By
 * default, the system routes to a single endpoint based on the first non-null field value.</li>
 * <li><b>Consistent</b> - whether all document deletes should be sent everywhere, even though the delete might
 * contain only the document ID.</li>
 * </ul>
 */
public class HashingContentRouter extends ContentRouterTable {

	protected String fieldName = null;
	private boolean multiValue = false;
	private boolean consistent = true;
	private final HashType hashType;

	public HashingContentRouter() {
		this(HashType.STRING, null);
	}

	public HashingContentRouter(HashType hashType, String fieldName) {
		this.hashType = hashType;
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public boolean isMultiValue() {
		return multiValue;
	}

	public void setMultiValue(boolean multiValue) {
		this.multiValue = multiValue;
	}

	public boolean isConsistent() {
		return consistent;
	}

	public void setConsistent(boolean consistent) {
		this.consistent = consistent;
	}

	public HashType getHashType() {
		return hashType;
	}

	@Override
	public void routeBulkUpdate(String id, IngestDocument doc, DocumentRoute route) throws BradatoException {
		// Forcing consistency here is skipped for the default route.
		if (consistent && !isDefaultRoute()) {
			route.forceConsistent();
		}
		if (matches(doc)) {
			if (fieldName == null || fieldName.equals(".id")) {
				//if delete, send to everyone if consistent
				if (doc.getMode() == DocumentMode.DELETE && consistent && route.isForceConsistent()) {
					route.routeEverywhere();
				} else {
					int idx = route(partitions, id.hashCode());
					route.routeDirect(idx);
				}
			} else {
				//an actual field
				if (consistent && doc.getMode() == DocumentMode.DELETE) {
					route.routeEverywhere();
				} else {
					// Errors from an unpopulated field report "[BULK UPDATE]" instead of the
					// document id.
					boolean[] dest = route("[BULK UPDATE]", doc.getMode(), doc.getField(fieldName));
					for (int i = 0; i < partitions.length; ++i) {
						if (dest[i]) {
							route.routeDirect(partitions[i]);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns one flag per position in partitions. Null values are skipped; without multiValue
	 * only the first non-null value counts. An empty or missing field is an error unless this is a
	 * consistent delete, which then goes nowhere.
	 */
	private boolean[] route(final String id, final DocumentMode mode, final IngestField f)  throws BradatoException {
		boolean[] res = new boolean[partitions.length];
		if (f != null && f.size() > 0) {
			for (IngestFieldValue v : f) {
				Object o = v.getValue();
				if (o != null) {
					// The value hash is reduced to a position in partitions, not to an endpoint
					// id; callers map it through partitions[i].
					int idx = HashType.hash(hashType.hashCode(o), partitions.length);
					res[idx] = true;
					if (!multiValue) {
						break;
					}
				}
			}
		} else if (!(mode == DocumentMode.DELETE && consistent)) {
			//if it isn't a delete or consistency isn't enforced, that's an error
			//otherwise send it nowhere
			throw new BradatoException(IndexWorkflowError.DOCUMENT_ROUTING_ERROR,
					"Cannot route document '%s': Routing field '%s' is not populated",
					id, fieldName);
		}
		return res;
	}

	@Override
	public boolean route(DocumentListContext context, IngestDocument doc) throws BradatoException {
		if (consistent && !isDefaultRoute()) {
			context.forceConsistent();
		}
		if (matches(doc)) {
			if (fieldName == null || fieldName.equals(".id")) {
				// For id routing the document still goes to its hashed endpoint; setConsistent
				// additionally sends deletes to every other partition in finishDocument.
				if (context.isForceConsistent() && broadcastDelete(doc.getMode())) {
					context.setConsistent();
				}
				int idx = route(partitions, doc.getId().hashCode());
				context.routeDirect(idx);
			} else {
				//an actual field
				if (broadcastDelete(doc.getMode())) {
					context.setConsistent();
				}
				boolean[] dest = route(doc.getId(), doc.getMode(), doc.getField(fieldName));
				for (int i = 0; i < dest.length; ++i) {
					if (dest[i]) {
						context.routeDirect(partitions[i]);
					}
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Partial updates never broadcast deletes, because the other partitions would lose the whole
	 * document; other modes follow consistent.
	 */
	private boolean broadcastDelete(DocumentMode mode) {
		if (mode == DocumentMode.PARTIAL) {
			return false;
		}

		if (mode == DocumentMode.PARTIAL_APPEND_VALUES) {
			return false;
		}

		if (mode == DocumentMode.PARTIAL_REMOVE_VALUES) {
			return false;
		}

		return consistent;
	}

	/**
	 * Maps a hash to a table slot, then returns the endpoint id stored there.
	 */
	protected static int route(int[] table, int hash) {
		return table[HashType.hash(hash, table.length)];
	}

	/**
	 * Returns 0 when the field is missing, empty, has several values, or its first value is null,
	 * so all such documents share one hash.
	 */
	int getHashCode(IngestDocument doc) {
		int hash;
		//If field name wasn't specified we'll use the document id
		if (fieldName == null || fieldName.equals(".id")) {
			hash = doc.getId().hashCode();
		} else {
			IngestField field = doc.getField(fieldName);
			if(field != null && field.size() == 1) {
				IngestFieldValue firstValue = field.getFirstValue();
				if(firstValue != null) {
					hash = hashType.hashCode(firstValue.getValue());
				} else {
					hash = 0;
				}
			} else {
				hash = 0;
			}
		}
		return hash;
	}

	@Override
	protected void toString(StringBuilder s) {
		int size = size();

		if (consistent) {
			s.append("consistent, ");
		}

		// A single endpoint is shown as a plain route because hashing has no effect.
		if (size == 1) {
			s.append("route");
		} else {
			s.append("hash partition based on ");
			if (fieldName == null) {
				s.append("document id");
			} else {
				if (multiValue) {
					s.append("multivalue field ").append(fieldName);
				} else {
					s.append("field ").append(fieldName);
				}
			}
		}
	}
}
