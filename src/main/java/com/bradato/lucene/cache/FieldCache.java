/*
 * Base for caches built per field over one LeafReader; it only adds the reader description that
 * IndexCache logs when a load starts, such as reader=<name>, maxDoc=1000.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.schema.FieldStatistics;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.index.LeafReader;

public abstract class FieldCache<T> extends IndexCache<T> {

  public FieldCache(Resources core, FieldStatistics stats, boolean staticCache) {
    super(core, stats, staticCache);
  }

  protected String toString(LeafReader source) {
    return String.format("reader=%s, maxDoc=%d",
        LuceneUtils.getName(source),
        source.maxDoc());
  }

}
