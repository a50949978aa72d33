/*
 * Tests IngestDocument field handling, IngestFieldValue type conversion, and the defaults of the
 * BulkUpdate, Commit and Optimize commands.
 */
package com.bradato.sdk.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.search.query.QueryString;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class IngestDocumentTest {

    @Test
    public void fieldsAreSetAddedRenamedAndRemoved() {
        IngestDocument doc = new IngestDocument("1");
        // A new document defaults to ADD mode.
        assertEquals(DocumentMode.ADD, doc.getMode());
        doc.setField("names", "a", "b");
        doc.setField("count", 3L);
        doc.addValue("names", "c");
        // addValue creates a field that does not exist yet.
        doc.addValue("fresh", IngestFieldValue.valueOf(2.5));
        // Renaming keeps the values and the position: "labels" holds a, b and the added c, and
        // stays first in the field name order.
        doc.renameField("names", "labels");

        assertFalse(doc.containsField("names"));
        assertEquals(3, doc.getField("labels").size());
        assertEquals("labels", doc.getField("labels").getName());
        assertEquals(3L, doc.getFirstValue("count").getValue());
        assertEquals(2.5, doc.getFirstValue("fresh").doubleValue(), 0.0);
        assertEquals(Arrays.asList("labels", "count", "fresh"), Arrays.asList(doc.getFieldNames().toArray()));
        assertEquals("count", doc.removeField("count").getName());
        // After removal the field's first value is null, and the document holds two fields.
        assertNull(doc.getFirstValue("count"));
        assertEquals(2, doc.size());
    }

    @Test
    public void fieldValuesConvertBetweenTypes() {
        // Text is trimmed before parsing, a Date converts to its millisecond time, and TRUE
        // converts to 1.0.
        assertEquals(12, new IngestFieldValue(" 12 ").intValue());
        assertEquals(1000, new IngestFieldValue(new Date(1000)).intValue());
        assertEquals(1.0, new IngestFieldValue(Boolean.TRUE).doubleValue(), 0.0);
        assertNull(new IngestFieldValue(null).stringValue());
        IngestFieldValue v = new IngestFieldValue("x");
        // valueOf returns a value that is already an IngestFieldValue as the same instance instead
        // of wrapping it.
        assertTrue(v == IngestFieldValue.valueOf(v));
    }

    @Test(expected = NumberFormatException.class)
    public void nonNumericTextIsNoNumber() {
        // Text that is not a number throws NumberFormatException instead of giving a default.
        new IngestFieldValue("abc").intValue();
    }

    @Test
    public void bulkDeleteByQueryAndCommandDefaults() {
        BulkUpdate delete = new BulkUpdate(DocumentMode.DELETE);
        // The second argument sets the query language of the stored QueryString.
        delete.setQuery("title:x", "advanced");
        assertEquals("advanced", ((QueryString) delete.getQuery()).getQueryLanguage());
        assertNull(delete.getZones());
        // Zones stay null until set, and the "*" entry is kept in the set.
        delete.setZones("z1", "*");
        assertTrue(delete.getZones().contains("*"));

        Commit commit = new Commit();
        assertEquals(Commit.CommitMode.COMMIT, commit.getMode());
        assertNull(commit.getZones());
        Optimize optimize = new Optimize();
        assertEquals(Optimize.OptimizeMode.OPTIMIZE, optimize.getMode());
        assertEquals(Optimize.BackgroundMode.DEFAULT, optimize.getBackgroundMode());
        assertTrue(optimize.isCommit());
        // clone returns an Object, hence the cast; the copy keeps the mode.
        Commit copy = (Commit) commit.clone();
        assertEquals(commit.getMode(), copy.getMode());
    }
}
