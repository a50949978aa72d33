/*
 * Pairs a query rewritten against a reader with per-session term statistics gathered from that
 * rewrite. valueOf(reader, query) rewrites the query, sets maxDoc and adds reader statistics for
 * every term the rewritten query reports; with no reader, it keeps a null query and empty
 * statistics. The second valueOf reuses an existing rewrite with new statistics, or a null query
 * when there is no base.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.session.SessionFieldStatistics;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public final class RewriteCache {
  private final BradatoQuery           rewrite;
  private final SessionFieldStatistics stats;
    
  public RewriteCache(BradatoQuery rewrite, SessionFieldStatistics stats) {
    this.rewrite = rewrite;
    this.stats   = stats;
  }
  
  public BradatoQuery           getQuery()      { return rewrite; }
  public SessionFieldStatistics getStatistics() { return stats;   }
  
  public static RewriteCache valueOf(CoreReader reader, BradatoQuery query)
      throws IOException {
    if (reader != null) {
      BradatoQuery            rewrite = query.rewrite(reader);
      SessionFieldStatistics stats   = new SessionFieldStatistics();
      stats.setMaxDoc(reader.maxDoc());
      rewrite.extractTerms(new BradatoQuery.ScoreTermCollector() {
        @Override
        public void collect(String field, BytesRef term) throws IOException {
          stats.addTerm(reader, field, term);
        }
      });
      return new RewriteCache(rewrite, stats);
    } else {
      return new RewriteCache(null, new SessionFieldStatistics());
    }
  }

  public static RewriteCache valueOf(RewriteCache base,
                                     SessionFieldStatistics stats) {
    return base != null 
        ? new RewriteCache(base.rewrite, stats)
        : new RewriteCache(null, stats);
  }
}
