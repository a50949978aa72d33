/*
 * Gathers the perfmon server's log archive and recent system events into the zip's "perfmon"
 * folder. export first sends an HTTP GET to the perfmon server's logZip endpoint, passing
 * daysOfLogs from setDaysOfLogs. The body is copied into "perfmon/logs.zip", authenticated with
 * the current principal's credentials when one exists. It then pages through the event store's
 * events from the last seven days and renders them as an HTML table. escapeHtml escapes every
 * cell.
 */
package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.app.config.global.PerfmonServerStartupConfigurationModel;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.event.EventQuery;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;
import com.bradato.security.authentication.SpringSecurityUtils;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.HTTPUtils;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.axis.encoding.Base64;
import org.apache.http.client.methods.HttpGet;
import org.joda.time.DateTime;

/**
 * Gathers logs for perfmon server and perfmon system events.
 */
public class PerfmonLogsDiagnosticsProvider implements DiagnosticExportLogProvider {
  private static final BradatoLogger log = BradatoLogger.getLogger(PerfmonLogsDiagnosticsProvider.class);
  
  /**
   * How many days of logs to get
   */
  private int daysOfLogs = 1;

  /* (non-Javadoc)
   * @see com.bradato.sdk.server.export.DiagnosticExportProvider#isPerNode()
   */
  @Override
  public boolean isPerNode() {
    return false;
  }

  /* (non-Javadoc)
   * @see com.bradato.sdk.server.export.DiagnosticExportProvider#includeInMinimal()
   */
  @Override
  public boolean includeInMinimal() {
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.sdk.server.export.DiagnosticExportProvider#export(java.util.zip.ZipOutputStream)
   */
  @Override
  public void export(ZipOutputStream out) throws IOException, BradatoException {
    PerfmonServerStartupConfigurationModel perfConfig = Bradato.getInstance().getConfiguration().getTopology().getPerfmonServerCfg();
    
    // A null configured host falls back to localhost.
    String host = perfConfig.getHost() == null ? "localhost" : perfConfig.getHost();
    // Derived from the configured base port and the perfmon remote-server offset.
    int port = DefaultEndpoints.getPort(perfConfig.getBaseport(), DefaultEndpoints.Ports.PERFMON_REMOTE_SERVER_OFFSET);
    
    // Stays empty when no principal is current; the header below is built from it in either case.
    String auth = "";
    if(SpringSecurityUtils.getCurrentPrincipal()!= null) {
      //HTTP auth for the logs call.
      auth = SpringSecurityUtils.getCurrentPrincipal().getName() + ":" + SpringSecurityUtils.getCurrentPrincipal().getPassword();
    }
    HttpGet get = new HttpGet(String.format("http://%s:%s/rest/logZip?daysoflogs=%s", host, port, this.daysOfLogs));
    // HTTP Basic authentication, "user:password" encoded as ISO-8859-1 bytes and then Base64.
    get.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
    
    InputStream input = HTTPUtils.getConnectionClosingStream(get);
    // Now put the file
    out.putNextEntry(new ZipEntry("perfmon/logs.zip"));
    // The response is copied as-is into a single entry, so the entry holds whatever the endpoint
    // returns.
    IOUtils.copyStream(input, out, false);
    out.closeEntry();

    // save the system events.
    EventQuery eventQuery = new EventQuery();
    eventQuery.setSubsystem(null);
    // up to 1 week ago.
    eventQuery.setStart(new DateTime().minusDays(7).toDate());
    // The event window is always the last seven days and does not depend on daysOfLogs.
    eventQuery.setEnd(new Date());
    eventQuery.setMaxFetchSize(2000);
    // Acknowledged events are included as well.
    eventQuery.setGetAlreadyAcknowledged(true);
    
    // Now put the file
    Writer fw = IOUtils.getZipWriter(out, "perfmon", "systemEvents.html");
    try {
      // save the response, just dump to html
      fw.write("<html><body><table>");
      // header
      fw.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>", "Event ID", "Severity", "Node", "Description", "Corralation ID", "Date", "Subsystem"));
      // A failed row does not stop the export; failures are counted and the last exception is kept
      // for the single log line below.
      Exception ex = null;
      int failedWrites = 0;
      // getEvents returns the query to pass in next, and looping ends only when the returned query
      // reports done.
      while(!eventQuery.isDone()) {                                      
        // The event store is looked up on every page; a BradatoException from it propagates out of
        // export.
        eventQuery = ServiceFactory.getService(EventStoreApi.class).getEvents(eventQuery);
        for(SystemEvent event : (List<SystemEvent>) (List) eventQuery.getEventList()) {
          try {
            // details
            fw.write(String.format("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>", escapeHtml(event.getId()), escapeHtml(event.getSeverity()), escapeHtml(event.getNodeset()), escapeHtml(event.getDescription()), escapeHtml(event.getCorrelationId()), escapeHtml((new java.text.SimpleDateFormat("yyyyMMdd_hhmmss")).format(event.getDate())), escapeHtml(event.getSubsystem())));
          } catch (IOException ioe) {
            failedWrites++;
            ex = ioe;
          }
        }
      }
      // The table is closed even when some rows failed to write.
      fw.write("</table></body></html>");
      if (ex != null) {
        log.error(PlatformError.FAILED_WRITE, ex, "Failed to write %d events to export", failedWrites);
      }
    } finally {
      // Closed in finally, so the writer is released even when paging throws.
      if (fw != null) {
        fw.close();
      }
    }
  }

  @Override
  public void setDaysOfLogs(int days) {
    // Affects only the logs request, not the event window.
    this.daysOfLogs = days;
  }

  /**
   * String.valueOf turns null into "null" before escaping. Example: a<b & 'c' becomes a&lt;b &amp;
   * &#39;c&#39;, which keeps event text from breaking the generated table.
   */
  private static String escapeHtml(Object value) {
    String s = String.valueOf(value);
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
