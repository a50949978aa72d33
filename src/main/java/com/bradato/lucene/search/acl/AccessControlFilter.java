/*
 * Restricts a wrapped search query's results to documents the principal may see. createWeight
 * picks an AccessControlContext from the configured method and fields. It can stack an
 * unsecured-zone bypass and a join through the ID field on top, and it installs that stack on the
 * searcher while the inner weight is built. The result is wrapped in AccessControlWeight, which
 * resolves the context before the inner weight and routes scorer, bulk-scorer and explain requests
 * through the context. The searcher's previous context is restored whether weight creation returns
 * or throws.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.index.ZoneReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.search.query.RefineWeight;
import com.bradato.lucene.util.ordinal.JoinKey;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.query.AccessControlQuery;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Filter search results by access control
 */
public final class AccessControlFilter extends RefineQuery {

  /**
   * principal and acls are not final because rewrite swaps rewritten copies into a clone.
   */
  private BradatoQuery principal;
  private BradatoQuery acls;
  private final String idField;
  private final String aclField;
  private final String allowField;
  private final String denyField;
  private final AccessControlQuery.Method method;
  private final boolean recursive;
  private final String anonymous;
  /**
   * Null when no zones were given, never an empty set, so later code only tests for null.
   */
  private final Set<String> unsecured;


  public AccessControlFilter(AccessControlQuery source, BradatoQuery search, BradatoQuery acls, BradatoQuery principal) throws BradatoIOException {
    super(search);
    this.idField = source.getIdField();
    this.acls = acls;
    this.principal = principal;
    this.aclField = source.getAclField();
    this.allowField = source.getAllowField();
    this.denyField = source.getDenyField();
    this.method = source.getMethod();
    // Defaults to true when the parameter is absent.
    this.recursive = source.getParameter("recursive", true);
    this.anonymous = source.getAnonymousAcl();
    List<String> zones = source.getUnsecuredZones();
    this.unsecured = zones == null || zones.size() == 0 ? null : new HashSet<String>(zones);

    // An ACL field is always required, whatever the method.
    if ( this.aclField == null ) {
      throw new BradatoIOException(SearchEngineError.ACCESS_CONTROL_ERROR, "ACL query must be specified with ACL Field");
    }

    // This check and the next mean an ID field is required exactly when the ACL query is not
    // match-none.
    if ( this.idField != null && this.acls.isMatchNone() ) {
      throw new BradatoIOException(SearchEngineError.ACCESS_CONTROL_ERROR, "ACL query must be specified with ID Field");
    }

    if ( !this.acls.isMatchNone() && this.idField == null ) {
      throw new BradatoIOException(SearchEngineError.ACCESS_CONTROL_ERROR, "ID Field must be specified with ACL query");
    }

    // SUBSET matching runs through join keys and never adds the anonymous term, so the combination
    // is rejected here rather than ignored.
    if ( this.method == AccessControlQuery.Method.SUBSET && this.anonymous != null ) {
      throw new BradatoIOException(SearchEngineError.ACCESS_CONTROL_ERROR, "Anonymous ACL not supported for SUBSET matching.");
    }
  }

