/*
 * Writes a per-node snapshot of runtime state into the diagnostic zip as a series of entries under
 * the state folder. The entries are the Hadoop configuration when one is found, installed module
 * versions, thread stack traces, document and component states from the diagnostics service,
 * system properties, environment variables and startup times. The constructor looks up the
 * diagnostics service once. Export runs each section in its own try block, so a failure in one is
 * logged and the next section still runs. One writer variable is reused, and each section closes
 * its writer in a finally block before the next entry is opened.
 */
package com.bradato.app.export;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.ReadOnlyComponentState;
import com.bradato.app.config.modules.ModuleInfo;
import com.bradato.app.config.modules.Modules;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.export.DiagnosticExportProvider;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.sysstate.DocumentState;
import com.bradato.util.BradatoLogger;
import com.bradato.util.DateUtils;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.conf.Configuration;

/**
 * Exports information on the current state of the System.
 */
public class StateDiagnosticsProvider implements DiagnosticExportProvider {

    private static final BradatoLogger log = BradatoLogger.getLogger(StateDiagnosticsProvider.class);
    /**
     * Set once in the constructor; supplies the document states and component states written by
     * export.
     */
    private DiagnosticsApi diagApi;

    /**
     * Any BradatoException from the service lookup propagates, so no provider is created when the
     * lookup fails.
     */
    public StateDiagnosticsProvider() throws BradatoException {
        diagApi = ServiceFactory.getService(DiagnosticsApi.class);
    }

    @Override
    public boolean isPerNode() {
        // Stack traces, properties and environment written here belong to this JVM, so the export
        // is collected per node.
        return true;
    }

    @Override
    public boolean includeInMinimal() {
        return true;
    }

    @Override
    public void export(ZipOutputStream out) throws IOException {
        // Read once up front; only the module list section uses it.
        Map <String, ModuleInfo> modules = Modules.getInstalledModules();
        Writer writer = null;

        // write the hadoop configuration if available
        Configuration hadoopConf = ExportUtils.getHadoopConfiguration();
        // With no Hadoop configuration available, no hadoop-config.xml entry is written at all.
        if (hadoopConf != null) {
            try {
                writer = IOUtils.getZipWriter(out, "state", "hadoop-config.xml"); 
                hadoopConf.writeXml(writer);
            } catch (Throwable t) {
                // Throwable is caught so that even an Error in one section does not stop the
                // sections after it; the same pattern repeats below.
                log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/hadoop-config.xml");
            } finally {
                IOUtils.close(writer);
            }
        }

        // write the list of installed modules to a file
        try {
            writer = IOUtils.getZipWriter(out, "state", "installedModules.txt"); 
            // Each line is key:version; for example, module foo at version 1.0 gives foo:1.0.
            for (Map.Entry<String, ModuleInfo> entry : modules.entrySet()) {
                writer.write(entry.getKey());
                writer.write(":");
                writer.write(entry.getValue().getVersion());
                writer.write("\n");
            }
            writer.flush();
        } catch (Throwable t) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/installedModules.txt");
        } finally {
            IOUtils.close(writer);
        }

