/*
 * Describes the internal, virtual ".zone" field. It has no stored, facet, sort, join or wildcard
 * names. A term query on it becomes a ZoneQuery for the zone name, and a match-all query is
 * delegated to the query registry. Faceting walks the reader's zone list in groups, counting
 * matching documents over each group's positions and adding one bucket per zone.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.zone.ZoneQuery;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.search.facet.TermFacetBucket;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.util.BytesRef;

public final class ZoneFieldInfo extends FieldDef {

  public ZoneFieldInfo(FieldProperties properties) {
    super(".zone", properties);
  }

  @Override
  public void collectFieldNames(Set<String> names) {
    collectFieldName(names, ".zone");
  }

  @Override
  public FieldType getType() {
    return FieldType.STRING;
  }

  @Override
  public String getJoinField() {
    return null;
  }

  @Override
  public String getWildcardField() {
    return null;
  }

  @Override
  public String getFacetField() {
    return null;
  }

  @Override
  public String getSortField() {
    return null;
  }

  @Override
  public String getStoredField() {
    return null;
  }

  @Override
  public String getSearchField() {
    return ".zone";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isVirtual() {
    return true;
  }

  @Override
  public boolean isSearchEnabled() {
    return true;
  }

  @Override
  public boolean isFacetEnabled() {
    return true;
  }

  @Override
  public boolean isDisplayEnabled() {
    return true;
  }

  @Override
  public BytesRef encodeTermBytes(String text, PhraseTerm term, Locale locale, boolean facet) {
    // Zone names are used exactly as given, with no lowercasing or escaping.
    return new BytesRef(text);
  }

  @Override
  public BradatoQuery toQuery(String fieldName, BytesRef text, ScoreMode scoreMode)
      throws BradatoIOException {
    return new ZoneQuery(text.utf8ToString());
  }

  @Override
  public BradatoQuery createMatchAllQuery(QueryRegistry reg, float boost) {
    return reg.getMatchAllDocsQuery(boost);
  }

  @Override
  public void facet(Resources malloc, CoreReader reader, DocIdList[] docs, FacetBuilder facet)
      throws IOException {

    String[] zones = reader.getZoneNames();

    for (int start = 0; start < zones.length; ) {
      // getZoneEndIndex must return an index greater than start, because the loop advances only
      // through it. The zone name is the one at start, and every position up to end is counted
      // into that zone's bucket.
      int end = reader.getZoneEndIndex(start);
      long count = 0;

      // Count matching documents across the segments of this zone
      for (int i = start; i < end; i++) {
        // Each position's documents are counted over the full document range given by
        // reader.maxDoc for that position.
        count += docs[i].numDocs(0, reader.maxDoc(i) /* max */);
      }
      facet.add(new TermFacetBucket(zones[start], count));

      start = end;
    }

    // Buckets are sorted only after every zone has been added.
    facet.sort();
  }
}
