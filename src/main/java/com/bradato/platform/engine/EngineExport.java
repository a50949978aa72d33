/*
 * Builds diagnostic output for a running engine server: a zip bundle of thread dumps, system
 * properties and environment, one HTML status page per engine and the log directory, plus profiler
 * snapshot downloads. zipExport drives the bundle, writing each piece through stackTraces,
 * systemProperties and engineStatusBytes into one shared ZipOutputStream. Those writers flush but
 * never close, so the zip stays open between entries. engineStatus gathers directory, memory,
 * thread and request figures with the engine's config and index status into a context map, adds
 * action links when asked, and hands the map to IndexAdminService for rendering.
 */
package com.bradato.platform.engine;

import com.bradato.app.export.ExportUtils;
import com.bradato.bus.Resources;
import com.bradato.lucene.LuceneUtils;
import com.bradato.platform.engine.admin.IndexAdminService;
import com.bradato.sdk.BradatoException;
import com.bradato.util.DateUtils;
import com.bradato.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EngineExport {
    /**
     * Passed as the last argument to ExportUtils.zipDir when the log directory is added to the
     * bundle.
     */
    private static final int DAYS_OF_LOGS = 7; 
 
    /**
     * Entries are written in a fixed order: stack traces, system properties, one status page per
     * engine, then the log directory under "logs". finish() in the finally block completes the zip
     * even after a failure part way, and unlike close() it leaves the caller's stream open.
     */
    public static void zipExport(EngineServer server, OutputStream out) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        try {
            // Fetched once so both text entries carry the same server description in their header
            // lines.
            String serverInfo = server.getServerInfo();
            zip.putNextEntry(new ZipEntry("state/stackTraces.txt"));
            stackTraces(serverInfo, zip);
            zip.closeEntry();
            
            zip.putNextEntry(new ZipEntry("state/systemProperties.txt"));
            systemProperties(serverInfo, zip);
            zip.closeEntry();

            for (BradatoEngine engine : server.getComponents()) {                
                zip.putNextEntry(new ZipEntry("state/" + engine.getComponentName() + "-status.html"));
                // Rendered without links because the page is read from the archive rather than
                // served; an engine whose status throws contributes its stack trace text instead,
                // so the export still completes.
                zip.write(engineStatusBytes(server, engine, false));
                zip.closeEntry();
            }
            ExportUtils.zipDir(zip, "logs", Resources.getLogDirectory(), DAYS_OF_LOGS);
        }
        finally {
            zip.finish();
        }
    }
    
    /**
     * Writes nothing when the server has no profiler. The name goes through getSnapshot, which
     * drops any directory part, so the file is always looked up inside the profiler's own data
     * folder.
     */
    public static void downloadSnapshot(EngineServer server, OutputStream out, String name) throws IOException {
        if (server.getProfiler() != null) {
            FileInputStream in = new FileInputStream(server.getProfiler().getSnapshot(name));
            try {
                IOUtils.copyStream(in, out, false);
            } finally { in.close(); }
        }
    }
    /**
     * A null cause gives an empty array, so callers always have bytes to write.
     */
    private static byte[] printStackTrace(Throwable cause) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (cause != null) {
            cause.printStackTrace(new PrintStream(out));
        }
        return out.toByteArray();
    }

    /**
     * Catches Throwable rather than only IOException, so any failure while building one engine's
     * status becomes readable text in the export instead of aborting it.
     */
    private static byte[] engineStatusBytes(EngineServer server, BradatoEngine engine, boolean addLinks) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            engineStatus(server, engine, out, addLinks);
            return out.toByteArray();
        }
        catch (Throwable e) {
            return printStackTrace(e);
        }
    }

    /**
     * Form used for the served admin page, which includes the action links.
     */
    public static void engineStatus(EngineServer server, BradatoEngine engine, OutputStream out) throws IOException, BradatoException {
        engineStatus(server, engine, out, true);
    }
    
    /**
     * File.list returns null when the path is not a directory or cannot be read; that case and any
     * thrown error are reported as text rather than propagated. Example: a directory with three
     * entries gives "(3 Children)", one entry gives "(1 Child)".
     */
    private static String countFiles(File path) {
        try {
            String[] files = path.list();
            if (files == null) {
                return "(DIRECTORY NOT FOUND)";
            }
            return files.length == 1 ? "(1 Child)" : "("+files.length+" Children)";
        }
        catch (Throwable e) {
            return "(ERROR: "+e.getMessage()+")";
        }
    }

    /**
     * A path that exists but is a regular file is reported the same way as a missing one.
     */
    public static String getPathStatus(File path) {
        if (path.isDirectory()) {
            return path.getAbsolutePath() + " " + countFiles(path);
        }
        else {
            return path.getAbsolutePath() + " (DIRECTORY NOT FOUND)";
        }
    }
    
    /**
     * Every value the page shows goes into one context map keyed by name and is passed to
     * IndexAdminService.renderEngineAdmin. Engine links and server-wide links are kept in two
     * separate LinkedHashMaps so each keeps the order in which links were added.
     */
    public static void engineStatus(EngineServer server, BradatoEngine engine, OutputStream out, boolean addLinks) throws IOException, BradatoException {
        Map<String, Object> context = new HashMap<String, Object>();
        Map<String, String> links = new LinkedHashMap<String, String>();
        Map<String, String> serverLinks = new LinkedHashMap<String, String>();

        EngineProfiler profiler = server.getProfiler();
        // With no profiler the snapshot list is empty, so no clear link is offered and the page
        // gets an empty list rather than null.
        List<String> snapshots = profiler != null ? profiler.getSnapshots() : new ArrayList<String>();
        if (addLinks) {
            links.put("xml status", "?action=status");
            // At most one of start and stop is offered; start wins when both are allowed.
            if (engine.allowStartEngine()) {
                links.put("start engine", "?action=start");
            } else if (engine.allowStopEngine()) {
                links.put("stop engine", "?action=stop");
            }
            // Profiler controls appear only when its controller loaded; capture and stop are
            // offered only while it runs, start only while it is stopped.
            if (profiler != null && profiler.isAvailable()) {
                if (profiler.isRunning()) {
                    serverLinks.put("capture snapshot", "?action=captureSnapshot");
                    serverLinks.put("stop profiler", "?action=stopProfiler");
                }
                else {
                    serverLinks.put("start profiler", "?action=startProfiler");
                }
            }
            if (snapshots.size() != 0) {
                serverLinks.put("clear snapshots", "?action=clearSnapshots");
            }
            // These three links are paths, not actions, and appear whenever links are enabled.
            serverLinks.put("stack traces", "/stackTraces");
            serverLinks.put("properties", "/properties");
            serverLinks.put("export", "/export.zip");
        }
        // Each directory is shown as its absolute path followed by a child count or a not-found
        // note.
        context.put("homeDirectory", getPathStatus(new File(Resources.getHome())));
        context.put("projectDirectory", getPathStatus(new File(Resources.getProject())));
        context.put("dataDirectory", getPathStatus(Resources.getDataDirectory()));
        context.put("logDirectory", getPathStatus(Resources.getLogDirectory()));
        context.put("javaVersion", System.getProperty("java.version"));
        context.put("availableProcessors", Runtime.getRuntime().availableProcessors());
        // Memory figures are formatted as text here; the counters below go into the map
        // unformatted.
        context.put("freeMemory", LuceneUtils.formatBytes(Runtime.getRuntime().freeMemory()));
        context.put("totalMemory", LuceneUtils.formatBytes(Runtime.getRuntime().totalMemory()));
        context.put("maxMemory", LuceneUtils.formatBytes(Runtime.getRuntime().maxMemory()));
        context.put("startTime", server.getStartTime());
        context.put("uptime", formatUptime(server.getUptime()));
        context.put("engineCount", server.getEngineCount());
        context.put("activeThreads", server.getActiveThreads());
        context.put("totalThreads", server.getTotalThreads());
        context.put("totalSockets", server.getTotalSockets());
        context.put("activeRequests", server.getActiveRequests());
        context.put("getRequests", server.getGetRequests());
        context.put("postRequests", server.getPostRequests());
        context.put("connectRequests", server.getConnectRequests());
        context.put("selectorKeys", server.getSelectorKeys());
        context.put("config", engine.getEngineDef());
        context.put("status", engine.getIndexStatus());
        context.put("links", links);
        context.put("serverLinks", serverLinks);
        context.put("snapshots", snapshots);

        IndexAdminService.renderEngineAdmin(context, out);
    }

    /**
     * Writes a header of server info and the current time, then each live thread's description and
     * state with its frames indented two spaces, and a blank line between threads. The writer is
     * flushed but not closed, because closing it would also close the caller's stream, such as the
     * open zip entry.
     */
    public static void stackTraces(String serverInfo, OutputStream out) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write(serverInfo);
        w.write(" @ ");
        w.write(DateUtils.formatDate(new Date(), TimeZone.getDefault()));
        w.write("\n\n");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            w.write(entry.getKey().toString());
            w.write(" ");
            w.write(entry.getKey().getState().toString());
            w.write("\n");
            for (StackTraceElement elt : entry.getValue()) {
                w.write("  ");
                w.write(elt.toString());
                w.write("\n");
            }
            w.write("\n");
        }
        w.flush();
    }
    
    public static void systemProperties(String serverInfo, OutputStream out) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write("# ");
        w.write(serverInfo);
        w.write(" @ ");
        w.write(DateUtils.formatDate(new Date(), TimeZone.getDefault()));
        w.write("\n");
        // Copied into a list so the properties can be sorted by key, giving a stable order in the
        // output.
        List<Map.Entry<Object,Object>> p = new ArrayList<Map.Entry<Object,Object>>(System.getProperties().entrySet());
        Collections.sort(p, new PropertyComparator());
        for (Map.Entry<Object, Object> entry : p) {
            propertyWrite(w, entry.getKey());
            w.write("=");
            propertyWrite(w, entry.getValue());
            w.write("\n");
        }
        // Environment variables follow the properties, sorted the same way and written as
        // $ENV{NAME}=value.
        Map<String,String> env = System.getenv();
        if (env != null) {
            List<Map.Entry<String,String>> e = new ArrayList<Map.Entry<String,String>>(env.entrySet());
            Collections.sort(e, new PropertyComparator());
            for (Map.Entry<String, String> entry : e) {
                String key = entry.getKey().toUpperCase();
                // The key is upper-cased only for this test, so CLASSPATH is skipped in any letter
                // case; the unchanged key is what gets written for the rest.
                if (key.equals("CLASSPATH")) {
                    continue;
                }
                w.write("$ENV{");
                propertyWrite(w, entry.getKey());
                w.write("}=");
                propertyWrite(w, entry.getValue());
                w.write("\n");
            }
        }
        w.flush();
    }    
    /**
     * Escapes the characters that would break a key=value line: '=', backslash, '#' and the
     * whitespace controls. Newline, carriage return, tab and form feed become \n, \r, \t and \f;
     * the others just get a backslash in front. Example: "a=b" plus a newline is written as
     * a\=b\n. A null value writes nothing, leaving that side of the '=' empty.
     */
    private static void propertyWrite(OutputStreamWriter w, Object value) throws IOException {
        if (value != null) {
            String v = value.toString();
            for (int i = 0; i < v.length(); i++) {
                final char c = v.charAt(i); 
                switch (c) {
                case '=':
                case '\\':
                case '\n':
                case '\r':
                case '\t':
                case '\f':
                case '#':
                    w.append('\\');
                    w.append(c == '\n' ? 'n' : c == '\r' ? 'r' : c == '\t' ? 't' : c == '\f' ? 'f' : c);
                    break;
                default:
                    w.append(c);
                    break;
                }
            }
        }
    }

    /**
     * Compares the string forms of the keys, so one comparator serves both the Object-keyed
     * properties and the String-keyed environment.
     */
    private final static class PropertyComparator implements Comparator<Map.Entry<?,?>> {
        @Override
        public int compare(Map.Entry<?,?> a, Map.Entry<?,?> b) {
            return a.getKey().toString().compareTo(b.getKey().toString());
        }
    }    

    /**
     * Splits milliseconds into whole days, hours, minutes and seconds, leaves out zero parts and
     * uses the singular word for 1. Example: 90061000 ms gives "1 day 1 hr 1 min 1 sec"; 7200000
     * ms gives "2 hrs" once the trailing space is trimmed; anything under one second gives an
     * empty string.
     */
    private static String formatUptime(long millis) {
        long sec = millis / 1000 % 60;
        long min = millis / (1000 * 60) % 60;
        long hr = millis / (1000 * 60 * 60) % 24;
        long day = millis / (1000 * 60 * 60 * 24);
        
        StringBuilder buffer = new StringBuilder();
        if (day == 1) {
            buffer.append("1 day ");
        }
        else if (day != 0) {
            buffer.append(day).append(" days ");
        }

        if (hr == 1) {
            buffer.append("1 hr ");
        }
        else if (hr != 0) {
            buffer.append(hr).append(" hrs ");
        }

        if (min == 1) {
            buffer.append("1 min ");
        }
        else if (min != 0) {
            buffer.append(min).append(" mins ");
        }

        if (sec == 1) {
            buffer.append("1 sec");
        }
        else if (sec != 0) {
            buffer.append(sec).append(" secs");
        }
        return buffer.toString().trim();
    }
    

}
