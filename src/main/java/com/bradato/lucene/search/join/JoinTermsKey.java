package com.bradato.lucene.search.join;

import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

/**
 * Map and reduce the key a field. Converts cursors
 * from the field to the key field type.
 *
 */
abstract class JoinTermsKey {

	/** @return The key field type. */
	public abstract FieldType type();

	/** @return The key date resolution.  */
	public abstract TimeResolution dateResolution();

	/** @return The key scale. */
	public abstract int scale();

	/** Cast this instance to the specified type. (Return a view over this field with the specified cast.) */
	protected abstract JoinTermsKey cast(final BradatoSearcher searcher, final DataType type) throws IOException;

	/** Create a dispatcher to handle matching documents. */
	public abstract TermDispatcher dispatcher(final BradatoSearcher searcher,
											  final Clause clause, final boolean parent) throws IOException;

	/** Return this key with the specified type, coerce if required. */
	public final JoinTermsKey coerce(final BradatoSearcher searcher, final DataType type) throws IOException {
		// Returns the same instance when type, date resolution and scale all match, so callers may
		// get this object back instead of a copy.
		if (type.type == this.type() && type.dateResolution == this.dateResolution() && type.scale == this.scale()) {
			return this;
		} else {
			// Any single difference in the three properties yields a cast view.
			return cast(searcher, type);
		}
	}
}
