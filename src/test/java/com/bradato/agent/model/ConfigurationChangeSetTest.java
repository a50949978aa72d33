package com.bradato.agent.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The kind of a change follows from which side is missing, and undoing works on a copy.
 */
public class ConfigurationChangeSetTest {

    @Test
    public void invertingACopyUndoesAnAddition() {
        // A null old side makes an addition and two set sides a modification. Inverting swaps the
        // sides.
        ConfigurationChangeSet<String> add = new ConfigurationChangeSet<String>(null, "wf");
        assertTrue(add.isAddition());
        assertEquals(String.class, add.getType());

        // invert changes the change set in place, which is why it runs on the clone.
        ConfigurationChangeSet<String> undo = add.clone();
        undo.invert();
        assertTrue(undo.isDeletion());
        assertEquals("wf", undo.getOld());
        assertEquals(String.class, undo.getType());
        // the original is unchanged
        assertTrue(add.isAddition());
        assertTrue(new ConfigurationChangeSet<String>("a", "b").isModification());
    }
}
