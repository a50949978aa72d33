/*
 * Runs three readers of log and export files in this JVM through AieMain, each on a small input
 * file, and checks the summaries they print or write. The run helper swaps System.out for a buffer
 * around the call and restores it even when the tool throws. It requires exit code 0 and returns
 * what was printed. The write helper puts UTF-8 text into a new file of the rule's temporary
 * folder, which JUnit creates and removes around each test.
 */
package com.bradato.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.platform.engine.EngineExport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tools that read a file the program or the JVM wrote, run as AieMain runs them.
 */
public class OfflineToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String run(String... args) throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Autoflush and an explicit UTF-8 encoding make the text read back from the buffer match
        // what the tool printed, whatever the platform encoding.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            assertEquals(0, new AieMain().execute(args));
        } finally {
            // Restored in finally, so a failing tool does not leave later output going into the
            // buffer.
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    private File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void gcAnalyzerSummarizesAParallelCollectorLog() throws Throwable {
        // Two parallel-collector entries: a minor collection at 10.5 s that takes 0.12 s, and a
        // full collection at 40.0 s that takes 1.50 s. Each expected total is therefore one
        // entry's time, and the elapsed time 40.00 equals the last entry's timestamp.
        File log = write("gc.log",
            "10.500: [GC [PSYoungGen: 5097959K->74858K(5450368K)] 5921789K->898728K(22662848K), 0.1223820 secs] [Times: user=0.18 sys=0.01, real=0.12 secs]\n"
            + "40.000: [Full GC [PSYoungGen: 80000K->0K(5450368K)] [ParOldGen: 825000K->700000K(17212480K)] 905000K->700000K(22662848K)"
            + " [PSPermGen: 50000K->50000K(100000K)], 1.5000000 secs] [Times: user=3.00 sys=0.02, real=1.50 secs]\n");
        // The tool is named by its full class name, and --in gives the log to read.
        String out = run("com.bradato.platform.util.GCAnalyzer", "--in", log.getPath());
        assertTrue(out, out.contains("Minors: 1, Time: total(0.12)"));
        assertTrue(out, out.contains("Majors: 1, Time: total(1.50)"));
        assertTrue(out, out.contains("Total elapsed time: 40.00"));
    }

    @Test
    public void filterStackTracesReadsTheEngineExportsStackTraces() throws Throwable {
        // A named thread that sleeps for a minute, so the export is sure to hold a sleeping thread
        // called worker-x.
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                // done
            }
        }, "worker-x");
        worker.start();
        File in = tmp.newFile("stackTraces.txt");
        try (OutputStream out = new FileOutputStream(in)) {
            // Exported while worker-x still sleeps; the thread is interrupted right after, even if
            // the export throws.
            EngineExport.stackTraces("127.0.0.1:17000", out);
        } finally {
            worker.interrupt();
        }
        File report = new File(tmp.getRoot(), "report.txt");
        // Both filters are turned off, so the threads they would drop stay in the report.
        run("com.bradato.platform.util.FilterStackTraces", "--in", in.getPath(), "--out", report.getPath(),
            "--filterMisc", "false", "--filterParked", "false");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        // The name part is Thread.toString's content: name, priority 5 and group main.
        assertTrue(text, text.contains("state[Sleeping] type[Unknown] component[worker-x] name[worker-x,5,main]"));
        // neither the first line nor a thread without frames takes in the thread after it
        assertFalse(text, text.contains(" @ ") || text.contains("  Thread["));
    }

    @Test
    public void analyzeAuditExportCountsWhatIsLeftOfTheAuditDownload() throws Throwable {
        // the columns of the admin UI's audit download (AuditServlet, mode=csv)
        File csv = write("audit.csv", "SequenceId,Date,MsgId,DocId,Result,CorrelationId,Node,Component,ErrorCode,ExClass,ExMsg,MsgType,ParentId,AncestorId,DocMode\n"
            + "1,2024-05-01 10:00:00.000,,a,CREATED,,node1,,,,,,,,\n"
            + "2,2024-05-01 10:00:00.001,,b,CREATED,,node1,,,,,,,,\n"
            + "3,2024-05-01 10:00:00.002,,c,CREATED,,node1,,,,,,,,\n"
            + "4,2024-05-01 10:00:01.000,,a,COMPLETED,,node1,sink,,,,,,,\n"
            + "5,2024-05-01 10:00:01.001,,b,DROP,,node1,filter,,,,,,,\n");
        // Rows a, b and c are CREATED; a then COMPLETED and b was dropped, so only c is left, with
        // its one audit row.
        String out = run("com.bradato.commandline.AnalyzeAuditExport", "-f", csv.getPath());
        // Carriage returns are removed so the comparison also holds where the line separator is CR
        // LF.
        assertEquals("  3 docs CREATED\n  Remaining docs:\n   c => 1\n", out.replace("\r", ""));
    }
}
