/*
 * Wraps a CoreReader as a Lucene IndexSearcher whose collection and term statistics can be
 * overridden by a SessionFieldStatistics, falling back to the reader's own statistics when the
 * session has nothing for a field or term. withStatistics gives a searcher over the same reader
 * with other statistics. Per-document lookups take a zone and an InternalId and resolve them to a
 * segment and local doc through RealTimeFieldUtils.map. They then read term vectors or stored
 * fields from that segment's leaf reader.
 */
package com.bradato.lucene.search.rtf;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.session.SessionFieldStatistics;
import com.bradato.lucene.util.InternalId;
import com.bradato.lucene.util.SegmentDoc;

import java.io.IOException;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.Weight;

/**
 * This class contains an index reader and statistics designed specifically
 * to support searching and building facets for newly indexed documents in
 * the RTF data structures.
 */
public final class RealTimeFieldSearcher extends IndexSearcher {

  /**
   * Held as a CoreReader so getIndexReader can return that type and segments can be reached by
   * index.
   */
  private final CoreReader reader;
  /**
   * May be null, in which case every statistic comes from the index itself.
   */
  private final SessionFieldStatistics session;

  public RealTimeFieldSearcher(CoreReader reader) {
    this(reader, null);
  }

  public RealTimeFieldSearcher(CoreReader reader, SessionFieldStatistics session) {
    super(reader);
    this.reader = reader;
    this.session = session;
  }

  @Override
  public CoreReader getIndexReader() {
    return reader;
  }

  /**
   * Return a searcher that has the specified session query statistics.
   */
  public RealTimeFieldSearcher withStatistics(SessionFieldStatistics session) {
    // Reference comparison: the same statistics object, or null on a searcher that already has
    // none, returns this searcher without allocating.
    if (this.session != session) {
      return new RealTimeFieldSearcher(reader, session);
    }
    return this;
  }

  @Override
  public CollectionStatistics collectionStatistics(String field) throws IOException {
    // Session statistics take precedence per field; a null answer from the session means this
    // field is not overridden.
    if (session != null) {
      CollectionStatistics stat = session.getCollectionStatistics(field);
      if (stat != null) {
        return stat;
      }
    }
    return super.collectionStatistics(field);
  }

  @Override
  public TermStatistics termStatistics(Term term, TermContext context) throws IOException {
    if (session != null) {
      // The TermContext is not consulted on the session path; only the term's field and bytes key
      // the lookup.
      TermStatistics tstat = session.getTermStatistics(term.field(), term.bytes());
      if (tstat != null) {
        return tstat;
      }
    }
    return super.termStatistics(term, context);
  }

  /**
   * Return a normalized weight for the specified ATIVIO query.
   */
  public BradatoWeight createNormalizedWeight(BradatoQuery query) throws IOException {
    // Rewrites until rewrite returns the very same instance; identity, not equality, ends the
    // loop.
    BradatoQuery rewritten = query.rewrite(reader);
    while (rewritten != query) {
      query = rewritten;
      rewritten = query.rewrite(reader);
    }
    BradatoWeight weight = query.createWeight(this, 0);
    // The weight is normalized with zero for both arguments right after creation, so callers get
    // it already normalized.
    weight.normalize(0, 0);
    return weight;
  }

  /**
   * Gets the term vectors for the specified document.
   * @return null if there are no term vectors.
   */
  public Fields getTermVectors(String zone, InternalId internalId, SegmentDoc doc) throws IOException {
    // map fills doc with segmentId and local doc only when it returns true; otherwise null is
    // returned and doc is not read.
    if (RealTimeFieldUtils.map(zone, internalId, doc, reader)) {
      return reader.getSegment(doc.segmentId).reader().getTermVectors(doc.doc);
    }
    return null;
  }

  public void search(Weight weight, Collector collector) throws IOException {
    // Searches every leaf of the CoreReader.
    search(reader.leaves(), weight, collector);
  }

  /**
   * Gets the stored document.
   */
  public void document(String zone, InternalId internalId, SegmentDoc doc, StoredFieldVisitor visitor)
      throws IOException {
    // Nothing is visited when the internal id has no live document in the zone's segments.
    if (RealTimeFieldUtils.map(zone, internalId, doc, reader)) {
      reader.getSegment(doc.segmentId).reader().document(doc.doc, visitor);
    }
  }
}
