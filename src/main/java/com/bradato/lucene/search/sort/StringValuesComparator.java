/*
 * Decodes each byte value as UTF-8 for its string form and passes null through unchanged; the rest
 * of the sorting comes from BytesValuesComparator.
 */
package com.bradato.lucene.search.sort;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public final class StringValuesComparator extends BytesValuesComparator {
	public StringValuesComparator(final String field, final SortInfo sort, SortMode order) throws IOException {
		super(field, sort, order);
	}

	@Override
	protected String toString(final BytesRef value) {
		return (value != null ? value.utf8ToString() : null);
	}
}
