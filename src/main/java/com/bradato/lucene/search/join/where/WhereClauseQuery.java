/*
 * Joins a root query to a where clause over one join field. The where clause picks which join keys
 * count, and the root query supplies the documents that carry those keys. Rewriting touches only
 * the root query, while traverse gathers flags and tables from both parts. createWeight builds the
 * root weight, fully rewrites and weights every boost query the where clause reports, and passes
 * them, with the searcher's access control, to WhereClauseWeight.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.acl.NullAccessControl;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * The query for holding a where clause, which the context of this
 * query is supplied by the root query.  In other words,
 *
 * root_id:(a b) AND (where root_id:(a c))
 *
 * will turn where root_id:(a c) to return any keys matched
 * by root_id:a OR root_id:c.
 *
 */
public class WhereClauseQuery extends BradatoQuery {
    
    protected String field;
    protected BradatoQuery rootQuery;
    protected WhereClause whereClause;
    
    public WhereClauseQuery(BradatoQuery root, WhereClause where, String field) {
        this.field = field;
        this.rootQuery = root;
        this.whereClause = where;
    }
    
    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException {
        // With a zero boost, no terms are reported. Otherwise only the root query's terms are
        // reported; the where clause adds none here.
        if (getBoost() != 0f) {
            this.rootQuery.extractTerms(collector);
        }
    }

    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables) {
        rootQuery.traverse(flags, tables);
        whereClause.traverse(flags, tables);
        // The weight marks matches in one bitset spanning the whole index, not one per segment, so
        // the query must be flagged as multi-segment.
        flags.add(QueryFlags.MULTI_SEGMENT);
    }

    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException {
        BradatoQuery r = rootQuery.rewrite(reader);
        // This is an identity comparison. Returning this when the root is unchanged lets a
        // caller's rewrite loop stop.
        if(rootQuery != r) {
            // The rewritten root goes on a copy, so this instance is left unchanged.
            WhereClauseQuery q = clone();
            q.rootQuery = r;
            return q;
        } else {
            return this;
        }
    }

    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        // If we are coming from an BradatoSearcher, retain the ACLs
        AccessControlContext acl = searcher instanceof BradatoSearcher ? ((BradatoSearcher)searcher).getAccessControl() : NullAccessControl.getInstance();
        // The root weight is built first. WhereClauseWeight later runs it as a search to find the
        // root documents' join keys.
        BradatoWeight weight = rootQuery.createWeight(searcher, flags);
        
        // Collect the boost scorers
        ArrayList<BradatoQuery> boosts = new ArrayList<>();
        whereClause.collectBoosts(boosts);
        
        BradatoWeight[] boostWeight = new BradatoWeight[boosts.size()];
        for(int i = 0; i < boostWeight.length; i++) {
            BradatoQuery boostQuery = boosts.get(i);
            
            // Force a rewrite so that we have everything up front
            BradatoQuery rewrite = boostQuery.rewrite(searcher.getIndexReader());
            // Each query is rewritten until rewrite returns the same instance. For example, if A
            // rewrites to B and B to itself, the loop stops at B.
            while(rewrite != boostQuery) {
                boostQuery = rewrite;
                rewrite = boostQuery.rewrite(searcher.getIndexReader());
            }
            
            // Make the weight
            boostWeight[i] = boostQuery.createWeight(searcher, flags);
        }

        return new WhereClauseWeight(acl, this, weight, boostWeight);
    }

    @Override
    public String toString(String defaultField) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("LEFTJOIN(").append(this.rootQuery.toString(defaultField));
        buffer.append(", ").append(this.whereClause.toString(defaultField));
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    public int hashCode() {
        // The field is neither hashed nor compared in equals, so queries that differ only by field
        // are treated as equal.
        return rootQuery.hashCode() ^ whereClause.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof WhereClauseQuery && super.equals(o)) {
            WhereClauseQuery other = ((WhereClauseQuery) o);
            return rootQuery.equals(other.rootQuery) && whereClause.equals(other.whereClause);
        }
        return false;
    }

    @Override
    public WhereClauseQuery clone() {
        return (WhereClauseQuery) super.clone();
    }
}
