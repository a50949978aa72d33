package com.bradato.lucene.document.cache;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.LeafReaderContext;

/**
 * TermVectorReader adapter that uses a weak reference to handle contiguous accesses of the same vectors
 * against the same document.
 */
public final class TermVectorCache extends TermVectorReader
{
	private WeakReference<Fields> ref = null;
	private int lastSegmentId = -1;
	private int lastDocId = -1;
	   
	@Override
   public Fields get(LeafReaderContext segment, int docId) throws IOException 
	{
		// ref is non-null whenever the last ids match, because both are assigned together.
		Fields result = lastSegmentId == segment.ord && lastDocId == docId ? ref.get() : null;
		if(result == null) {
			result = segment.reader().getTermVectors(docId);
			lastSegmentId = segment.ord;
			lastDocId = docId;
			if(ref != null) {
				ref.clear();
			}
			// Weakly held so the vectors can be collected between accesses; a cleared reference
			// leads to a reload.
			ref = new WeakReference<Fields>(result); 
		}
		return result;
   }

	@Override
   public void close() 
	{
		if(ref != null) {
			ref.clear();
		}
   }

}
