/*
 * Unit tests of Workflow and its ConfigurationReference entries, run in memory with no node. They
 * check that a qualified name splits back into its workflow and component parts. They check that
 * each insert method returns the index where the reference landed and keeps the order asked for.
 * They also cover clones that share no reference objects with their source yet equal it, a
 * change-tracking wrapper that compares equal to the workflow it wraps and writes through to it,
 * and which reference fields take part in equality.
 */
package com.bradato.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.BradatoException;

import java.util.Arrays;

import org.junit.Test;

/**
 * Workflows: qualified names, where references are inserted, copies and equality.
 */
public class WorkflowTest {

    @Test
    public void qualifiedNamesRoundTrip() {
        // The qualified name joins the workflow and component names with a dot, and
        // parseQualifiedName splits that string back into the same pair.
        String qn = Workflow.qualifiedName("ingest", "parser-2");
        assertEquals("ingest.parser-2", qn);
        Pair<String, String> p = Workflow.parseQualifiedName(qn);
        assertEquals("ingest", p.getFirst());
        assertEquals("parser-2", p.getSecond());
        // no separator, or no name, gives no parts
        assertNull(Workflow.parseQualifiedName("ingest").getFirst());
        assertNull(Workflow.parseQualifiedName(null).getSecond());
        assertNull(Workflow.parseQualifiedName("ingest.").getFirst());
    }

    @Test
    public void insertionsLandWhereAsked() throws Exception {
        Workflow wf = new Workflow("wf");
        ConfigurationReference b = wf.add("b", StageType.STAGE);
        wf.insertFirst("a", StageType.DOCUMENT_TRANSFORMER);
        // insertLast returns the index of the new reference: after b and then a first, the list is
        // [a, b], so d lands at index 2, and 2 + 1 gives the three entries.
        assertEquals(3, wf.insertLast("d", StageType.STAGE) + 1);
        // b sits at index 1 of [a, b, d], so c goes in just after it at index 2, giving [a, b, c,
        // d].
        assertEquals(2, wf.insertAfter(b, new ConfigurationReference("c", StageType.STAGE)));
        // a is the first entry, so inserting before it puts s at index 0.
        assertEquals(0, wf.insertBefore(wf.get("a"), new ConfigurationReference("s", StageType.SUBFLOW)));
        assertEquals(Arrays.asList("s", "a", "b", "c", "d"), wf.getComponentNames());

        // replace keeps the old reference's position, so x takes index 3 where c was, and it
        // carries its own type rather than c's.
        wf.replace("c", new ConfigurationReference("x", StageType.SPLITTER));
        assertEquals(Arrays.asList("s", "a", "b", "x", "d"), wf.getComponentNames());
        assertEquals(StageType.SPLITTER, wf.get("x").getType());
        try {
            wf.replace("nothere", new ConfigurationReference("y", StageType.STAGE));
            fail("replaced a missing reference");
        } catch (BradatoException expected) {
            // the workflow is unchanged
            assertEquals(5, wf.getReferences().size());
        }
    }

    @Test
    public void copiesAreIndependentAndEqual() throws Exception {
        Workflow wf = new Workflow("wf");
        wf.setWorkflowUse(Workflow.WorkflowUse.QUERY);
        wf.add("a", StageType.QUERY_TRANSFORMER);
        wf.addInputUri("node://wf");
        // The hash code is taken before any edit so the check further down can compare against it.
        int hash = wf.hashCode();

        Workflow copy = wf.clone();
        assertEquals(wf, copy);
        // The clone holds its own reference objects, which is why adding to the copy below leaves
        // the source with one reference and one input URI.
        assertNotSame(wf.get("a"), copy.get("a"));

        copy.add("b", StageType.STAGE);
        copy.addInputUri("node://other");
        assertFalse(wf.equals(copy));
        assertEquals(1, wf.getReferences().size());
        assertEquals(1, wf.getInputUris().size());
        // editing a workflow leaves its hash code alone, so it can key a map while it is edited
        wf.add("c", StageType.STAGE);
        assertEquals(hash, wf.hashCode());
        // The QUERY use is reported as the lower-case string query.
        assertEquals("query", wf.getTypeAsString());
    }

    @Test
    public void wrapperComparesLikeTheWorkflowItWraps() throws Exception {
        Workflow wf = new Workflow("wf");
        wf.add("a", StageType.STAGE);
        ChangeTrackingWorkflow tracked = new ChangeTrackingWorkflow(wf);
        assertTrue(tracked.equals(wf));
        assertTrue(wf.equals(tracked));
        // Adding through the wrapper counts one change and also lands in wf, which then holds a
        // and b.
        tracked.add("b", StageType.STAGE);
        assertEquals(1, tracked.getChangeCount());
        assertEquals(2, wf.getReferences().size());
    }

    @Test
    public void referencesMatchByNameTypeAndState() {
        ConfigurationReference read = new ConfigurationReference("log", StageType.RESPONSE_TRANSFORMER);
        read.setGenerated(false);
        read.setSourceUri(java.net.URI.create("file:/project/conf/a.xml"));
        // a reference made by a feature is the same use of the component as one read from a file
        assertEquals(read, new ConfigurationReference("log", StageType.RESPONSE_TRANSFORMER));
        // Type and the enabled flag do take part in equality: the same name with another type, or
        // a disabled copy, is unequal.
        assertFalse(read.equals(new ConfigurationReference("log", StageType.STAGE)));
        ConfigurationReference disabled = new ConfigurationReference("log", StageType.RESPONSE_TRANSFORMER);
        disabled.setEnabled(false);
        assertFalse(read.equals(disabled));
    }
}
