/*
 * Supplies join ordinals from the field's sorted-set doc values, which are fetched each time a
 * cursor is requested. Doc-values ordinals are shifted up by one, so 0 can serve as the end
 * marker. When the field has no doc values, the cursor behaves as an empty field.
 */
package com.bradato.lucene.util.ordinal;

import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SortedSetDocValues;
import org.apache.lucene.util.BytesRef;

public class DocValueOrds extends DocTerms {
	private final LeafReader reader;
	
	public DocValueOrds(FieldDef field, LeafReader reader) {
		super(field);
		this.reader = reader;
	}
	
	@Override
	public boolean isMultiValue() {
		return true;
	}
	
	@Override
	public OrdinalCursor cursor() throws IOException {
		final String field = this.field.getJoinField();
		final SortedSetDocValues dv = reader.getSortedSetDocValues(field);
		if(dv!=null) {
			return new ValuesCursor(field,this.field.getType(), dv);
		} else {
			return new DocValuesCursor(field, this.field.getType());
		}
	}

	/**
	 * Empty cursor: it has zero values, and seekDocument returns 0, which is NO_MORE_ORDS, so
	 * callers' loops end at once.
	 */
	private static class DocValuesCursor extends OrdinalCursor {
		private final String	field;
		private final FieldType	type;
		
		public DocValuesCursor(final String field, final FieldType type) {
			this.field = field;
			this.type = type;
		}

		@Override
		public String field() {
			return field;
		}

		@Override
		public FieldType type() {
			return type;
		}
		
		@Override
		public int getValueCount() {
			return 0;
		}
		
		@Override
		public BytesRef getTerm(final int ord) {
			return null;
		}
		
		@Override
		public boolean getTerm(final int ord,final CacheField field) {
			return false;
		}
		
		@Override
		public int seekDocument(final int doc) {
			return 0;
		}
		
		@Override
		public int nextOrd() {
			return 0;
		}
	}
	
	/**
	 * Wraps SortedSetDocValues through the setDocument/nextOrd API and keeps cursor ordinals one
	 * above doc-values ordinals.
	 */
	private static final class ValuesCursor extends DocValuesCursor {
		private final SortedSetDocValues	values;
		
		public ValuesCursor(final String field, final FieldType type, final SortedSetDocValues values) {
			super(field,type);
			this.values = values;
		}
		
		@Override
		public int getValueCount() {
			return (int) values.getValueCount();
		} 
		
		@Override
		public BytesRef getTerm(final int ord) {
			// Undoes the +1 shift; cursor ordinal 1 reads doc-values ordinal 0.
			return values.lookupOrd(ord-1);
		}
		
		@Override
		public boolean getTerm(final int ord,final CacheField field) {
			field.setBinary(values.lookupOrd(ord-1));
			return true;
		}
		
		@Override
		public int seekDocument(final int doc) {
			values.setDocument(doc);
			return nextOrd();
		}
		
		@Override
		public int nextOrd() {
			final long ord = values.nextOrd();
			// The doc-values end marker -1 becomes 0; otherwise, for example, doc-values ordinal 0
			// is returned as 1.
			return (ord != -1) ? (int)(ord + 1) : 0; 
		}
	}
	
}
