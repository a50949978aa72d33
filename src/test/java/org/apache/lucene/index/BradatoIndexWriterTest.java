/*
 * Checks that a commit carrying only user data, made after an empty commit, is still written: the
 * latest commit read back from the in-memory directory holds version "2".
 */
package org.apache.lucene.index;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

public class BradatoIndexWriterTest {

  @Test
  public void commitDataAloneIsWritten() throws Exception {
    Directory dir = new RAMDirectory();
    BradatoIndexWriter writer = new BradatoIndexWriter(dir, new IndexWriterConfig(null), null);
    writer.commit();
    writer.commit(Collections.singletonMap("version", "2"));
    writer.close();
    assertEquals("2", SegmentInfos.readLatestCommit(dir).getUserData().get("version"));
  }
}
