/*
 * Checks that Codec.forName and PostingsFormat.forName resolve the project's names to the expected
 * classes; the Reference50Codec lookup uses the name the codec reports for itself.
 */
package com.bradato.lucene.codecs;

import static org.junit.Assert.assertEquals;

import org.apache.lucene.codecs.Codec;
import org.apache.lucene.codecs.PostingsFormat;
import org.junit.Test;

public class CodecRegistrationTest {

  @Test
  public void codecAndPostingsFormatAreFoundByName() {
    assertEquals("com.bradato.lucene.codecs.bradato50.Bradato50Codec", Codec.forName("Bradato50").getClass().getName());
    assertEquals("com.bradato.lucene.codecs.bradato50.Reference50Codec",
        Codec.forName(new com.bradato.lucene.codecs.bradato50.Reference50Codec().getName()).getClass().getName());
    assertEquals(BradatoPostingsFormat.class, PostingsFormat.forName("Bradato50").getClass());
  }
}
