/*
 * Chains two row enumerators so their columns sit side by side, and the depth of the chain is the
 * sum of both depths. valueOf folds a list from right to left into nested pairs. optimize rebuilds
 * a pair and drops any side that optimizes to null. resolve makes base emit into next, which emits
 * into the final row sink. seek and facet go to both sides, and flushRow goes to base alone.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.document.DocumentBuilder;

import java.io.IOException;
import java.util.List;

public final class CartesianEnum extends RowEnum {
	
	private final RowEnum base;
	private final RowEnum next;

	private CartesianEnum(final RowEnum base, final RowEnum next) {
		this.base = base;
		this.next = next;
	}
	
	@Override
	public int getDepth() {
		return base.getDepth() + next.getDepth();
	}
	
	@Override
	public RowEnum optimize(final DocumentBuilder context) {
		final RowEnum a = base.optimize(context);
		final RowEnum b = next.optimize(context);
		if (a == null) return b;
		else if (b == null) return a;
		return new CartesianEnum(a, b);
	}

	// The base enum feeds its rows into the next enum, which feeds the row sink.
	@Override
	public void resolve(final RowSink docSink, final RowSink rowSink, final RowContext context, final int offset) {
		base.resolve(docSink, next, context, offset);
		// The columns of next start after those of base. For example, offset 0 with a base depth
		// of 2 places next at column 2.
		next.resolve(docSink, rowSink, context, offset + base.getDepth());
	}

	@Override
	public void seek(final int port, final int root) throws IOException {
		base.seek(port, root);
		next.seek(port, root);
	}

	@Override
	public void flushRow(final float score) throws IOException {
		base.flushRow(score);
	}

	@Override
	public void facet(final TreeCollector sink, final int port, final int root) throws IOException {
		base.facet(sink, port, root);
		next.facet(sink, port, root);		
	}
	
	public static RowEnum valueOf(final List<RowEnum> value) {
		if (value == null || value.size() == 0) return null;
		else if (value.size() == 1) return value.get(0);
		final RowEnum[] block = value.toArray(new RowEnum[value.size()]);
		RowEnum next = block[block.length - 1];
		// For a list [A, B, C], this builds CartesianEnum(A, CartesianEnum(B, C)).
		for (int ii = block.length - 2; ii >= 0; --ii) {
			next = new CartesianEnum(block[ii], next);
		}
		return next;		
	}
}
