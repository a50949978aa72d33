/*
 * Base for join clauses whose child documents are reached through the session. The constructor
 * builds the child query weight with adjusted flags and works out whether child documents are
 * needed for facets, rollup or flatten. Subclasses supply resolveChildDocs, whose result is cached
 * once and shared by the row enums and attribute collectors built here. An OuterConstraint is
 * created only for OUTER clauses that have a primary constraint.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.search.attributes.RemoteDocuments;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.util.RemoteDocConsumer;
import com.bradato.sdk.search.query.JoinMode;

import java.io.IOException;

/**
 * Remote query clause.
 */
abstract class RemoteClause extends Clause {

  /**
   * childDocs is resolved lazily and cached; remoteDocs is a separate clone used by
   * getChildDocs(collector, ...), so its cursor does not disturb the cached instance.
   */
  private ChildDocs childDocs = null;
  private ChildDocs remoteDocs = null;
  private RemoteChildDocs remoteDocsEnum = null;
  
  protected final int clauseId;
  protected final int minimum;
  protected final BradatoWeight weight;
  
  private final int clauseFlags;
  protected final OuterConstraint outerConstraint;
  
  protected final boolean scoreRootQuery;
  protected final boolean scoreChildQuery;
  
  protected final boolean requireChildDocs;
  
  /**
   * Create a new remote clause.
   * @param searcher The searcher to use.
   * @param clause The clause to search.
   * @param clauseId The clause id.
   * @param flags The query flags.
   * @throws IOException if an error occurs.
   */
  public RemoteClause(BradatoSearcher searcher, ClauseQuery clause, int clauseId, int flags) throws IOException {
    super(searcher, flags, clause);
    
    this.clauseId = clauseId;
    // Stored one below the clause minimum, so a clause minimum of 2 is held as 1.
    this.minimum = clause.getMinimum() - 1;
    
    // build the weight
    BradatoQuery query = clause.getQuery();
    // The child weight always runs in a session and ignores ROOT_SCORE. It drops CHILDREN when
    // there is no rollup, and drops SCORE when the combined boost is zero; for example, a clause
    // boost of 2 times a query boost of 0 gives 0, so SCORE is unset.
    int weightFlags = QueryFlags.SESSION.set(flags);
    weightFlags = QueryFlags.ROOT_SCORE.unset(weightFlags); // children should not respond to this
    weightFlags = rollup == 0 ? QueryFlags.CHILDREN.unset(weightFlags) : weightFlags;
    weightFlags = NumberUtils.isZero(this.getBoost() * query.getBoost()) ? QueryFlags.SCORE.unset(weightFlags) : weightFlags;
    this.weight = query.createWeight(searcher, WeightContext.getInstance(), weightFlags);
    
    // Root scoring follows the incoming flags, while child scoring follows the adjusted flags, so
    // a zero combined boost turns child scoring off.
    this.scoreRootQuery = QueryFlags.ROOT_SCORE.isSet(flags);
    this.scoreChildQuery = QueryFlags.SCORE.isSet(weightFlags);

    // collect flags
    int cf = 0;
    // Facet children are requested when the clause asks for facets or the child weight itself
    // reports FACET_CHILDREN.
    if (this.facet || QueryFlags.FACET_CHILDREN.isSet(this.weight.flags())) {
      cf = QueryFlags.FACET_CHILDREN.set(cf);
    }
    // Flatten takes precedence, so ROLLUP_CHILDREN is set only when flatten is off.
    if (this.flatten) {
      cf = QueryFlags.FLATTEN.set(cf);
    } else if (this.rollup > 0) {
      cf = QueryFlags.ROLLUP_CHILDREN.set(cf);
    }
    this.clauseFlags = cf;
    
    // remoteDocsEnum exists only when child docs are required; getChildDocs(port, doc) and
    // createChildren depend on it and run only under that condition.
    this.requireChildDocs = QueryFlags.FACET_CHILDREN.isSet(clauseFlags) || this.rollup > 0 || this.flatten;
    if (requireChildDocs) {
      this.remoteDocsEnum = new RemoteChildDocs();
    }
    
    // determine outer constraint
    if (clause.mode == JoinMode.OUTER && clause.primaryConstraint != null) {
      this.outerConstraint = new OuterConstraint(searcher, clause.primaryConstraint);
    } else {
      this.outerConstraint = null;
    }
  }
  
