/*
 * Shared contract for boolean builders: add converted clauses one at a time, then call getQuery to
 * get the combined query.
 */
package com.bradato.lucene.search.bool;

import com.bradato.lucene.search.query.BradatoQuery;

abstract class BooleanQueryBuilder {

   public abstract void    add(BradatoQuery query);

   public abstract BradatoQuery getQuery();

}
