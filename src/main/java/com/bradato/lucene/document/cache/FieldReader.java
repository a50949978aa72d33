package com.bradato.lucene.document.cache;

import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.util.DocConsumer;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * An abstract field reader class to reconstitute documents from segments. Centralizes the logic for field handling
 * as well as caching.
 */
public abstract class FieldReader implements FieldProducer, Closeable
{
   protected final FieldAcceptor acceptor;
   
   /**
    * The acceptor is also passed to CacheDocument.getFields when documents are emitted, so it
    * filters both on load and on output.
    */
   public FieldReader(FieldAcceptor acceptor)
   {
      this.acceptor = acceptor;
   }
   
   /**
    * Gets a reconstituted document for retrieval. Caches document contents for sequential accesses.
    * 
    * This method does not perform any memory management on segments. The provided leaf reader context
    * must always represent the same segment to get the benefit of any caching.
    */
   public abstract CacheDocument get(LeafReaderContext segment, int docId) throws IOException;
   
   /**
    * Opens a custom field consumer for the provided reader context.
    */
   @Override
   public final DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId)
         throws IOException
   {
      // tableId is not used; every consumer shares this reader and therefore its single-document
      // cache.
      return new FieldConsumer(this, segment, dest);
   }
   
   /**
    * Field consumer implementation.
    */
   private static final class FieldConsumer implements DocConsumer
   {
      private final FieldReader reader;
      private final LeafReaderContext segment;
      private final FieldReceiver dest;
      
      public FieldConsumer(FieldReader reader, LeafReaderContext segment, FieldReceiver dest) throws IOException
      {
         this.reader = reader;
         this.segment = segment;
         this.dest = dest;
      }
      
      @Override
      public void addDoc(int docId) throws IOException
      {
         // A null document adds nothing to dest, so missing documents are skipped silently rather
         // than failing.
         CacheDocument result = this.reader.get(this.segment, docId);
         if(result != null) {
            // Applies the acceptor again because a cached document may hold fields loaded for a
            // different request.
            result.getFields(this.reader.acceptor, this.dest);
         }
      }
   }
}
