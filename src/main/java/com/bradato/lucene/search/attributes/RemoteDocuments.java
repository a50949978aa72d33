/*
 * Emits child rows that can live on any port by walking a ChildDocs cursor from doc, stopping
 * after limit entries. Each child's result fields go to the builder, and then the child's own
 * subtree is fetched from nextLevel. Children on the session's local port use the plain get, and
 * the rest use the port-aware get. aggregate flattens everything into the builder, while getTree
 * nests SearchDocuments under the parent.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.ChildDocs;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.session.Session;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;

public final class RemoteDocuments extends ChildDocuments {

   private final Session session;
   private final ChildDocs docs;
   private final int doc;
   private final int tableId;
   private final int lport;
   private final AttributeCollector nextLevel;
   private final int limit;

   public RemoteDocuments(Session session, int tableId, ChildDocs docs, int doc, int limit,
      AttributeCollector nextLevel) {
      this.session = session;
      this.tableId = tableId;
      this.docs = docs;
      this.doc = doc;
      // Without a session the local port is 0.
      lport = session != null ? session.getLocalPort() : 0;
      this.limit = limit;
      // A null-object collector is normalised to null, so children() needs only one check to stop
      // recursion.
      this.nextLevel = NullAttributeCollector.isNull(nextLevel) ? null : nextLevel;
   }

   private ChildDocuments children() throws IOException {
      if (nextLevel != null) {
         // Comparing against the local port decides whether the child can be read from this
         // process or must be fetched by port.
         return (docs.port() == lport) ?
                nextLevel.get(docs.doc()) : nextLevel.get(docs.port(), docs.doc());
      } else {
         return null;
      }
   }

   @Override
   public void aggregate(RowDocumentBuilder builder) throws IOException {
      int direct = 0;
      if (docs.seek(doc)) {
         do {
            builder.addResultFields(tableId, docs.port(), docs.doc());
            ++direct;
            final ChildDocuments cd = children();
            if (cd != null) {
               cd.aggregate(builder);
            }
         } while (direct < limit && docs.next());
      }
   }

   @Override
   public void getTree(RowDocumentBuilder builder, SearchDocument parent) throws IOException {
      if (docs.seek(doc)) {
         int count = 0;
         do {
            builder.addResultFields(tableId, docs.port(), docs.doc());
            final SearchDocument d = builder.createChildDocument();
            final ChildDocuments cd = children();
            if (cd != null) {
               cd.getTree(builder, d);
            }
            // The child is attached only after its own subtree has been filled.
            parent.addChildDocument(d);
            ++count;
         } while (count < limit && docs.next());
      }
   }

}
