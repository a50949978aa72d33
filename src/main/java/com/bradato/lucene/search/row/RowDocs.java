/*
 * One row of a hierarchy as parallel arrays of port and document ID per level, plus optional child
 * documents.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.search.attributes.ChildDocuments;

import java.util.Arrays;

/**
 * Captures a hierarchical set of docs.
 *
 */
public final class RowDocs {

    /**
     * Port and document ID of each level of the row.
     * First entry is the root doc ID.
     */
    public final int[] ports;
    public final int[] docs;
    public ChildDocuments children;

    public RowDocs(int length) {
      this.docs = new int[length];
      this.ports = new int[length];
      // -1 marks a level with no document; toString prints such a level as null.
      Arrays.fill(docs, -1);
    }

    /**
     * Keeps the given arrays as they are; copyOf makes copies.
     */
    public RowDocs(int[] ports, int[] docs) {
      this.ports = ports;
      this.docs = docs;
    }

    /**
     * Copies this.docs.length entries starting at offset, so the source arrays need at least
     * offset plus that many entries.
     */
    public void set(int[] ports, int[] docs, int offset) {
      for (int i = 0; i < this.docs.length; i++) {
        this.ports[i] = ports[offset + i];
        this.docs[i] = docs[offset + i];
      }
    }

    @Override
    public String toString() {
      StringBuilder buffer = new StringBuilder();
      // Root is printed without a -1 check; e.g. ports {7,7}, docs {3,-1} print as [7.3,null].
      buffer.append('[').append(ports[0]).append('.').append(docs[0]);
      for (int i = 1; i < docs.length; i++) {
        if (docs[i] > -1) {
          buffer.append(',').append(ports[i]).append('.').append(docs[i]);
        } else {
          buffer.append(",null");
        }
      }
      buffer.append(']');
      return buffer.toString();
    }

    public static RowDocs copyOf(int[] ports, int[] docs) {
      return new RowDocs(Arrays.copyOf(ports, ports.length), Arrays.copyOf(docs, docs.length));
    }

}
