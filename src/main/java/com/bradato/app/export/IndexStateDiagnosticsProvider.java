/*
 * Writes per-index diagnostics into the zip's "index" folder for every index the index API
 * reports. For each index this is its configuration XML when a feature has the same name, its
 * status XML, each engine's status, a listing of its files and its ZooKeeper subtree. In clustered
 * mode an engine's status is fetched from its /export.zip, and otherwise from its status URI.
 * Mode, features and API come from protected getters, so subclasses can replace them. If the API
 * cannot be obtained, nothing is written.
 */
package com.bradato.app.export;

import com.bradato.admin.api.IndexApi;
import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexStatus;
import com.bradato.app.Bradato;
import com.bradato.platform.engine.admin.IndexAdminService;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.export.DiagnosticExportProvider;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.zip.ZipOutputStream;

/**
 * A export provider that fetches index configuration, status, files and
 * zookeeper state to include in a diagnostics export. This provider is per-project.
 * 
 */
public class IndexStateDiagnosticsProvider implements DiagnosticExportProvider {
  private static final BradatoLogger log = BradatoLogger.getLogger(IndexStateDiagnosticsProvider.class);
  
  /**
   * Per project.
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

  /**
   * Overridable, so a subclass can choose between the clustered and the embedded engine export
   * without a running platform.
   */
  protected Platform.Mode getMode() {
    return Platform.instance.mode();
  }
  
  protected List<IndexFeature> getIndexFeatures() {
    return IndexAdminService.getIndexFeatures(Bradato.getInstance().getConfiguration());
  }
  
  protected IndexApi getIndexApi() {
    try {
      return ServiceFactory.getService(IndexApi.class);
    } catch (BradatoException e) {
      log.warn(e.getErrorCode(), "Failed to fetch index api");
    }
    // Reached only after the lookup failed and was logged; the null makes export skip all output.
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.bradato.sdk.server.export.DiagnosticExportProvider#export(java.util.zip.ZipOutputStream)
   */
  @Override
  public void export(ZipOutputStream out) throws IOException  {
    IndexApi api = getIndexApi();
    if (api != null) {
      // Fetched once and then scanned for every index.
      List<IndexFeature> features = getIndexFeatures();
      for (String index: api.getIndexNames()) {
        for (IndexFeature feature: features) {
          // Matched by exact, case-sensitive name; an index with no matching feature gets no
          // config file.
          if (index.equals(feature.getName())) {
            Writer fw = IOUtils.getZipWriter(out, "index", index + "-config.xml");
            try {
              IndexAdminService.toXML(feature.getModel(), fw);
            } finally {
              // Closed in finally, so the writer is released even when toXML throws.
              fw.close();
            }
          }
        }
        // Get the status
        IndexStatus status = api.getIndexStatus(index);
        Writer fw = IOUtils.getZipWriter(out, "index", index + "-status.xml");
        try {
          IndexAdminService.toXML(status, fw);
        } finally {
          fw.close();
        }
        // get the engine statuses
        for (IndexEngineStatus engineStatus: status.getEngines()) {
          // Engines without a URI get no status entry.
          if (engineStatus.getUri() != null) {
            try {
              String engineName = engineStatus.getName();
              URI engineUri = new URI(engineStatus.getUri());
              if (Platform.Mode.Clustered == this.getMode()) {
                // cluster mode, point at the http server
                URI exportUri = new URI(engineUri.getScheme(), engineUri.getUserInfo(), engineUri.getHost(), engineUri.getPort(), "/export.zip", null, null);
                ExportUtils.writeUri(out, "index/" + engineName + "-status.zip", exportUri);
              } else {
                // embedded version, just hit the status page
                ExportUtils.writeUri(out, "index/" + engineName + "-status.html", engineUri);
              }
            } catch (URISyntaxException use) {
              // Only a malformed URI is caught here; that engine is skipped and the remaining
              // engines and files are still exported.
              log.debug("Malformed engine status uri for engine [%s]: %s", engineStatus.getName(), engineStatus.getUri());
            }
          }
        }
        
        // Reuses the same variable; each writer is closed before the next one is opened.
        fw = IOUtils.getZipWriter(out, "index", index + "-files.txt");
        try {
          ExportUtils.listFiles(fw, api.listIndexFiles(index));
        } finally {
          fw.close();
        }

        fw = IOUtils.getZipWriter(out, "index", index + "-zoo.txt");
        try {
          // Dumps the subtree at "/<index>" of the index curator.
          ExportUtils.zookeeperStatus(fw, Platform.instance.getIndexCurator(), "/" + index);
          // Flushed before close, so buffered ZooKeeper output reaches the entry.
          fw.flush();
        } finally {
          fw.close();
        }
      }
    }
  }

}
