package com.bradato.lucene.search;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentReader;
import com.bradato.lucene.search.attributes.ChildDocuments;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.util.DocIdList;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.util.ArrayUtil;

/**
 * Search results held as scored document ids, row documents or group documents.
 * 
 */
public class SearchDocs {
  private DocIdList[] docList;
  private long totalRows = 0L;
  private float maxScore = 0;
  private Dimension[] dimensions = null;
  private float[] scores = null;
  private String[][] sortValues = null;
  private RowDocs[] rowDocs = null;
  private RowContext rowContext = null;
  private SearchDocument[] groupDocs = null;
  private Map<String, FacetResponse> facets = null;
  private int[] docids = null;
  private ChildDocuments[] documents = null;
  private boolean collapseDescending = false;
  private String[] collapseKeys = null;
  private String[] collapseSorts = null;
  private int groupCount = 0;
  private int rows = 0;
  private QueryExplain explain = null;
  
  public QueryExplain getExplain() {
    return explain;
  }

  public void setExplain(QueryExplain explain) {
    this.explain = explain;
  }
  
  public void addFacet(FacetResponse facet) {
    if (facets == null) {
      facets = new HashMap<>();
    }
    facets.put(facet.getName(), facet);
  }
  
  public FacetResponse getFacet(String name) {
    return facets != null ? facets.get(name) : null;
  }
  
  public long getTotalRows() {
    return totalRows;
  }

  public void setTotalRows(long totalRows) {
    this.totalRows = totalRows;
  }

  public float getMaxScore() {
    return maxScore;
  }

  public void setMaxScore(float maxScore) {
    this.maxScore = maxScore;
  }
  
  /**
   * Must follow startScoreDocs, which allocates docids; the array is sized to docids' current
   * capacity.
   */
  public void enableChildren() {
    if (documents == null) {
      documents = new ChildDocuments[docids.length];
    }
  }
  
  /**
   * Must follow the start call that allocates scores, and come before any add with sort values, or
   * that add fails on a null array.
   */
  public void enableSort() {
    if (sortValues == null) {
      sortValues = new String[scores.length][];
    }
  }
  
  public void startGroupDocs(int count) {
    // Grows capacity past the old count plus the incoming count, leaving room so repeated calls
    // rarely copy. Sort values grow with it when enabled.
    final int newSize = ArrayUtil.oversize(groupCount + count, 8);
    if (groupDocs == null) {
      groupDocs = new SearchDocument[newSize];
      scores = new float[newSize];
    } else if (groupDocs.length < newSize) {
      scores = Arrays.copyOf(scores, newSize);
      groupDocs = Arrays.copyOf(groupDocs, newSize);
      if (sortValues != null) {
        sortValues = Arrays.copyOf(sortValues, newSize);
      }
    }
  }
  
  /**
   * No bounds check: callers must reserve room first with startGroupDocs.
   */
  public void addGroup(float score, SearchDocument doc) {
    scores[groupCount] = score;
    groupDocs[groupCount] = doc;
    ++groupCount;
  }
  
  public void addGroup(float score, SearchDocument doc, String[] sortvals) {
    scores[groupCount] = score;
    groupDocs[groupCount] = doc;
    sortValues[groupCount] = sortvals;
    ++groupCount;
  }
  
  public void startScoreDocs(int count) {
    final int newSize = ArrayUtil.oversize(rows + count, 8);
    if (docids == null) {
      docids = new int[newSize];
      scores = new float[newSize];
    } else if (docids.length < newSize) {
      docids = Arrays.copyOf(docids, newSize);
      scores = Arrays.copyOf(scores, newSize);
      if (sortValues != null) {
        sortValues = Arrays.copyOf(sortValues, newSize);
      }
      if (documents != null) {
        documents = Arrays.copyOf(documents, newSize);
      }
    }
  }
  
  public void startRowDocs(RowContext context, int count) {
    final int newSize = ArrayUtil.oversize(rows + count, 8);
    this.rowContext = context;
    if (rowDocs == null) {
      scores = new float[newSize];
      rowDocs = new RowDocs[newSize];
    } else if (rowDocs.length < newSize) {
      scores = Arrays.copyOf(scores, newSize);
      rowDocs = Arrays.copyOf(rowDocs, newSize);
      if (sortValues != null) {
        sortValues = Arrays.copyOf(sortValues, newSize);
      }
    }
  }
  
