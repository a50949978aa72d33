package com.bradato.lucene.search.groupby;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Defines a row context to write group rows to a SearchDocument.
 * <p>
 * SERIALIZATION: When a group is flushed, it's state can be saved and later
 * restored. The final result state of a group can be saved and loaded separately.
 */
public final class SelectGroupContext implements GroupContext {

  /**
   * Top-level select fields.
   */
  protected final DocumentBuilder builder;

  /**
   * The table ids of the row context.
   */
  protected final int[] tableIds;

  /**
   * Row and group flush sinks.
   */
  protected Flushable rowSink = null;
  /**
   * Both sinks are resolved once, in the constructor, from the builder.
   */
  protected Flushable groupSink = null;

  /**
   * Builder for the row result fields, resolved on compile.
   */
  private RowDocumentBuilder rowBuilder = null;
  
  /**
   * Reference to the row context from which this group was built 
   */
  private final RowContext rowContext;

  /**
   * Require a group by field list.
   *
   * @param rowContext The row context to compile
   * @param select Group select expressions.
   * @throws java.io.IOException If the sinks cannot be resolved.
   */
  public SelectGroupContext(RowContext rowContext, DocumentBuilder select)
          throws IOException {

    this.builder = select;
    this.tableIds = rowContext.getTableIds();
    
    this.rowContext = rowContext;
    // resolve the row and group sinks
    rowSink = Flushables.resolve(builder.getRawRowSink());
    // Resolved sinks are flushed after each row and each group.
    groupSink = Flushables.resolve(builder.getRawGroupSink());
  }

  @Override
  public GroupContext compile() throws IOException {
    // resolve all the fields
    rowBuilder = rowContext.resolve(builder);
    // addRow uses rowBuilder, so compile must run before any rows are added.
    return this;
  }

  @Override
  public DocumentBuilder builder() {
    return builder;
  }

  /**
   * Save FINAL group state.
   *
   * @param output Stream.
   * @throws IOException
   */
  @Override
  public void saveResult(DataOutput output) throws IOException {
    builder.saveResult(output);
  }

  /**
   * Load FINAL group state.
   *
   * @param input Stream.
   * @throws IOException
   */
  @Override
  public void loadResult(DataInput input) throws IOException {
    // FINAL state is handled separately from the incremental save/add pair.
    builder.loadResult(input);
  }

  /**
   * Save INCREMENTAL group state.
   * <p>
   * TODO: this implementation is ok for simple data types but DocumentBuilders
   * with complex data types will need to manage build collection state in
   * order to append them.
   *
   * @param output Stream.
   * @throws IOException
   */
  @Override
  public void save(DataOutput output) throws IOException {
    // The builder is not responsible for the collate arguments so no
    // state has to be saved or restored
    builder.saveState(output);
  }

  /**
   * Load INCREMENTAL group state.
   *
   * @param input Stream.
   * @throws IOException
   */
  @Override
  public void add(DataInput input) throws IOException {
    // Incremental state is merged into the current group rather than replacing it.
    builder.addState(input);
  }

  @Override
  public void startGroup(float score, BytesRef key) throws IOException {
    // prepare all fields
    builder.addScore(score);
    // Score and key go into the builder before any row is added.
    builder.addGroupKey(key);
  }

  @Override
  public void addRow(RowDocs result) throws IOException {
    rowBuilder.addResultFields(result);
    // The row sink is flushed after every row so per-row fields are folded in before the next row
    // overwrites them.
    rowSink.flush();
  }

  @Override
  public boolean flushGroup() throws IOException {
    groupSink.flush();
    // This context always keeps the group. Filtering contexts that wrap it may return false.
    return true;
  }

  @Override
  public SearchDocument getDocument() throws IOException {
    return builder.getFields();
  }

  @Override
  public void reset() {
    // Clears only the builder. The resolved sinks and rowBuilder are kept for the next group.
    builder.clear();
  }

  @Override
  public void close() {
    // Unused
  }
}
