/*
 * Local lookups pass straight to the base collector. Port-aware lookups ask the session for the
 * doc's children on that port for this receiver and fill the shared remoteDocs cursor. On a hit
 * they return the one reusable RemoteDocuments view over that cursor.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.RemoteChildDocs;
import com.bradato.lucene.session.Session;

import java.io.IOException;

public final class RemoteAttributes extends AttributeCollector {

   private final AttributeCollector base;
   private final RemoteChildDocs remoteDocs = new RemoteChildDocs();
   private final RemoteDocuments children;
   private final Session session;
   private final int receiverId;
   private final int tableId;

   public RemoteAttributes(Session session, int tableId, int receiverId,
                           AttributeCollector base, AttributeCollector nextLevel) {
      this.tableId = tableId;
      this.base = base;
      // The view is built once over remoteDocs with no limit, so it always shows the latest fetch.
      children = new RemoteDocuments(session, tableId, remoteDocs, -1,
                                     Integer.MAX_VALUE, nextLevel);
      this.session = session;
      this.receiverId = receiverId;
   }

   @Override
   public ChildDocuments get(int doc) throws IOException {
      return base.get(doc);
   }

   @Override
   public ChildDocuments get(int port, int doc) throws IOException {
      // Resetting first keeps children from an earlier fetch out of this result.
      remoteDocs.reset();
      if (session.getChildDocs(port, receiverId, doc, false, remoteDocs) > 0) {
         // The same instance comes back on every hit, so its contents change on the next call.
         // Callers consume it before fetching again.
         return children;
      } else {
         return null;
      }
   }
}