  /**
   * Every add overload writes at the current row count without checking capacity, so a matching
   * start call must reserve room first, and the optional arrays used must be enabled.
   */
  public int add(int doc, float sc) {
    final int rowid = rows;
    docids[rowid] = doc;
    scores[rowid] = sc;
    rows += 1;
    return rowid;
  }
  
  public int add(float sc, RowDocs row) {
    final int rowid = rows;
    scores[rowid] = sc;
    rowDocs[rowid] = row;
    rows += 1;
    return rowid;
  }
  
  public int add(float sc, RowDocs row, String[] sortvals) {
    final int rowid = rows;
    scores[rowid] = sc;
    rowDocs[rowid] = row;
    sortValues[rowid] = sortvals;
    rows += 1;
    return rowid;
  }
  
  /**
   * Sets no score; the score slot keeps its old value, zero when newly allocated.
   */
  public int add(RowDocs row) {
    final int rowid = rows;
    rowDocs[rowid] = row;
    rows += 1;
    return rowid;
  }
  
  public int add(int doc, float sc, String[] sortvals) {
    final int rowid = rows;
    docids[rowid] = doc;
    scores[rowid] = sc;
    sortValues[rowid] = sortvals;
    rows += 1;
    return rowid;
  }
  
  public int add(int doc, float sc, ChildDocuments children) {
    final int rowid = rows;
    docids[rowid] = doc;
    scores[rowid] = sc;
    documents[rowid] = children;
    rows += 1;
    return rowid;
  }
  
  public int add(int doc, float sc, String[] sortvals, ChildDocuments children) {
    final int rowid = rows;
    docids[rowid] = doc;
    scores[rowid] = sc;
    sortValues[rowid] = sortvals;
    documents[rowid] = children;
    rows += 1;
    return rowid;
  }
  
  /**
   * Trims the score-doc arrays to the rows actually added, so their lengths then equal size(). Row
   * and group arrays are left at full capacity.
   */
  public void close() {
    if (docids != null && rows < docids.length) {
      docids = Arrays.copyOf(docids, rows);
      scores = Arrays.copyOf(scores, rows);
      if (documents != null) {
        documents = Arrays.copyOf(documents, rows);
      }
      if (sortValues != null) {
        sortValues = Arrays.copyOf(sortValues, rows);
      }
    }
  }
  
  public boolean isCollapseEnabled() {
    return collapseKeys != null;
  }
  
  public boolean isCollapseDescending() {
    return collapseDescending;
  }
  
  /**
   * Returns null when no score docs are allocated; the array has the current docids capacity.
   */
  public String[] enableCollapseKeys() {
    if (collapseKeys == null && docids != null) {
      collapseKeys = new String[docids.length];
    }
    return collapseKeys;
  }
  
  public String[] enableCollapseSort(boolean descending) {
    collapseDescending = descending;
    if (collapseSorts == null && docids != null) {
      collapseSorts = new String[docids.length];
    }
    return collapseSorts;
  }
  
  public String[] getCollapseKeys() {
    return collapseKeys;
  }

  public String[] getCollapseSorts() {
    return collapseSorts;
  }
  
  /**
   * Dimensional faceting results.
   * 
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="Eq", justification="comparison for ordering only")
  public static final class Dimension implements Comparable<Dimension> {
    private final String key;
    private long totalRows;
    private float score;
    private int startOffset;
    private int endOffset;

    /**
     * Create the dimension with just the name/key.
     * 
     * @param key The key for the dimension
     */
    public Dimension(String key) {
      this.key = key;
    }

    /**
     * Create the dimension and take the total rows and max score from the given results.
     * @param key The key for the dimension
     * @param docs The results from which the total rows and score are taken.
     * @param startOffset The start offset of the dimension's documents.
     * @param endOffset The end offset of the dimension's documents.
     */
    public Dimension(String key, SearchDocs docs, int startOffset, int endOffset) {
      this.key = key;
      this.totalRows = docs.getTotalRows();
      this.score = docs.getMaxScore();
      this.startOffset = startOffset;
      this.endOffset = endOffset;
    }

    public int size() {
      return endOffset - startOffset;
    }
    
    /**
     * Get the dimensional key/name.
     * 
     * @return The key
     */
    public String getKey() {
      return key;
    }
    
    /**
     * Gets the maximum score for documents in this dimension.
     * 
     * @return The maximum score
     */
    public float getMaxScore() {
      return score;
    }

    public void setMaxScore(float maxScore) {
      this.score = maxScore;
    }

    /**
     * Gets the total number of rows matching in this dimension.
     * 
     * @return The number of docs.
     */
    public long getTotalRows() {
      return totalRows;
    }
    
