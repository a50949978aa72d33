/*
 * Checks that seek for a document past the last entry returns that entry's value: with entries
 * 0→100 and 10→200, document 20 gives 200.
 */
package com.bradato.lucene.util;

import static org.junit.Assert.assertEquals;

import com.bradato.lucene.util.resources.DummyResources;

import org.junit.Test;

public class SeekTableTest {

  @Test
  public void docPastTheLastEntrySeeksToTheLastEntry() throws Exception {
    SeekTable table = new SeekTable(DummyResources.get(), 50L);
    table.add(0, 100L);
    table.add(10, 200L);
    assertEquals(200L, table.seek(20));
  }
}