  @Override
  public void extractTerms(ScoreTermCollector collector) throws IOException {
    // A zero boost contributes no terms. Only the search query is ever asked, never the principal
    // or ACL query.
    if ( getBoost() != 0f ) {
      getSearchQuery().extractTerms(collector);
    }
  }

  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    super.traverse(flags, tables);
    // Adds the multi-segment flag on top of whatever the wrapped query reports.
    flags.add(QueryFlags.MULTI_SEGMENT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BradatoQuery rewrite(IndexReader reader) throws IOException {
    BradatoQuery query = getSearchQuery();
    BradatoQuery qr = query.rewrite(reader);
    BradatoQuery pr = this.principal.rewrite(reader);
    BradatoQuery ar = this.acls.rewrite(reader);

    // The comparisons are identity checks. If nothing changed, the same instance is returned;
    // otherwise a clone carries the rewritten parts, so this instance is never mutated.
    if ( qr == query && pr == this.principal && ar == this.acls ) {
      return this;
    }

    AccessControlFilter clone = clone();
    clone.setSearchQuery(qr);
    clone.acls = ar;
    clone.principal = pr;
    return clone;
  }

  private static JoinKey getKey(BradatoSearcher searcher, String primaryKey, String foreignKey) throws IOException {
    // A null foreign key yields a null JoinKey, meaning that side (allow or deny) is not
    // configured.
    return foreignKey != null ? searcher.getJoinCache(primaryKey, foreignKey) : null;
  }

  /**
   * A missing key, or one with either side empty, counts as empty.
   */
  protected static boolean isEmpty(JoinKey key) {
    if ( key != null ) {
      return key.getPrimaryKey().size() == 0 || key.getForeignKey().size() == 0;
    }
    return true;
  }

  /**
   * The weight of NonMatchingQuery, so the filter yields no documents at all.
   */
  private BradatoWeight unsecuredWeight(IndexSearcher searcher, int flags) throws IOException {
    return NonMatchingQuery.getInstance().createWeight(searcher, flags);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    return createWeight(BradatoSearcher.valueOf(searcher), flags);
  }

  private BradatoWeight createWeight(BradatoSearcher searcher, int flags) throws IOException {
    // The searcher's context is replaced with the pass-through context while the new stack is
    // assembled, and the old one is kept for the finally block.
    AccessControlContext previousContext = searcher.setAccessControl(NullAccessControl.getInstance());
    try {
      if ( this.idField != null && this.acls.isMatchNone() ) {
        return unsecuredWeight(searcher, flags);
      } else if ( this.method == AccessControlQuery.Method.SUBSET ) {
        JoinKey allowKey = getKey(searcher, this.aclField, this.allowField);
        JoinKey denyKey = getKey(searcher, this.aclField, this.denyField);

        // With neither allow nor deny keys, the plain wrapped weight is returned with no access
        // check. finally still restores the previous context.
        if ( allowKey == null && denyKey == null ) {
          return super.createWeight(searcher, flags);
        } else if ( allowKey != null && isEmpty(allowKey) ) {
          return unsecuredWeight(searcher, flags);
        } else if ( allowKey != null || denyKey != null ) {
          searcher.setAccessControl(new SubsetAccessControl(this, allowKey, denyKey, this.principal));
        }
      } else {
        // Any method other than SUBSET filters through a SecurityQuery built from the principal,
        // the anonymous ACL and the field names.
        searcher.setAccessControl(new QueryAccessControl(new SecurityQuery(this.principal, this.anonymous, this.aclField, this.allowField, this.denyField)));
      }

      if ( this.unsecured != null ) {
        // The filter wraps whatever context is currently installed, so unsecured segments skip
        // that check.
        searcher.setAccessControl(new UnsecuredZoneFilter(this.unsecured, searcher.getAccessControl()));
      }

      if ( this.idField != null ) {
        if ( this.unsecured == null ) {
          // Build the access control stack
          searcher.setAccessControl(new JoinAccessControl(searcher, this.idField, this.acls));
        } else {
          // With unsecured zones, the join layer is wrapped too, so those segments bypass both the
          // join and the method check.
          searcher.setAccessControl(new UnsecuredZoneFilter(this.unsecured, new JoinAccessControl(searcher, this.idField, this.acls)));
        }
      }

      // Captured before the next step may clear the searcher's context, so the weight still gets
      // the full stack.
      AccessControlContext newContext = searcher.getAccessControl();

      // When recursive, the stack stays installed while the wrapped query's weight is built.
      // Otherwise that weight is built under the pass-through context.
      if ( !recursive ) {
        searcher.setAccessControl(NullAccessControl.getInstance());
      }
      return new AccessControlWeight(newContext, super.createWeight(searcher, flags));
    } finally {
      // Restores the caller's context even on early returns and exceptions, so state set here
      // never leaks out.
      searcher.setAccessControl(previousContext);
    }
  }

  /**
   * A segment whose zone is in the set gets the weight's unfiltered scorer. For example, with the
   * set {"public"}, a "public" segment is scored directly and every other segment goes through the
   * wrapped context.
   */
  private static class UnsecuredZoneFilter extends AccessControlContext {
    private final Set<String> unsecured;
    private final AccessControlContext context;

    public UnsecuredZoneFilter(Set<String> unsecured, AccessControlContext context) {
      this.unsecured = unsecured;
      this.context = context;
    }

    @Override
    public boolean cacheable() {
      return this.context.cacheable();
    }

    @Override
    public void resolve(BradatoSearcher searcher) throws IOException {
      this.context.resolve(searcher);
    }

    @Override
    public Scorer scorer(BradatoWeight weight, LeafReaderContext segment, Bits acceptDocs) throws IOException {
      if ( this.unsecured.contains(ZoneReader.getZone(segment)) ) {
        return weight.scorer(segment, acceptDocs);
      } else {
        return context.scorer(weight, segment, acceptDocs);
      }
    }
  }

  /**
   * Pairs the captured context with the inner weight. Every scorer the searcher asks for is
   * produced by the context around that weight.
   */
  private class AccessControlWeight extends RefineWeight {
    private final AccessControlContext acl;

    public AccessControlWeight(AccessControlContext acl, BradatoWeight weight) throws IOException {
      super(AccessControlFilter.this, weight);
      this.acl = acl;
    }

    @Override
    public QueryExplain explain() {
      return weight.explain();
    }

    @Override
    public void resolve(BradatoSearcher searcher) throws IOException {
      // The context is resolved before the inner weight. Its state (filter docs, join bits) must
      // exist before any scorer call.
      this.acl.resolve(searcher);
      this.weight.resolve(searcher);
    }

    @Override
    public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
      return this.acl.scorer(this.weight, segment, acceptDocs);
    }

    @Override
    public BulkScorer bulkScorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
      return this.acl.bulkScorer(this.weight, segment, acceptDocs);
    }

