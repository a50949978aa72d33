/*
 * Evaluates, sorts and builds arguments for a clause-context expression by passing its inner
 * expression through, with the clause name mattering only for sorting and argument building.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.ClauseProducer;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.ClauseContext;

import java.io.IOException;

public class ClauseContextFactory extends FieldExpressionFactory<ClauseContext> {

  /**
   * The clause name plays no part here; the inner expression is evaluated straight from the
   * document context.
   */
  @Override
  public FieldBuffer eval(DocumentContext context, ClauseContext input) throws IOException {
    return context.eval(input.getExpression());
  }

  @Override
  public SortComparator toSortComparator(BradatoSearcher searcher, SortInfo sort, ClauseContext expr, boolean asc, Sort.NullSortOrder nulls) throws IOException {
    // For the root clause we compare directly on the inner expression
    if(".root".equals(expr.getClauseName())) {
      return FieldExpressions.getDirectComparator(searcher, sort, expr.getExpression(), asc, nulls);
    }

    // For all other expression types, execute normally
    return super.toSortComparator(searcher, sort, expr, asc, nulls);
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, ClauseContext expr) throws IOException {
    // setClauseContext hands back the active clause producer; the finally block reinstates it even
    // when createArgument throws, so nested clause contexts unwind in order and later arguments
    // are not built under this clause.
    ClauseProducer previous = document.setClauseContext(expr.getClauseName());
    try {
      return document.createArgument(expr.getExpression());
    }
    finally {
      document.restoreClauseContext(previous);
    }
  }

}