    public void setTotalRows(long total) {
      totalRows = total;
    }
    
    public int getStartOffset() {
      return startOffset;
    }

    public void setStartOffset(int offset) {
      this.startOffset = offset;
    }
    
    public int getEndOffset() {
      return endOffset;
    }

    public void setEndOffset(int offset) {
      this.endOffset = offset;
    }

    @Override
    public int compareTo(Dimension other) {
      // Compares other with this so that sorting puts the highest score first.
      return Float.compare(other.score, this.score);
    }

    @Override
    public String toString() {
      return String.format("key=%s, score=%.4f, rows=%d, start=%d, end=%d", 
          key, score, totalRows, startOffset, endOffset);
    }
  }
  
  /**
   * Gets the dimension results.
   * 
   * @return The list of dimensions
   */
  public Dimension[] getDimensions() {
    return dimensions;
  }
  
  public void setDimensions(Dimension[] val) {
    dimensions = val;
  }
  
  
  /**
   * Gets the number of docs available. 
   * 
   * @return the number of docs
   */
  public int size() {
    // Group results take precedence: once group docs exist, size is the group count, not the row
    // count.
    return groupDocs != null ? groupCount : rows;
  }
  
  /**
   * Returns the specified lucene doc.
   */
  public int doc(int index) {
    return docids[index];
  }
  
  /**
   * Gets whether the result is valid for the given number of rows.
   * 
   * @param searcher
   * @param rows
   * @return true if the result can be used.
   */
  public boolean isValid(BradatoSearcher searcher, long rows) {
    // Does the search have no results?
    if (docids == null) {
      return rows == 0;
    } else if (totalRows == 0L || rows == 0) {
      return true;
    } else if (totalRows < rows) {
      // valid if all matching documents are held
      return totalRows <= docids.length;
    } else {
      // valid if at least the requested number of documents is held
      return rows <= docids.length;
    }
  }
  
  public DocIdList[] getDocIdList() {
    return docList;
  }
  
  public void setDocIdList(DocIdList[] list) {
    docList = list;
  }
  
  public int[] getDocIds() {
    return docids;
  }
  
  public float[] getScores() {
    return scores;
  }
  
  public boolean isSorted() {
    return sortValues != null;
  }
  
  public String[][] getSortValues() {
    return sortValues;
  }
  
  public ChildDocuments[] getDocuments() {
    return documents;
  }
  
  public ChildDocuments getDocument(int index) {
    return documents == null ? null : documents[index];
  }
  
  public float getScore(int index) {
    return scores[index];
  }
  
  public String[] getSortVector(int index) {
    return sortValues[index];
  }
  
  public RowDocumentBuilder rowBuilder(DocumentBuilder builder) throws IOException {
    // Without a row context, results are score docs, and the default context resolves them.
    if (rowContext == null) {
      return RowContext.getDefault().resolve(builder);
    }
    return rowContext.resolve(builder);
  }
  
  /**
   * Flatten existing documents or scoring results into row results.
   * @param builder The row builder
   * @throws IOException
   */
  public void addAll(DocumentBuilder builder) throws IOException {
    final int size = size();
    final RowDocumentBuilder rowBuilder = this.rowBuilder(builder);
    // Uses the same test as rowBuilder: without a context, rows come from docids and child
    // documents; with one, they come from rowDocs.
    if (rowContext == null) {
      for (int i = 0; i < size; ++i) { 
        builder.addScore(scores[i]);
        builder.addConstants();
        rowBuilder.addResultFields(0, docids[i]);
        final ChildDocuments children = getDocument(i);
        if (children != null) {
          children.aggregate(rowBuilder);
        }
        builder.flush();
      }
    } else {
      for (int i = 0; i < size; ++i) { 
        builder.addScore(scores[i]);
        builder.addConstants();
        rowBuilder.addResultFields(rowDocs[i]);
        builder.flush();
      }
    }
  }
  
  /**
   * Gets the document result.
   *
   * @param reader Document factory
   * @param rowBuilder Row document builder
   * @param i document offset
   * @return the document result.
   * @throws IOException I/O exception
   */
  public SearchDocument get(DocumentReader reader, RowDocumentBuilder rowBuilder, int i) throws IOException {
     // Group docs take priority, then score docs when there is no row context, and row docs
     // otherwise.
     return (groupDocs != null) ? groupDocs[i] : rowContext == null ? reader.get(rowBuilder, docids[i], scores[i], 
         getDocument(i)) : reader.get(rowBuilder, rowDocs[i], scores[i]);
  }
}