  @Override
  public boolean isScoreRequired() {
    return scoreRootQuery || scoreChildQuery;
  }
  
  @Override
  public float getValueForNormalization() throws IOException {
    return weight.getValueForNormalization();
  }

  @Override
  public void normalize(float norm, float topLevelBoost) {
    weight.normalize(norm, topLevelBoost * this.getBoost());
  }

  @Override
  public final boolean isRemote() {
    return true;
  }
  
  @Override
  public final int flags() {
    // The exposed flags always add SESSION and NO_CACHE to the collected clause flags.
    return QueryFlags.SESSION.set(QueryFlags.NO_CACHE.set(clauseFlags));
  }

  @Override
  public final void getChildDocs(RemoteDocConsumer collector, int doc, boolean facet) throws IOException {
    // Docs rejected by the context add nothing to the collector.
    if (context.accept(doc)) {
      if (remoteDocs == null) {
        remoteDocs = this.getChildDocs().clone();
      }
      // seek positions on the first entry, so a do-while is needed to emit that entry before next
      // is called.
      if (remoteDocs.seek(doc)) { 
        do {
          collector.addDoc(remoteDocs.port(), remoteDocs.doc());
        } while (remoteDocs.next());
      }
    }
  }
  
  private ChildDocs getChildDocs() throws IOException {
    if (childDocs == null) {
      childDocs = this.resolveChildDocs();
    }
    return childDocs;
  }

  protected abstract ChildDocs resolveChildDocs() throws IOException;
  
  /**
   * Refills the shared remoteDocsEnum from the session, so each call invalidates what the previous
   * call returned; the result is null when the session reports no child docs.
   */
  private ChildDocs getChildDocs(int port, int doc) throws IOException {
    remoteDocsEnum.reset();
    if (session.getChildDocs(port, this.receiverId, doc, false, remoteDocsEnum) > 0) {
      return remoteDocsEnum;
    } else {
      return null;
    }
  }
  
  @Override
  public final RowEnum createRows(final BradatoSearcher searcher, final RowEnum.View view) throws IOException {
    if (requireChildDocs) {
      // When a deeper clause yields rows, a BranchRowEnum chains to it; otherwise a ClauseRowEnum
      // is used, except in the facet view for clauses that do not request facets.
      final RowEnum nextLevel = weight.rows(searcher, view);
      if (nextLevel != null) {
        return new BranchRowEnum(session, tableId, receiverId, facet, getChildDocs(), nextLevel);
      } else {
        // If requesting a facet row, skip child clauses that do not request facets 
        if (view == RowEnum.View.FACET && !facet) {
          return null;
        } else {
          // No need for BranchRowEnum, since there is no subsequent clause
          return new ClauseRowEnum(session, this.tableId, receiverId, getChildDocs());
        }
      }
    }
    // Clauses that need no child documents contribute no rows.
    return null;
  }
  
  @Override
  public final AttributeCollector createChildren(BradatoSearcher searcher) throws IOException {
    if (this.rollup > 0 && requireChildDocs) {
      final ChildDocs docs = getChildDocs();
      final AttributeCollector nextLevel = weight.children(searcher);
      // A single instance is bound to remoteDocsEnum, so get(port, doc) returns the same object
      // each time, refilled by the call just made.
      final RemoteDocuments remoteChildren = new RemoteDocuments(session, tableId, remoteDocsEnum, -1, rollup, nextLevel);
      
      return new AttributeCollector() {

        @Override
        public ChildDocuments get(int doc) throws IOException {
          // Local lookups build a new RemoteDocuments for each doc over the cached child docs.
          return new RemoteDocuments(RemoteClause.this.session, RemoteClause.this.tableId, docs, doc,
              RemoteClause.this.rollup, nextLevel);
        }
        
        @Override
        public ChildDocuments get(int port, int doc) throws IOException {
          if (RemoteClause.this.getChildDocs(port, doc) != null) {
            return remoteChildren;
          } else {
            return null;
          }
        }
      };
    }
    // null unless the clause rolls up and child docs are required.
    return null;
  }
  
}