        // write the stack traces to a file
        try {
            writer = IOUtils.getZipWriter(out, "state", "stackTraces.txt");
            // The header line reads host:baseport @ capture time, then a blank line, so traces
            // from several nodes can be told apart.
            writer.write(IOUtils.getIpAddress());
            writer.write(":");
            writer.write(String.valueOf(Platform.instance.baseport()));
            writer.write(" @ ");

            // The capture time is formatted in the JVM's default time zone, not UTC.
            writer.write(DateUtils.formatDate(new Date(), TimeZone.getDefault()));
            writer.write("\n\n");

            // Snapshot of all live threads at this moment; each thread's toString line is followed
            // by its frames indented two spaces and then a blank line.
            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
                writer.write(entry.getKey().toString());
                writer.write("\n");
                
                for (StackTraceElement elt : entry.getValue()) {
                    writer.write("  ");
                    writer.write(elt.toString());
                    writer.write("\n");
                }
                writer.write("\n");
            }
            writer.flush();
        } catch (Throwable t) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/stackTraces.txt");
        } finally {
            IOUtils.close(writer);
        }

        // write the state of all documents to a file
        try {
            writer = IOUtils.getZipWriter(out, "state", "currentDocStates.html");
            writer.write("<html><body><table>");
            // The header names eight columns in the same order as the format arguments of each
            // data row below, so reordering one means reordering the other.
            writer.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>", 
                    "MessageID", "DocumentID", "State", "ComponentName", "FromOrToUri", "ThreadType", "ThreadName", "DocumentSize"));
            // One row per document state, in the order the diagnostics service returns them.
            for(DocumentState ds : diagApi.getDocumentStates()){
                writer.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>",
                        ds.getMessageId(), ds.getDocumentId(), ds.getState(), ds.getComponentName(), ds.getFromOrToUri(), ds.getThreadType(), ds.getThreadName(), ds.getDocumentSize()));
            }
            writer.write("</table></body></html>");
            writer.flush();
        } catch (Throwable t) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/currentDocStates.txt");
        } finally {
            writer.close();
        }

        // write component states to a file
        try {
            writer = IOUtils.getZipWriter(out, "state", "componentStates.html");
            writer.write("<html><body><table>");
            // Seven columns here, matched one to one with the arguments of the row format below.
            writer.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>", 
                    "Name", "Msgs", "Msgs/Sec", "Docs/Sec", "% Processing", "% Blocked Send", "% Blocked Input"));
            // Fetched as a whole list first; when it is empty, the page holds only the header row.
            List<ReadOnlyComponentState> cStates = diagApi.getClusterComponentStates();
            for(ReadOnlyComponentState rocs : cStates){
                writer.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td>",
                        rocs.getComponentName(), rocs.getMessagesProcessed(), rocs.getMessagesPerSecond(), rocs.getDocumentsPerSecond(), rocs.getPercentProcessing(), rocs.getPercentBlockedSending(), rocs.getPercentBlockedForInput()));
            }
            writer.write("</table></body></html>");
            writer.flush();
        } catch (Throwable t) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/componentStates.html");
        } finally {
            writer.close();
        }
        
        // system properties
        try {
            writer = IOUtils.getZipWriter(out, "state", "systemProperties.txt");
            // Properties entries are typed as Object, hence String.valueOf for the key and the
            // value; each line is key:value.
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
                writer.write(String.valueOf(entry.getKey()));
                writer.write(String.valueOf(":"));
                writer.write(String.valueOf(entry.getValue()));
                writer.write("\n");
            }
            writer.flush();
        } catch (Throwable t) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/systemProperties.txt");
        } finally {
            IOUtils.close(writer);
        }
        
        // environment variables
        try {
            writer = IOUtils.getZipWriter(out, "state", "environment.txt");
            // Each environment variable becomes one name:value line, in the map's iteration order.
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                writer.write(entry.getKey());
                writer.write(String.valueOf(":"));
                writer.write(entry.getValue());
                writer.write("\n");
            }
            writer.flush();
        } catch (Throwable t) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/environment.txt");
        } finally {
            IOUtils.close(writer);
        }

        // write the startup times file
        try {
            writer = IOUtils.getZipWriter(out, "state", "startupTimes.html"); 
            writer.write("<html><body>");
            // The inner catch puts the BradatoException message into the page, so the entry still
            // exists with an error text; other failures reach the outer catch and are only logged.
            try{
                writer.write(ExportUtils.startTimesAsHtml());
            }catch(BradatoException ae){
                writer.write("Error generating startup times: " + ae.getMessage());
            }
            writer.write("</body></html>");
            writer.flush();
        } catch (Throwable t) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, t, "Error writing state/startupTimes.html");
        } finally {
            writer.close();
        }
    }

}
