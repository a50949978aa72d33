package com.bradato.lucene.search.row;

import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.query.BradatoWeight;

import java.io.IOException;

/**
 * Provides a default implementation for collecting docs in row order.
 * The rows are collected in a flat array sized for the maximum number of rows.
 */
public class DefaultRowCollector extends RowCollector {

	private final RowContext rowContext;
	private final int[] rows, ports;
	private final float[] scores;
	protected final RowDocs currentRow;
	protected final int[] currentDocs;
	protected final int[] currentPorts;
	private long totalRows = 0;
	private final int columns;
    private int rowid = 0;
    
    /**
     * Creates a new collector for the specified row enumerator. Only the first maxRows
     * rows are kept; all rows are counted.
     */
	public DefaultRowCollector(final QuerySearcher searcher, final RowEnum nodes, final int maxRows) throws IOException {
    	super(searcher, nodes);
    	this.rowContext = nodes.getRowContext(this);
    	// One column per depth level, from 0 to maxDepth inclusive.
    	this.columns = this.maxDepth + 1;
		this.scores = new float[maxRows];
		// Rows are stored flat: row r, column c is at r*columns + c; e.g. 3 columns puts row 2 at
		// offsets 6 to 8.
		this.rows = new int[maxRows * columns];
		this.ports = new int[maxRows * columns];
		this.currentRow = new RowDocs(columns);
		this.currentDocs = currentRow.docs;
		this.currentPorts = currentRow.ports;
	}
	
	@Override
	public final void setRowDoc(final int depth, final int port, final int doc) {
		currentPorts[depth] = port;
		currentDocs[depth] = doc;
	}
	
	@Override
	public final void clearRowDoc(final int depth) {
		currentDocs[depth] = -1;
	}

	@Override
	public void flushRow(final float score) throws IOException {
		// Rows beyond maxRows are dropped but still counted in totalRows.
		if (rowid < scores.length) {
			final int offset = rowid*columns;
			scores[rowid] = score;
			for (int ii = 0; ii < columns; ++ii) {
				rows[offset + ii] = currentDocs[ii];
				ports[offset + ii] = currentPorts[ii];
			}
			++rowid;
		}
		totalRows++;
	}

	// Defined final so that it can't be overridden
	@Override
	public final void collect(final QuerySearcher searcher, final BradatoWeight weight, final SearchDocs docs) throws IOException {
		final AttributeCollector attrs = weight.children(searcher);
		// The total may exceed the rows added, since only the first maxRows were kept.
		docs.setTotalRows(totalRows);
		docs.startRowDocs(rowContext, rowid);
		for (int hit = 0; hit < rowid; ++hit) {
			final int offset = hit*columns;
			final RowDocs row = new RowDocs(columns);
			row.set(ports, rows, hit*columns);
			setChildren(attrs, row);
			docs.add(scores[hit], row);
		}
	}

}
