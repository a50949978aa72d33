/*
 * Provides per-segment DocTerms for one field. If the field stores doc values, each call wraps
 * them in a new DocValueOrds. Otherwise the inherited IndexCache lookup is used, which builds the
 * value through load. load picks a multi-valued or single-valued build from the field's
 * cacheMultiValue property, and explain reports which policy applies.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.schema.CacheUtils;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.ordinal.DocTermsUtils;
import com.bradato.lucene.util.ordinal.DocValueOrds;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;

final class DocTermsCache extends IndexCache<DocTerms> {

  private final FieldDef field;
  private final boolean multivalue;
  private final boolean docValues;
  private final String name;

  public DocTermsCache(Resources core, FieldDef field, boolean staticCache) {
    super(core, field, staticCache);
    this.field = field;
    this.name = String.format("terms(%s)", field.getName());
    this.multivalue = field.getProperties().cacheMultiValue();
    this.docValues = field.storeDocValues();
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public DocTerms get(Resources parent, LeafReader reader) throws BradatoIOException {
    if (docValues) {
      // The parent is still passed to track, even though nothing here is loaded into the cache.
      track(parent);
      return new DocValueOrds(field, reader);
    } else {
      return super.get(parent, reader);
    }
  }

  @Override
  protected DocTerms load(Resources malloc, LeafReader reader) throws IOException {

    if (multivalue) {
      return DocTermsUtils.multivalue(malloc, reader, field);
    } else {
      return DocTermsUtils.singlevalue(malloc, reader, field);
    }
  }

  @Override
  protected void handleCacheLoad(DocTerms value, long loadTime) {
    // Load time is reported per field through CacheUtils.
    CacheUtils.termsLoaded(field, loadTime);
  }

  @Override
  protected String toString(LeafReader source) {
    return String.format(
            "reader=%s, maxDoc=%d", LuceneUtils.getName(source), source.maxDoc());
  }

  @Override
  public QueryExplain explain() {
    QueryExplain explain = new QueryExplain();
    explain.add("cache", "terms");
    explain.add("field", field.getName());
    if (docValues) {
      explain.add("policy", "docvalues");
    } else {
      // The non-doc-values policy follows the field's joinCacheStatic property.
      explain.add("policy", cachePolicy(field.getProperties().joinCacheStatic()));
    }
    return explain;
  }
}
