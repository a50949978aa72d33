package com.bradato.lucene.search.row;

import java.io.IOException;

/**
 * Assemble documents into tree like structures.
 */
public interface TreeCollector {

	/**
	 * Collect docs
	 * 
	 * @param parentDoc
	 * @param level
	 * @param doc
	 * @throws IOException
	 */
	public void addDoc(final int parentDoc, final int level, final int doc) throws IOException;
	
}
