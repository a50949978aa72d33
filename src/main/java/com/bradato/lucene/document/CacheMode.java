package com.bradato.lucene.document;

/**
 * Defines strategies for getting document fields, each with tradeoffs. These can all be mixed and matched.
 *
 * The first set of attributes affect how matched or scored documents are handled (tree, sql, or sort).
 * In a scoring or non-scoring search without descendents, the impact is minimal. However, with descendents,
 * it requires building a tree of matching or scored documents.
 *
 * Each mode can be combined with any of the data sources (stored, realtime, or termVectors).
 */
public enum CacheMode {
  /**
   * Scoring and matching documents are tracked using in a tree structure. Best for retrieving
   * large groups of top level documents with large groups of stored children.
   */
  TREE {
    // TREE combines tree tracking with document caching.
    public boolean isTree() { return true; }
    public boolean isCacheDocs() { return true; }
  },
  /** Stores rows for all operations. Good for retrieving few documents with few children. */
  TREE_ROW {
    // Row caching has no link to scoring or matching documents.
    public boolean isCacheRows() { return true; }
    public boolean isTree() { return true; }
  },
  /**
   * Like {@link #TREE}, but does not cache documents.
   */
  TREE_NO_CACHE {
    // Tree tracking without any caching.
    public boolean isTree() { return true; }
  },
  /**
   * Like {@link #TREE}, uses a different data structure with more object allocations,
   * but should be better in cases where data structure is very sparse or particularly
   * dense.
   */
  SQL {
    public boolean isCacheDocs() { return true; }
  },
  /**
   * Like {@link #TREE_ROW}, uses a different data structure with more object allocations,
   * but should be better in cases where data structure is very sparse or particularly
   * dense.
   */
  SQL_ROW {
    public boolean isCacheRows() { return true; }
  },
  /**
   * Stores rows and groups resulting fields by alias, significantly reducing the cost of
   * fetching row fields. Adds requesting groups to rows. Good for many fields in groups.
   */
  SQL_GROUP {
    public boolean isCacheRows() { return true; }
    public boolean isCacheFields() { return true; }
  },
  /**
   * Like {@link #TREE_NO_CACHE}, uses a different data structure with fewer object allocations,
   * but should be better in cases where data structure is very sparse or particularly
   * dense.
   */
  SQL_NO_CACHE,
  /**
   * Stores sorted rows and document fields, reducing the cost of sorting. Always caches
   * document fields. Good for sorting many distinct documents with many group by fields.
   */
  SORT_ROW {
    // Only SORT_ROW and SORT_FIELD set isCacheSort, and each also sets isCacheFields.
    public boolean isCacheRows() { return true; }
    public boolean isCacheFields() { return true; }
    public boolean isCacheSort() { return true; }
  },
  /**
   * Stores rows and groups resulting fields by alias, significantly reducing the cost of
   * fetching row fields. Good for many fields in groups.
   */
  GROUP_ROW {
    public boolean isCacheRows() {return true; }
    public boolean isCacheFields() { return true; }
  },
  /**
   * Caches all fields for the matched document. It is guaranteed to retrieve the document
   * with all fields only once. This is good for retrieving a small number of documents with a large
   * number of fields.
   */
  FIELD {
    public boolean isCacheFields() { return true; }
  },
  /**
   * Like {@link #FIELD}, but sorts all fields for later retrieval if a new document is
   * requested. This reduces the number of docIds the field reader must buffer and allows
   * the field reader to fetch chunks serially rather than randomly from disk.
   */
  SORT_FIELD {
    public boolean isCacheFields() { return true; }
    public boolean isCacheSort() { return true; }
  };
  
  /** Scoring and matching documents are tracked in a tree structure. */
  public boolean isTree() { return false; }
  
  /** Document management is performed through cached scoring or matching documents. */
  public boolean isCacheDocs() { return false; }
  
  /**
   * Document management is performed through rows, which have no relation to scoring or
   * matching documents.
   */
  public boolean isCacheRows() { return false; }
  
  /**
   * Stored and RTF fields from all sources are cached to a specific matching or scoring
   * context.
   */
  public boolean isCacheFields() { return false; }
  
  /** Cached stored and RTF fields are sorted by document field number. */
  public boolean isCacheSort() { return false; }
}
