/*
 * The weight is built by first running the principal query and gathering every ACL-field term from
 * the matching documents into a hash, plus the anonymous ACL term when set. The sorted terms then
 * become an allow/deny terms query over the allow and deny fields, and that query's weight is
 * returned. Each weight creation therefore runs a full search of the principal. extractTerms and
 * traverse contribute nothing.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.bool.ExcludeQuery;
import com.bradato.lucene.search.bool.NegationQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.rtf.RealTimeFieldQuery;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

public class SecurityQuery extends BradatoQuery {
  private BradatoQuery principal;
  private String anonymousAcl;
  private String aclField;
  private String allowField;
  private String denyField;

  public SecurityQuery(BradatoQuery principal, String anonymousAcl, String aclField, String allowField, String denyField) {
    this.principal = principal;
    this.anonymousAcl = anonymousAcl;
    this.aclField = aclField;
    this.allowField = allowField;
    this.denyField = denyField;
  }
  @Override
  public void extractTerms(ScoreTermCollector collector) throws IOException { }

  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) { }
  /**
   * {@inheritDoc}
   */
  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    return createWeight(BradatoSearcher.valueOf(searcher), flags);
  }

  private void search(BradatoSearcher searcher, BradatoQuery query, Collector collector) throws IOException {
    // The weight is resolved before it is normalized and searched. Normalizing with norm 0 and
    // boost 1 is fine because the collector only reads document ids.
    BradatoWeight weight = searcher.createNormalizedWeight(query, false);
    weight.resolve(searcher);
    weight.normalize(0f, 1f);
    searcher.search(weight, collector);
  }

  private BradatoQuery applyRealTime(FieldDef field, BradatoQuery query) {
    return field.isRealTime() ? new RealTimeFieldQuery(query) : query;
  }
  
  /**
   * For example, with an allow field and no collected terms, the result is NonMatchingQuery. With
   * both fields, one TermsAndNotQuery covers both when their real-time setting agrees; otherwise
   * the deny query is excluded from the allow query. With only a deny field, the result negates
   * the deny-term matches. Without an allow field and without terms, NegationQuery wraps
   * NonMatchingQuery. With neither field, any terms give NonMatchingQuery.
   */
  private BradatoQuery createTermsQuery(FieldDef allow, FieldDef deny, ByteTermHash terms) {
    if(terms.size() == 0 && allow != null) {
      return NonMatchingQuery.getInstance();
    } else if(allow != null && deny != null) {
      if (allow.isRealTime() == deny.isRealTime()) {
        return applyRealTime(allow, new TermsAndNotQuery(allow.getFacetField(), deny.getFacetField(), terms));
      } else {
        // Build separate queries, one for allow, one for deny.  Then exclude the deny from allow.
        final BradatoQuery allowQuery = applyRealTime(allow, new TermsAndNotQuery(allow.getFacetField(), terms));
        final BradatoQuery denyQuery = applyRealTime(deny, new TermsAndNotQuery(deny.getFacetField(), terms));
        return new ExcludeQuery(allowQuery, denyQuery);
      }
    } else if(allow != null) {
      return applyRealTime(allow, new TermsAndNotQuery(allow.getFacetField(), terms));
    } else if(terms.size() == 0) {
      return new NegationQuery(NonMatchingQuery.getInstance());
    } else if(deny != null) {
      return new NegationQuery(applyRealTime(deny, new TermsAndNotQuery(deny.getFacetField(), terms)));
    } else {
      return NonMatchingQuery.getInstance();
    }
  }

  private BradatoWeight createWeight(BradatoSearcher searcher, int flags) throws IOException {

    FieldDef aclInfo = searcher.getFieldInfo(this.aclField);
    FieldDef allowInfo = this.allowField != null ? searcher.getFieldInfo(this.allowField) : null;
    FieldDef denyInfo = this.denyField != null ? searcher.getFieldInfo(this.denyField) : null;

    BradatoQuery query;
    AclCollector acls = new AclCollector(searcher, aclInfo);

    if ( this.anonymousAcl != null ) {
      // The anonymous ACL is encoded with the ACL field's encoding and added before the search, so
      // it is present even when the principal matches nothing. A null encoding adds nothing.
      BytesRef term = aclInfo.encodeTermBytes(this.anonymousAcl, new SearchTerm(this.anonymousAcl), null, true);
      if ( term != null ) {
        acls.hash.add(term);
      }
    }

    search(searcher, this.principal, acls);

    // Compacted and sorted after every term is collected and before the terms query uses the hash.
    acls.hash.compact();
    acls.hash.sort();

    query = createTermsQuery(allowInfo, denyInfo, acls.hash);
    return query.createWeight(searcher, flags);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return this.principal.hashCode() ^ ObjectUtils.hashCode(this.aclField) ^ ObjectUtils.hashCode(this.allowField) ^ ObjectUtils.hashCode(this.denyField) ^ ObjectUtils.hashCode(this.anonymousAcl);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object other) {
    if ( other instanceof SecurityQuery ) {
      SecurityQuery o = (SecurityQuery)other;
      return this.principal.equals(o.principal) &&
             ObjectUtils.equals(this.anonymousAcl, o.anonymousAcl) &&
             ObjectUtils.equals(this.aclField, o.aclField) &&
             ObjectUtils.equals(this.allowField, o.allowField) &&
             ObjectUtils.equals(this.denyField, o.denyField);
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString(String defaultField) {
    return "SECURITY(" + this.principal + ", anonymousAcl=" + this.anonymousAcl + ", allow=" + this.allowField + ", deny=" + this.denyField + ")";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SecurityQuery clone() {
    return (SecurityQuery)super.clone();
  }

  /**
   * Collects ACL-field terms from matching documents. setSegment must run first to open the
   * segment's term cursor.
   */
  private static class AclCollector extends Collector {
    private final BradatoSearcher searcher;
    private final FieldDef field;
    private OrdinalCursor terms;

    private final ByteTermHash hash;

    public AclCollector(BradatoSearcher searcher, FieldDef field) {
      this.searcher = searcher;
      this.field = field;
      this.hash = new ByteTermHash(searcher.getResources());
    }

    @Override
    public void setSegment(LeafReaderContext context) throws IOException {
      this.terms = this.searcher.getDocTerms(this.field, context.ord).cursor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collect(int doc) {
      // seekDocument returns the document's first ordinal, and nextOrd returns the next one.
      // Ordinal 0 ends the loop, so a document with no ACL terms adds nothing.
      int ord = this.terms.seekDocument(doc);
      while ( ord != 0 ) {
        BytesRef term = this.terms.getTerm(ord);
        if ( term != null ) {
          this.hash.add(term);
        }
        ord = this.terms.nextOrd();
      }
    }
  }
}
