package com.bradato.lucene.document.cache;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.LeafReaderContext;

/**
 * Implementations fetch term vectors per document and release any cached state on close.
 */
public abstract class TermVectorReader implements Closeable
{
	/**
	 * Retrieves the term vectors for a given document in a leaf reader context.
	 * @param segment Segment to load from.
	 * @param docId Document ordinal to load.
	 * @return Term vector block for the document.
	 */
   public abstract Fields get(LeafReaderContext segment, int docId) throws IOException;	
}
