/*
 * Evaluates a DISTINCT aggregate through a stub DocumentContext whose distinct buffer size is zero
 * and whose temp directory lives in a JUnit folder. It checks the deduplicated result, and it
 * checks that the directory is empty once eval returns, so no spill file is left behind.
 */
package com.bradato.lucene.document.aggregate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.StringBuffer;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.StoredField;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AggregateFunctionsTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void distinctEvalLeavesNoSpillFile() throws Exception {
    final File dir = folder.newFolder("tmp");
    final TempDirectory temp = new TempDirectory(dir);
    // In this stub context, the field values, the temp directory and the zero buffer size are what
    // the test sets up. The remaining methods return fixed values such as the root locale, UTC and
    // null.
    DocumentContext context = new DocumentContext() {
      @Override public TempDirectory getTempDirectory() { return temp; }
      @Override public long getDistinctBufferSize() { return 0; }
      // Returns a, b, a for any alias, which gives the distinct step one duplicate to drop.
      @Override public FieldBuffer getField(String alias) {
        StringBuffer values = new StringBuffer();
        values.addString("a");
        values.addString("b");
        values.addString("a");
        return values;
      }
      @Override public long numDocs() { return 1; }
      @Override public IndexSchema getIndexSchema() { return null; }
      @Override public Locale getLocale() { return Locale.ROOT; }
      @Override public TimeZone getTimeZone() { return TimeZone.getTimeZone("UTC"); }
      @Override public long getNow() { return 0; }
      @Override public long getSeed() { return 0; }
      @Override public Object getRequestParameter(String name) { return null; }
    };

    FieldBuffer out = context.eval(new AggregateExpression(AggregateExpression.Method.DISTINCT, new StoredField("title")));

    // Three values with one repeat give two: a, then b.
    assertEquals(2, out.size());
    assertEquals("a", out.getString(0));
    assertEquals("b", out.getString(1));
    assertArrayEquals(new String[0], dir.list());
  }
}
