/*
 * Base for single-field queries that stores an annotation op and query for FieldWeight to copy and
 * use in explanations; traverse is final and empty, so these queries report no flags or tables.
 */
package com.bradato.lucene.search.query;

import com.bradato.lucene.search.QueryFlags;

import java.util.Set;

public abstract class FieldQuery extends BradatoQuery
{
    protected String annotatedOp = null;
    /**
     * FieldWeight copies these at construction, so annotate must be called before createWeight to
     * have any effect.
     */
    protected Object annotatedQuery = null;
    

    public abstract String getField();


    @Override
    public void annotate(String op, Object query)
    {
        this.annotatedOp = op;
        this.annotatedQuery = query;
    }
    

    @Override
    public final void traverse(Set<QueryFlags> flags, Set<String> tables)
    {
        
    }
}
