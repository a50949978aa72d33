/*
 * Matches a document when the first value of a named field equals an expected string, and inverts
 * the outcome when accept is false.
 */
package com.bradato.platform.engine.content;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * A ContentRoutingFilter that verifies that a field in the document has a value matching what's specified.
 */

public class FieldValueFilter implements ContentRoutingFilter {
	private boolean accept = true;
	private String fieldName;
	private String fieldValue;

	public FieldValueFilter(String fieldName, String fieldValue) {
		this(fieldName, fieldValue, true);
	}

	public FieldValueFilter(String fieldName, String fieldValue, boolean accept) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.accept = accept;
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

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	@Override
	public boolean isDefaultRoute() {
		return false;
	}

	@Override
	public boolean matches(IngestDocument doc) {
		IngestFieldValue val = doc.getFirstValue(fieldName);
		if (val != null) {
			// Only the first value is compared, by its string form; values [a, b] with fieldValue
			// b do not match.
			return val.stringValue().equals(fieldValue) ? accept : !accept;
		} else {
			// val is null
			if (fieldValue == null) {
				// A missing field counts as equal to a null expected value, so an absent field
				// with fieldValue null yields accept.
				return accept;
			} else {
				return !accept;
			}
		}
	}

	@Override
	public String toString() {
		if (accept) {
			return String.format("document field %s == %s", fieldName, fieldValue);
		} else {
			return String.format("document field %s != %s", fieldName, fieldValue);
		}
	}
}
