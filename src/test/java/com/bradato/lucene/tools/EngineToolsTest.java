/*
 * Runs IndexMergeTool and CheckEngine the way AieMain runs them, on engine data directories that
 * each hold an "index" and optionally an "rtf" index. The index helper writes and commits
 * documents with BradatoIndexWriter. The test checks exit codes and the merged document count. All
 * folders live under a JUnit TemporaryFolder that is removed after the test.
 */
package com.bradato.lucene.tools;

import static org.junit.Assert.assertEquals;

import com.bradato.commandline.AieMain;
import com.bradato.lucene.index.ZoneConfig;

import java.io.File;

import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that work on an engine's data directory (a zone's "index" and "rtf" indexes), run as
 * AieMain runs them.
 */
public class EngineToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Indexes the documents as the engine's writer does. */
    private static void index(File dir, String... ids) throws Exception {
        // Try-with-resources closes the writer before the directory, in reverse order of opening.
        try (Directory d = FSDirectory.open(dir.toPath());
             BradatoIndexWriter w = new BradatoIndexWriter(d, new IndexWriterConfig(new SimpleAnalyzer()), new ZoneConfig("default"))) {
            for (String id : ids) {
                Document doc = new Document();
                doc.add(new StringField("id", id, Field.Store.YES));
                // Updating by the id term replaces any existing document with that id instead of
                // adding a second one.
                w.updateDocument(new Term("id", id), doc);
            }
            // Commits so that the tools, which open the directory on their own, see the documents.
            w.commit();
        }
    }

    @Test
    public void enginesAreMergedAndChecked() throws Throwable {
        // merged is only a path at this point; the merge tool creates it.
        File a = tmp.newFolder("a"), b = tmp.newFolder("b"), merged = new File(tmp.getRoot(), "merged");
        index(new File(a, "index"), "1", "2");
        index(new File(a, "rtf"), "1");
        // b has no real-time fields
        index(new File(b, "index"), "3");
        // Both engines are merged into one, even though b has no "rtf" index; exit code 0 means
        // success.
        assertEquals(0, new AieMain().execute(new String[] { IndexMergeTool.class.getName(),
            "-i", a.getPath(), b.getPath(), "-o", merged.getPath(), "--optimize" }));
        try (Directory d = FSDirectory.open(new File(merged, "index").toPath()); DirectoryReader r = DirectoryReader.open(d)) {
            // Ids 1 and 2 from a and 3 from b are distinct, so the merged index holds 3 documents.
            assertEquals(3, r.numDocs());
        }
        assertEquals(0, new AieMain().execute(new String[] { CheckEngine.class.getName(), "--data-directory", merged.getPath() }));
        // Pointing --index-directory at a folder that was never created makes the check exit with
        // 1.
        assertEquals(1, new AieMain().execute(new String[] { CheckEngine.class.getName(), "--data-directory", b.getPath(),
            "--index-directory", new File(b, "none").getPath() }));
    }
}
