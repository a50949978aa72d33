/*
 * Collects the aggregated YARN container logs of every index application and writes them into the
 * diagnostics zip, and does so only when the platform runs clustered. It builds the expected YARN
 * application names from the application name, the project environment and each index name. It
 * then logs in with the Hadoop principal and keytab and lists the cluster's applications as that
 * user. Each matching application gets one zip entry holding the logs of all its containers. In
 * any other mode nothing is written.
 */
package com.bradato.app.export;

import com.bradato.admin.api.IndexApi;
import com.bradato.app.Bradato;
import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.io.PrintStream;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.cli.LogsCLI;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.logaggregation.LogCLIHelpers;

/**
 * Copies logs from an index in a YARN cluster.
 */
public class IndexInYarnLogsDiagnosticsProvider implements DiagnosticExportLogProvider {
  /**
   * Supplies the index names from which the expected YARN application names are built; it is
   * resolved once, in the constructor.
   */
  private IndexApi indexApi;
  /**
   * How many days of logs to get
   */
  private int daysOfLogs = 1;
  private static BradatoLogger log = BradatoLogger.getLogger(IndexInYarnLogsDiagnosticsProvider.class);
  
  /**
   * A BradatoException from the service lookup propagates, so the provider cannot be built without
   * an index API.
   */
  public IndexInYarnLogsDiagnosticsProvider() throws BradatoException {
    this.indexApi = ServiceFactory.getService(IndexApi.class);
  }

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

  /* (non-Javadoc)
   * @see com.bradato.sdk.server.export.DiagnosticExportProvider#export(java.util.zip.ZipOutputStream)
   */
  @Override
  public void export(final ZipOutputStream out) throws IOException, BradatoException {
    final Bradato bradatoService = Bradato.getInstance();
    
    //only when running clustered
    if(Platform.Mode.Clustered == Platform.instance.mode()) {

      final String appName = bradatoService.getConfiguration().getApplicationName();
      final String envName = Platform.instance.getProjectEnvironment();
      
      final List<String> indexNames = this.indexApi.getIndexNames();
      List<String> yarnAppNames = new ArrayList<String>();
      for(final String indexName : indexNames) {
        //get the yarn IDs for this index.
        final String yarnAppName = (appName + '_' + envName + '_' + indexName).toLowerCase();
        yarnAppNames.add(yarnAppName);
      }
      
      UserGroupInformation ugi;
      // The returned identity runs both YARN calls below, and its short name is used as the log
      // owner.
      ugi = HadoopUtils.instance.login(HadoopUtils.instance.getSliderPrincipal(), HadoopUtils.instance.getSliderKeytab());      
      
      try {
        // getApplications returns every application the client can see; the loop below filters
        // them by name.
        List<ApplicationReport> apps = ugi.doAs(new PrivilegedExceptionAction<List<ApplicationReport>>() {
  
          @Override
          public List<ApplicationReport> run() throws IOException {
            try {
              YarnClient yc = YarnClient.createYarnClient();
              yc.init(HadoopUtils.instance.getConfiguration());
              yc.start();
              return yc.getApplications();
            } catch (YarnException e) {
              log.error(new BradatoException(PlatformError.DIAGNOSTIC_INFORMATION_FETCH_ERROR, e, "Error fetching yarn logs"));
              // A YarnException is logged and turned into null, which makes export return without
              // writing any entry.
              return null;
            } 
          }});
        if (apps == null) {
          return;
        }
        
        final LogsCLI cli = new LogsCLI();
        final LogCLIHelpers logCliHelper = new LogCLIHelpers();
        logCliHelper.setConf(HadoopUtils.instance.getConfiguration());
        // Aggregated logs are looked up under this owner, so they must belong to the logged-in
        // user.
        final String appOwner = ugi.getShortUserName();
        
        for(final ApplicationReport appR : apps) {
  
          // Both sides are lowercased, so application names match regardless of case.
          if(yarnAppNames.contains(appR.getName().toLowerCase())) {
            //create the name based on component type.
          
            //sample name: bradato_demo1_index-index1
            String filename = appR.getName(); 
            // Example: "bradato_demo1_index1" splits into three parts, and names[2] "index1"
            // becomes the file name. A name with fewer than three parts is used whole, and an
            // index name containing '_' keeps only its first segment.
            String[] names = appR.getName().split("_");
            if(names.length >= 3) {
              filename = names[2];
            }
            
            out.putNextEntry(new ZipEntry("index/" + filename + "-yarn-" + appR.getApplicationId() + ".log"));
            // Closing this PrintStream would also close the zip stream, so the entry is ended with
            // closeEntry instead.
            final PrintStream ps = new PrintStream(out);
            ugi.doAs(new PrivilegedExceptionAction<Integer>() {
  
              @Override
              public Integer run() throws IOException {
                // Writes every container's logs for the application into the current zip entry,
                // running as the logged-in user; the returned code is not checked.
                return logCliHelper.dumpAllContainersLogs(appR.getApplicationId(), appOwner, ps);
              }});
            out.closeEntry();
          }
        }
      } catch (InterruptedException e) {
        log.error(new BradatoException(PlatformError.DIAGNOSTIC_INFORMATION_FETCH_ERROR, e, "Interrupted while fetching yarn logs"));
        // Restores the interrupt flag after logging, so callers can still see the interruption
        // even though export returns normally.
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void setDaysOfLogs(int days) {
    this.daysOfLogs = days;
  }
}
