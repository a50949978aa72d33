/*
 * A scope that marks a match at maximum depth: it opens match markup unless already inside a
 * match, then the named scope if it has a name, and closes them in reverse order.
 */
package com.bradato.lucene.document.highlight;

public final class MatchScope extends Scope {
	public MatchScope(String name, int startOffset, int endOffset) {
		super(name, startOffset, endOffset, Integer.MAX_VALUE);
	}

	@Override
	protected void startScope(Encoder output, boolean inMatch) {
		if (!inMatch) output.startMatch();
		if (this.name != null) output.startScope(this.name);
	}
	
	@Override
	protected void endScope(Encoder output, boolean inMatch) {
		if (this.name != null) output.endScope(this.name);
		if (!inMatch) output.endMatch();
	}
	
	@Override
	protected boolean isMatch() {
		return true;
	}
}
