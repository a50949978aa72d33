/*
 * Abstract per-field source of document-to-term ordinals; subclasses supply the OrdinalCursor, and
 * multi-value defaults to true.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.schema.FieldDef;

import java.io.IOException;

// Document Join Cache 
public abstract class DocTerms {
	protected final FieldDef	field;
	
	public DocTerms(FieldDef field) {
		this.field = field;
	}
	
	public boolean isMultiValue() {
		return true;
	}

	public abstract OrdinalCursor cursor() throws IOException;
}
