/*
 * Field cache for one schema field's facet data. Loading is delegated to the field definition, and
 * each completed load is reported to CacheUtils with its time in milliseconds. explain describes
 * the field and its static-or-soft policy, while reference counting, memory accounting and reload
 * after garbage collection come from IndexCache.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.schema.CacheUtils;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;

public final class FacetCache extends FieldCache<Facet> {
  private final FieldDef field;
  private final String   name;
  
  public FacetCache(Resources core, FieldDef field, boolean cacheStatic) {
    super(core, field, cacheStatic);
    this.field = field;
    // The name is also the key returned by getKey, so fields with equal type and name give equal
    // keys.
    this.name  = String.format("facet(%s, %s)", 
        field.getType(), field.getName());
  }
  
  @Override
  public String getName() {
    return name;
    
  }
  
  @Override
  protected Facet load(Resources malloc, LeafReader reader) throws IOException {
    return field.loadFacet(malloc, reader);
  }

  @Override
  protected void handleCacheLoad(Facet value, long LoadTime) {
    CacheUtils.facetLoaded(field, LoadTime);
  }
  
  @Override
  public QueryExplain explain() {
    QueryExplain explain = new QueryExplain();
    explain.add("cache", "facet");
    explain.add("field", field.getName());
    explain.add("type", field.getType().toString());
    explain.add("policy", cachePolicy(field.getProperties().facetCacheStatic()));
    return explain;
  }
}
