/*
 * Rebuilds documents through CoreReader.doc and remembers the last segment ordinal and document id
 * it loaded. A repeated request for the same document is answered from the held reference instead
 * of reading storage again. Loading any other document clears the previous reference and replaces
 * it.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.index.CoreReader;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Field reader implementation that reconstitutes documents using the base lucene storage layer.
 */
public final class StoredFieldReader extends FieldReader
{
   private final CoreReader reader;
   private final boolean cacheable;
   /**
    * Stays null until the first load. The ids start at -1, which never equals a segment ordinal or
    * document id, so ref is never read before it is set.
    */
   private DocumentReference ref = null;
   private int lastSegmentId = -1;
   private int lastDocId = -1;
   
   public StoredFieldReader(CoreReader reader, FieldAcceptor acceptor, boolean cacheable)
   {
      super(acceptor);
      this.reader = reader;
      this.cacheable = cacheable;
   }
   
   @Override
   public CacheDocument get(LeafReaderContext segment, int docId) throws IOException
   {
      // The cache is used only when both the segment ordinal and the document id match the last
      // load. If the reference yields null, the document is loaded again as on a miss.
      CacheDocument result = lastSegmentId == segment.ord && lastDocId == docId ? ref.get() : null;
      if(result == null) {
         // The acceptor selects the fields, and cacheable is passed through to CoreReader.
         result = reader.doc(segment.ord, docId, acceptor, cacheable);
         lastSegmentId = segment.ord;
         lastDocId = docId;
         if(ref != null) {
            ref.clear();
         }
         ref = new DocumentReference(result); 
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
