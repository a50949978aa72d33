/*
 * A variance aggregate whose result is passed through a square root.
 */
package com.bradato.lucene.document.aggregate;

final class StandardDeviation extends Variance {
	public StandardDeviation(final long adjust) {
		super(adjust);
	}
	
	@Override
	protected double apply(final double variance) {
		return Math.sqrt(variance);
	}
}
