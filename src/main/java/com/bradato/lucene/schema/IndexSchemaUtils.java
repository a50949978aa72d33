package com.bradato.lucene.schema;

import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

/**
 * Index schema utilities
 */
public final class IndexSchemaUtils {

	private static final BradatoLogger log = BradatoLogger.getLogger(IndexSchemaUtils.class);

	private IndexSchemaUtils() {
	}


	/**
	 * Does this field only index a single case version on the values?
	 * 
	 * @param field field
	 * @return true if the join field is the search field and it is lowercased
	 */
	private static boolean isJoinLowerCase(final FieldDef field) {
		// Case matters only when joins use the search field itself. A separate join field counts
		// as not lowercased.
		final String joinField = field.getJoinField();
		if ((joinField != null) && joinField.equals(field.getSearchField())) {
			return field.isLowerCase();
		} else {
			return false;
		}
	}

	/**
	 * Check that two fields can be joined
	 * 
	 * @param a first field
	 * @param b second field
	 * @throws BradatoIOException if the fields cannot be joined
	 */
	public static void checkJoinable(final FieldDef a, final FieldDef b) throws BradatoIOException {

		// Is joinable?
		if(a.isJoinEnabled() == false)
			throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY, "Join not supported on field: %s", a.name);
		// Both sides must allow joins before their types are compared.
		if(b.isJoinEnabled() == false)
			throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY, "Join not supported on field: %s", b.name);

		// Same type?
		if(a.getType() != b.getType()) {
			// The types must match exactly. For example, an INTEGER field cannot join a LONG
			// field.
			throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY, "Join across fields '%s' and '%s' not supported: type mismatch", a.name, b.name);
		} 
		
		// Same case?
		if(isJoinLowerCase(a) != isJoinLowerCase(b)) {
			// One lowercased side and one case-sensitive side would miss matches, so the join is
			// rejected.
			throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY, "Join across fields '%s' and '%s' not supported: case sensitivity mismatch", a.name, b.name);
		}
	}

}
