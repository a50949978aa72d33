package com.bradato.platform.engine.content;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;

/**
 * A ContentRoutingFilter that returns true if a document has a field present (or if accept = false, returns true if the field does not exist).
 */

public class FieldExistsFilter implements ContentRoutingFilter {

	private boolean accept = true;
	private String fieldName;

	public FieldExistsFilter(String fieldName, boolean accept) {
		this.fieldName = fieldName;
		this.accept = accept;
	}

	@Override
	public boolean isDefaultRoute() {
		return false;
	}

	/**
	 * Only the field's presence is checked; its values are ignored.
	 */
	@Override
	public boolean matches(IngestDocument doc) {
		IngestField f = doc.getField(fieldName);
		if (f != null) {
			return accept;
		}
		// A document without the field matches only when accept is false.
		return !accept;
	}

	public boolean isAccept() {
		return accept;
	}

	public void setAccept(boolean accept) {
		this.accept = accept;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public String toString() {
		if (accept) {
			return String.format("document field %s exists", fieldName);
		} else {
			return String.format("document field %s does not exist", fieldName);
		}
	}

}
