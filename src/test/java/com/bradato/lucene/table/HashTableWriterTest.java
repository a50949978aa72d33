/*
 * Writes three rows to a HashTableWriter in the key order b, c, a and checks that merge hands the
 * keys to the handler sorted as a, b, c.
 */
package com.bradato.lucene.table;

import static org.junit.Assert.assertEquals;

import com.bradato.lucene.util.resources.DummyResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.util.BytesRef;
import org.junit.Test;

public class HashTableWriterTest {

  @Test
  public void mergeInMemoryHandsTermsInSortedOrder() throws Exception {
    HashTableWriter writer = new HashTableWriter(DummyResources.get(), null, 1, Long.MAX_VALUE);
    for (String key : new String[] {"b", "c", "a"}) {
      writer.startRow(0, new BytesRef(key), true, 0, 1f);
      // Each row is flushed before the next one starts.
      writer.flushRow(0);
    }
    final List<String> keys = new ArrayList<String>();
    writer.merge(new HashTableHandler() {
      @Override
      public void merge(BytesRef key, TempTable parents, TempTable children) {
        // Collects only the key; the parent and child tables are not inspected.
        keys.add(key.utf8ToString());
      }
    });
    writer.close();
    assertEquals(Arrays.asList("a", "b", "c"), keys);
  }
}
