/*
 * Writes per-node statistics into the diagnostic zip. It first writes an HTML table of queue
 * statistics from the diagnostics service, then two pages addressed on localhost at this node's
 * base port: memory summary and text extraction stats. Queues with no adds are dropped and the
 * rest sorted by name before the table is written. A failure while writing the table is logged and
 * does not stop the two page exports that follow.
 */
package com.bradato.app.export;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.AvmStatistic;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.export.DiagnosticExportProvider;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * Diagnostic provider that collects statistics.
 */
public class StatisticsDiagnosticsProvider implements DiagnosticExportProvider {

    private DiagnosticsApi diagApi;
    private static final BradatoLogger log = BradatoLogger.getLogger(StatisticsDiagnosticsProvider.class);

    public StatisticsDiagnosticsProvider() throws BradatoException{
        diagApi = ServiceFactory.getService(DiagnosticsApi.class);
    }

    @Override
    public boolean isPerNode() {
        return true;
    }

    @Override
    public boolean includeInMinimal() {
        return true;
    }

    @Override
    public void export(ZipOutputStream out) throws IOException {
        // iter.remove and Collections.sort below change this list in place, so the service must
        // return a modifiable list.
        List<AvmStatistic> avmStats = diagApi.getAvmStatistics();
        Iterator<AvmStatistic> iter = avmStats.iterator();
        while (iter.hasNext()) {
            // Queues with an add count of zero or less are removed; of queues with 0, 3 and 12
            // adds, only the last two stay in the table.
            if (iter.next().getAdds() <= 0) {
                iter.remove();
            }
        }
        Collections.sort(avmStats, new Comparator<AvmStatistic>() {
            @Override
            public int compare(AvmStatistic o1, AvmStatistic o2) {
                // Ascending by String.compareTo on the name, which is case sensitive, so uppercase
                // names sort before lowercase ones.
                return o1.getName().compareTo(o2.getName());
            }
        });
        Writer writer = null;
        try{
            writer = IOUtils.getZipWriter(out, "state", "avmQueueStats.html");
            writer.write("<html><body><table>");
            // The six header columns are in the same order as the row arguments below.
            writer.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>", "Queue", "Adds", "Current Size", "Largest Size", "Avg Size", "Max Size"));
            for(AvmStatistic stat : avmStats){
                writer.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>", stat.getName(), stat.getAdds(), stat.getCurrentSize(), stat.getLargestSize(), stat.getAverageSize(), stat.getMaximumAllowedSize()));
            }
            writer.write("</table></body></html>");
            writer.flush();
        }catch(Exception e){
            log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Failed to write avm stats to support zip");
        }finally{
            IOUtils.close(writer);
        }

        // write memory summary stats to the zip
        String memorySumUrl = String.format("http://localhost:%s/memory", Platform.instance.baseport());
        // The memory page URL is built on localhost with this node's base port; writeHTMLtoZip is
        // given the entry name and that URL.
        String memoryFileName = "memorySummaryStats.html";
        ExportUtils.writeHTMLtoZip(out, memoryFileName, memorySumUrl);
        
        
        
        // write text extraction stats to the zip
        String TextExtracUrl = String.format("http://localhost:%s/textextractionstats", Platform.instance.baseport());
        String textExtracFileName = "textExtractionStats.html";
        // Same pattern as the memory page, for the text extraction stats endpoint.
        ExportUtils.writeHTMLtoZip(out, textExtracFileName, TextExtracUrl);

    }
}
