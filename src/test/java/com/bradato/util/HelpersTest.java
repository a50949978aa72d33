package com.bradato.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void quoteEscapesLikeJavaLiterals() {
        StringBuilder sb = new StringBuilder("name=");
        StringUtils.quote(sb, "a \"b\" \\ c\n\u0001");
        assertEquals("name=\"a \\\"b\\\" \\\\ c\\n\\u0001\"", sb.toString());
    }

    @Test
    public void queryStringsKeepEveryValueDecoded() throws Exception {
        Map<String, String[]> p = StringUtils.parseQueryString("maxSize=10&tag=a%20b&tag=c&flag", "UTF-8");
        assertArrayEquals(new String[] { "10" }, p.get("maxSize"));
        assertArrayEquals(new String[] { "a b", "c" }, p.get("tag"));
        assertArrayEquals(new String[] { "" }, p.get("flag"));
        assertTrue(StringUtils.parseQueryString(null, "UTF-8").isEmpty());
    }

    @Test
    public void binarySearchFindsTheFirstSlotNotBelowTheKey() {
        long[] terms = { 10, 20, 20, 30, 0, 0 };   // slots 0..3 filled
        assertEquals(0, ObjectUtils.binarySearch(terms, 5, 0, 3, 0));
        assertEquals(1, ObjectUtils.binarySearch(terms, 20, 0, 3, 0));
        assertEquals(3, ObjectUtils.binarySearch(terms, 20, 0, 3, 1));
        assertEquals(4, ObjectUtils.binarySearch(terms, 31, 0, 3, 0));
        assertEquals(2, ObjectUtils.binarySearch(new double[] { 1.5, 2.5, 3.5 }, 3.0, 0, 2, 0));
    }

    @Test
    public void booleansAndNumbers() {
        assertEquals(Boolean.TRUE, ObjectUtils.parseBoolean(" Yes "));
        assertEquals(Boolean.FALSE, ObjectUtils.parseBoolean("0"));
        assertNull(ObjectUtils.parseBoolean("maybe"));
        assertFalse(ObjectUtils.toBooleanValue(null, false));
        assertEquals(-1, ObjectUtils.toIntValue("x", -1));
        Map<String, Integer> m = ObjectUtils.newMap("a", 1, "b", 2);
        assertEquals("{a=1, b=2}", m.toString());
    }

    @Test
    public void zipWritersCloseOnlyTheirEntry() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        Writer w = IOUtils.getZipWriter(zip, "state", "a.txt");
        w.write("first");
        w.close();
        w = IOUtils.getZipWriter(zip, "state/", "b.txt");
        w.write("second");
        w.close();
        zip.close();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        ZipEntry e = in.getNextEntry();
        assertEquals("state/a.txt", e.getName());
        assertEquals("first", IOUtils.readAsText(in));
        assertEquals("state/b.txt", in.getNextEntry().getName());
        assertEquals("second", IOUtils.readAsText(in));
        assertNull(in.getNextEntry());
    }

    @Test
    public void locationsBecomeUris() {
        assertEquals("zoo", IOUtils.toUri("zoo:/project/conf/a.xml").getScheme());
        assertEquals(new File("conf/x y.xml").getAbsoluteFile().toURI(), IOUtils.toUri("conf/x y.xml"));
    }

    @Test
    public void messagingLifecycle() {
        MessageLifecycleState s = new MessageLifecycleState();
        s.starting();
        assertTrue(s.isStarting() && !s.isStarted());
        s.started();
        assertTrue(s.isStarted() && !s.isInSafeShutdown());
        s.inSafeShutdown();
        // in-flight messages still drain, new ones are refused
        assertTrue(s.isStarted() && s.isInSafeShutdown());
        s.inShutdown();
        assertTrue(!s.isStarted() && s.isInSafeShutdown() && s.isInShutdown());
        s.shutdown();
        assertTrue(s.isShutdown() && s.isInSafeShutdown());
    }
}