    @Override
    public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
      // Rebuilds the checked scorer and advances it to doc. A document that survives the check
      // lands exactly on doc; a null scorer or a different position means the document is hidden.
      Scorer scorer = scorer(context, acceptDocs);
      if ( scorer != null && scorer.advance(doc) == doc ) {
        return this.weight.explain(context, acceptDocs, doc);
      }
      return Explanation.noMatch("(NON-MATCH) Permission denied");
    }

  }



  /**
   * {@inheritDoc}
   */
  @Override
  public AccessControlFilter clone() {
    return (AccessControlFilter)super.clone();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("ACL(").append(super.toString(defaultField));
    buffer.append(", ").append(this.acls.toString(defaultField));
    buffer.append(", ").append(this.principal.toString(defaultField));
    if ( this.anonymous != null ) {
      buffer.append(", anonymous=\"").append(this.anonymous).append('"');
    }
    if ( this.aclField != null ) {
      buffer.append(", acl=\"").append(this.aclField).append("\"");
    }
    if ( this.allowField != null ) {
      buffer.append(", allow=\"").append(this.allowField).append("\"");
    }
    if ( this.denyField != null ) {
      buffer.append(", deny=\"").append(this.denyField).append("\"");
    }
    buffer.append(')');
    return buffer.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Uses only the superclass hash and the principal. That stays consistent with equals, which
    // compares these and more.
    return super.hashCode() ^ this.principal.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object o) {
    // The superclass comparison runs first, which covers the wrapped search query.
    if ( ! (o instanceof AccessControlFilter) || !super.equals(o) ) {
      return false;
    }

    AccessControlFilter other = (AccessControlFilter)o;
    return ObjectUtils.equals(this.principal, other.principal) &&
           ObjectUtils.equals(this.acls, other.acls) &&
           ObjectUtils.equals(this.idField, other.idField) &&
           ObjectUtils.equals(this.aclField, other.aclField) &&
           ObjectUtils.equals(this.allowField, other.allowField) &&
           ObjectUtils.equals(this.denyField, other.denyField) &&
           ObjectUtils.equals(this.anonymous, other.anonymous) &&
           ObjectUtils.equals(this.unsecured, other.unsecured) &&
           this.method == other.method &&
           this.recursive == other.recursive;
  }
}
