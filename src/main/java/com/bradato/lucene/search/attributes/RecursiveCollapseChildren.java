/*
 * Resolves a parent to its collapse key, then walks the cursor's documents for that key in the
 * given sort order. It adds each document with the subtree from the next-level collector. It
 * returns null when the key is 0 or the cursor finds nothing.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

public final class RecursiveCollapseChildren extends CollapseChildren {

   private final AttributeCollector children;

   public RecursiveCollapseChildren(DocumentSort order, SearcherTerms keys,
                                    JoinDocCursor cursor, AttributeCollector children, int limit)
      throws IOException {
      super(order, keys, cursor, limit);
      this.children = children;
   }

   @Override
   public ChildDocuments get(int doc) throws IOException {
      doc = getKey(doc);
      // A key of 0 is treated as "no key", so there are no children.
      if (doc == 0) {
         return null;
      }
      cursor.sort(order, doc);
      int count = 0;
      doc = cursor.seek(doc);
      if (doc != Integer.MAX_VALUE) {
         final TreeDocuments docs = new TreeDocuments(0);
         // The loop runs its body before testing, so one child is always added once seek succeeds.
         // A limit of 0 therefore still yields one child.
         do {
            docs.add(doc, children.get(doc));
            ++count;
            doc = cursor.next();
         } while (doc != Integer.MAX_VALUE && count < limit);
         return docs;
      } else {
         return null;
      }
   }
}
