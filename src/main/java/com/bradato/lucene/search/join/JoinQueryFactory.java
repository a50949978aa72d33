/*
 * Converts a JoinQuery into a RelationalQuery made of a root query and one ClauseQuery per join
 * clause. For each clause, the ON expression is normalized with the clause alias, and the split
 * methods are called in a fixed order: primary, then foreign (including constants), then
 * equi-join, with any other join comparison used as a fallback. What remains in the list becomes
 * the clause's leftover constraint.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.JoinClause;
import com.bradato.sdk.search.query.JoinMode;
import com.bradato.sdk.search.query.JoinQuery;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class JoinQueryFactory extends QueryConverter<JoinQuery> {

    private List<FieldExpression> getJoinConstraint(JoinClause clause, String name) {
        return JoinFieldUtils.getConstraints(clause.getJoinExpression(), name);
    }
    
    @Override
    public BradatoQuery convert(QueryRegistry reg, JoinQuery src, Locale locale, float boost) throws IOException {
        ConjunctionBuilder rootQuery = new ConjunctionBuilder();
        rootQuery.add(reg.convert(src.getQuery(), locale, boost));
        ClauseQuery[] clauses = new ClauseQuery[src.clauses()];
        for (int i = 0; i < clauses.length; i++) {
            JoinClause clause = src.getClause(i);
            // The default alias equals JoinFieldUtils' foreign clause name, so with no alias set,
            // ".clause" contexts already name the foreign side.
            String alias = clause.getParameter("alias", ".clause");
            ConjunctionBuilder clauseQuery = new ConjunctionBuilder();
            clauseQuery.add(reg.convert(clause.getQuery(), locale, boost));
            // Extract Constraints from join expression
            List<FieldExpression> on = getJoinConstraint(clause, alias);
            FieldExpression primaryConstraint = JoinFieldUtils.getPrimaryConstraint(on);
            // For an inner join, the primary-only filter is applied to the root query and is not
            // passed to the clause.
            if (clause.getMode() == JoinMode.INNER) {
                rootQuery.addFieldFilter(primaryConstraint);
                primaryConstraint = null;
            }
            FieldExpression foreignConstraint = JoinFieldUtils.getForeignConstraint(on);
            if (foreignConstraint != null) {
                clauseQuery.addFieldFilter(foreignConstraint);
            }
            JoinExpression equiJoin = JoinFieldUtils.getEquiJoin(on);
            // A non-equality join comparison is taken only when the list holds no equi-join.
            JoinExpression key = equiJoin == null ? JoinFieldUtils.getJoinExpression(on) : equiJoin;
            
            
            // The items no split method claimed are ANDed here; null if nothing is left.
            FieldExpression constraint = JoinFieldUtils.toConjunction(on);
            clauses[i] = new ClauseQuery(
                    alias,
                    clause, 
                    clauseQuery.getQuery(), 
                    key,
                    primaryConstraint,
                    constraint);
        }
        return new RelationalQuery(src, rootQuery.getQuery(), clauses);
    }
    

}
