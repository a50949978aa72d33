/*
 * Adds the store server's logs to the diagnostic zip as one nested store/logs.zip entry, and only
 * when the platform is not in clustered mode. It builds the store's REST URL from the topology's
 * store host, falling back to localhost, and from a port derived from the store base port. It asks
 * for the configured number of days of logs and sends the current principal's name and password in
 * a Basic Authorization header. The response body is then copied straight into the zip.
 */
package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.app.config.global.StoreStartupConfigurationModel;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;
import com.bradato.security.authentication.SpringSecurityUtils;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.HTTPUtils;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.axis.encoding.Base64;
import org.apache.http.client.methods.HttpGet;

/**
 * Provides the store logs
 * 
 */
public class StoreLogsDiagnosticsProvider implements DiagnosticExportLogProvider {
    private static final BradatoLogger log = BradatoLogger.getLogger(PerfmonLogsDiagnosticsProvider.class);
    /**
     * Defaults to one day; setDaysOfLogs replaces it, and export sends it as the daysoflogs query
     * parameter.
     */
    private int daysOfLogs = 1;

    /**
     * @return the current platform mode
     */
    protected Platform.Mode getMode() {
        // A subclass can override this to change which mode export checks.
        return Platform.instance.mode();
    }

    @Override
    public boolean isPerNode() {
        //Make sure only one node gets the store logs.
        return false;
    }

    @Override
    public boolean includeInMinimal() {
        return true;
    }

    @Override
    public void export(final ZipOutputStream out) throws IOException, BradatoException {
       // In clustered mode the method returns without writing anything.
       if (Platform.Mode.Clustered != getMode()) {
            final StoreStartupConfigurationModel storeConfig = Bradato.getInstance().getConfiguration().getTopology().getStoreServerCfg();
            String host = "localhost";
            if (storeConfig.getHost() != null) {
                host = storeConfig.getHost();
            }
            // The REST port is derived from the store's base port through DefaultEndpoints rather
            // than read from configuration directly.
            final int port = DefaultEndpoints.getPort(storeConfig.getBaseport(), DefaultEndpoints.Ports.STORE_REST_PORT);
            // user:password for the Basic header
            String credentials = "";
            // With no current principal, the credentials stay empty and the header is still sent.
            if (SpringSecurityUtils.getCurrentPrincipal() != null) {
                credentials = SpringSecurityUtils.getCurrentPrincipal().getName() + ":" + SpringSecurityUtils.getCurrentPrincipal().getPassword();
            }
            HttpGet get = new HttpGet(String.format("http://%s:%s/logZip?daysoflogs=%s", host, port, daysOfLogs));
            // The user:password bytes are encoded as ISO-8859-1 before Base64, as Basic
            // authentication expects.
            get.addHeader("Authorization", "Basic " + Base64.encode(credentials.getBytes(Charset.forName("ISO-8859-1"))));
            final InputStream input = HTTPUtils.getConnectionClosingStream(get);
            out.putNextEntry(new ZipEntry("store/logs.zip"));
            // The store's zip is copied byte for byte as one nested entry, not unpacked into the
            // export.
            IOUtils.copyStream(input, out, false);
            // Closing the entry lets later providers add their own entries to the same stream.
            out.closeEntry();
        }
    }

    @Override
    public void setDaysOfLogs(int daysOfLogs) {
        this.daysOfLogs = daysOfLogs;
    }
}
