/*
 * Converts a SavedFilter into a SavedFilterQuery. Only the filter's content pointer URI and UUID
 * are carried over; the locale and boost passed to convert are not used.
 */
package com.bradato.lucene.search.filter;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.query.SavedFilter;

import java.io.IOException;
import java.util.Locale;

/**
 * QueryConverter for SavedFilter queries.
 *
 */
public class SavedFilterFactory extends QueryConverter<SavedFilter> {
	@Override
	public BradatoQuery convert(final QueryRegistry reg, final SavedFilter src, final Locale locale, final float boost) throws IOException {
		return new SavedFilterQuery(src.getContentPointerUri(), src.getUUID());
	}
}
