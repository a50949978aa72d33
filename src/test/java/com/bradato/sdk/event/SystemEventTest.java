/*
 * Tests SystemEvent metadata, which is stored as text in insertion order and iterated as entries.
 * Also tests EventQuery paging, where each page moves the offset on and a short page ends the
 * query.
 */
package com.bradato.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SystemEventTest {

    @Test
    public void metadataIsKeptAsTextInOrder() {
        SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN, "Index", "Optimizing");
        // Numbers and booleans are kept as their text, so iteration yields count=3 then ok=true.
        event.addMetadata("count", 3);
        event.addMetadata("ok", true);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : event) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
        }
        assertEquals("count=3;ok=true;", sb.toString());
        Map<String, Object> replaced = new LinkedHashMap<String, Object>();
        replaced.put("x", 1L);
        // setMetadata replaces the old entries rather than adding to them, and turns the Long into
        // "1".
        event.setMetadata(replaced);
        assertEquals(Collections.singletonMap("x", "1"), event.getMetadata());
        assertTrue(event.toString().contains("SYS_WARN"));
    }

    @Test
    public void queryIsDoneAfterAPageThatIsNotFull() {
        EventQuery query = new EventQuery();
        query.setMaxFetchSize(2);
        SystemEvent a = new SystemEvent(SystemEvent.Severity.SYS_INFO, "s", "a");
        // With a fetch size of 2, a full page of two leaves the query open at offset 2; the next
        // page of one is short, so the query is done at offset 3.
        query.setEventList(Arrays.asList(a, a));
        assertFalse(query.isDone());
        assertEquals(2, query.getOffset());
        query.setEventList(Arrays.asList(a));
        assertTrue(query.isDone());
        assertEquals(3, query.getOffset());
    }
}
