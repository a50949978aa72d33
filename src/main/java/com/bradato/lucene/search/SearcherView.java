/*
 * Holds one reference on a zone selection's index reader, and optionally on a real-time field
 * reader, from construction until close. It also builds cache keys scoped to that zone selection.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.rtf.RealTimeFieldSearcher;

/**
 * Manages a list of readers associated with (multiple) indexes.
 */

public final class SearcherView {
	
	protected final ZoneKey zoneKey;
	protected final CoreReader reader;
	protected final CoreReader rtf;
	protected final RealTimeFieldSearcher realTimeFields;

	public SearcherView(final ZoneKey zoneKey, final CoreReader reader) {
		this.zoneKey = zoneKey;
		this.reader = reader;
		this.rtf=null;
		this.realTimeFields = null;
		LuceneUtils.incref(getClass(), reader);
	}

	public SearcherView(final ZoneKey zoneKey, final CoreReader reader, final CoreReader rtf) {
		this.zoneKey = zoneKey;
		this.reader = reader;
		this.rtf=rtf;
		this.realTimeFields = new RealTimeFieldSearcher(rtf);
		LuceneUtils.incref(getClass(),reader);
		LuceneUtils.incref(getClass(),rtf);
	}
	
	public <T> CacheKey<T> newCacheKey(final T cacheKey) {
		return new CacheKey<>(zoneKey, cacheKey);
	}
	
	public CoreReader getIndexReader() {
		return reader;
	}

	public RealTimeFieldSearcher getRealTimeFieldSearcher() {
		return realTimeFields;
	}

	/**
	 * The real-time reader is released in finally, so its decref runs even if releasing the main
	 * reader throws.
	 */
	public void close() {
		try {
			LuceneUtils.decref(getClass(), reader);
		}finally{
			if(rtf!=null){
				LuceneUtils.decref(getClass(), rtf);
			}
		}
	}
	
	public static class CacheKey<T> {
		public final ZoneKey zoneKey;
		public final T cacheKey;

		public CacheKey(final ZoneKey zoneKey, final T cacheKey) {
			this.zoneKey = zoneKey;
			this.cacheKey = cacheKey;
		}
		
		/**
		 * Hashes only the inner key; equals also compares zones, so keys that are equal still
		 * share a hash.
		 */
		@Override
		public int hashCode() {
			return cacheKey.hashCode();
		}
		
		@Override
		public boolean equals(Object other) {
			if (other instanceof CacheKey) {
				final CacheKey<?> o = (CacheKey<?>)other;
				return zoneKey.equals(o.zoneKey) && cacheKey.equals(o.cacheKey);
			}
			return false;
		}
	}
}
