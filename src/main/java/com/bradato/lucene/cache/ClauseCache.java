/*
 * Holds a join clause's Cardinality behind a SoftReference, pinning it strongly in staticRef while
 * refcount is above zero; construction counts as the first reference. get re-pins at refcount 0 by
 * re-allocating its bytes in the tracker's Resources, or returns null if the garbage collector has
 * cleared the referent; each successful get registers this cache with the parent Resources. decref
 * unpins the value and frees the bytes when the count reaches zero.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.search.join.ClauseKey;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.lucene.util.resources.SharedResource;
import com.bradato.lucene.util.resources.SharedResourceCollector;

import java.io.Closeable;
import java.lang.ref.SoftReference;
import java.util.concurrent.atomic.AtomicLong;

public final class ClauseCache extends SoftReference<Cardinality> implements SharedResource, Closeable {

	private final Resources core;
	private final long bytes;
	private final long docs;
	private final long loadTime;

	private int refcount;
	private Cardinality staticRef;
	private final String name;
	private final String primaryKey;
	private final String foreignKey;

	private final AtomicLong cacheHits = new AtomicLong(0);

	public ClauseCache(ClauseKey key, MemoryTracker mem, Cardinality value, long loadTime) {
		super(value);
		this.core = mem.getResources();
		this.bytes = mem.cache();
		this.docs = value.documents();
		this.loadTime = loadTime;
		this.refcount = 1;
		this.staticRef = value;
		this.name = key.getName();
		this.primaryKey = key.getPrimaryKey();
		this.foreignKey = key.getForeignKey();
	}

	@Override
	public void close() {
		// Clears the soft referent, so any later get at refcount 0 returns null.
		this.clear();
	}

	@Override
	public Object getKey() {
		return this;
	}

	@Override
	public void collect(SharedResourceCollector collector) {
		collector.collect(this);
	}

	@Override
	public long getLoadTime() {
		return loadTime;
	}

	@Override
	public long getMemoryUsage() {
		return bytes;
	}

	@Override
	public QueryExplain explain() {
		QueryExplain explain = new QueryExplain();
		explain.add("cache", "clause");
		explain.add("name", name);
		// Equal keys are shown once, otherwise as "primary=foreign".
		if (primaryKey.equals(foreignKey)) {
			explain.add("on", primaryKey);
		} else {
			explain.add("on", primaryKey + "=" + foreignKey);
		}
		explain.addCounter("cache-hits", cacheHits.get());
		explain.addCounter("docs", docs);
		return explain;
	}

	public synchronized Cardinality get(Resources parent) {
		if (refcount == 0) {
			// The bytes are allocated before the referent is checked and freed again if it is
			// gone, so the accounting balances.
			core.allocBytes(bytes);
			Cardinality value = super.get();
			if (value == null) {
				core.freeBytes(bytes);
				return null;
			}
			this.staticRef = value;
		}

		cacheHits.incrementAndGet();
		++refcount;
		parent.track(this);
		return staticRef;
	}

	@Override
	public boolean incref() {
		return false;
	}

	@Override
	public synchronized void decref() {
		--refcount;
		if (refcount == 0) {
			staticRef = null;
			core.freeBytes(bytes);
		}
	}
}
