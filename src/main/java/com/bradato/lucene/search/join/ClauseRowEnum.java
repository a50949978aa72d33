/*
 * Expands each root into one output row per child document from one joined table when a result set
 * is flattened, and feeds those child docs into facet trees. resolve must run before seek, and
 * seek before flushRow. Child docs come from the local list when the port is local; otherwise they
 * are fetched through the session into a single reused buffer.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.RowSink;
import com.bradato.lucene.search.row.TreeCollector;
import com.bradato.lucene.session.Session;

import java.io.IOException;

/**
 * A rows enum for planning the flattening of a joined resultset.
 */
public final class ClauseRowEnum extends RowEnum {
	
	private final int tableId;
	
	private final Session session;
	
	private final int receiverId;
	
	private final ChildDocs localDocs;
	
	private final RemoteChildDocs remoteDocs = new RemoteChildDocs();
	
	private final int localPort;	
	
	private int columnOffset;
	
	private RowSink rowSink;
	
	private RowSink docSink;
	
	private int nextDoc;
	
	private ChildDocs docs;
		
	public ClauseRowEnum(Session session, int tableId, int receiverId, ChildDocs localDocs) {
		this.tableId = tableId;
		this.session = session;
		this.localPort = session != null ? session.getLocalPort() : 0;
		this.receiverId = receiverId;
		this.localDocs = localDocs;
	}

	@Override
	public RowEnum optimize(DocumentBuilder context) {
		// Returns null when the document builder requests no field from this table, signalling
		// that this enum is not needed.
		if(context.fieldCount(this.tableId) != 0) {
			return this;
		} else {
			return null;
		}
	}
	
	@Override
	public int getDepth() {
		return 1;
	}

	@Override
	public void resolve(RowSink docSink, RowSink rowSink, RowContext context, int offset) {
		this.docSink = docSink;
		this.rowSink = rowSink;
		this.columnOffset = offset;
		context.add(this.tableId, offset);
	}
	
	private ChildDocs getChildDocs(int port, int root, boolean facet) throws IOException {
		if(port == this.localPort) {
			return this.localDocs;
		} else {
			// The one remote buffer is reset and refilled on each call, so a returned remote list
			// is valid only until the next call.
			this.remoteDocs.reset();
			this.session.getChildDocs(port, this.receiverId, root, facet, this.remoteDocs);
			return this.remoteDocs;
		}
	}

	@Override
	public void seek(int port, int root) throws IOException {
		this.nextDoc = root;
		this.docs = getChildDocs(port, root, false);
	}

	@Override
	public void flushRow(float score) throws IOException {
		// With children, one row is flushed per child with that child's doc set at this column,
		// and the column is cleared afterwards. With no children, a single row is flushed without
		// setting the column, so the root still appears.
		if(this.docs.seek(this.nextDoc)) {
			do {
				this.docSink.setRowDoc(this.columnOffset, this.docs.port(), this.docs.doc());
				this.rowSink.flushRow(score);
			} while(this.docs.next());
			this.docSink.clearRowDoc(this.columnOffset);
		} else {
			this.rowSink.flushRow(score);
		}
	}

	@Override
	public void facet(TreeCollector sink, int port, int root) throws IOException {
		ChildDocs cd = getChildDocs(port, root, true);
		if(cd.seek(root)) {
			do {
				sink.addDoc(this.tableId, cd.port(), cd.doc());
			} while(cd.next());
		}
	}
}
