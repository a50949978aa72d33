/*
 * Abstract cursor over join keys and their documents: steps through keys and, for each, seeks
 * children or parents, steps documents, and marks or resets a position.
 */
package com.bradato.lucene.search.join;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

abstract class JoinTerms {
	
	public abstract BytesRef key();
	public abstract boolean nextKey() throws IOException;
	
	public abstract int seekChildren();
	public abstract int seekParents();
	
	public abstract boolean nextDoc() throws IOException;
	
	public abstract int port();
	public abstract int doc();
	
	public abstract float score();
	
	public abstract void mark();
	public abstract void reset();

}
