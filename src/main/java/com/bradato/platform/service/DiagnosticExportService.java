/*
 * Serves diagnostic exports as a zip download. init turns every provider class listed in the
 * module configuration into an instance; doGet reads the export type (minimal, full or custom)
 * from the servlet path and sets no-cache and attachment headers; handleExport streams each
 * selected provider's output into one zip. Request parameters steer the choice: a provider name
 * set to true or false includes or excludes that provider, daysOfLogs goes to log providers, and
 * remote=true sends per-node providers to every topology node over HTTP, nesting each node's zip
 * under nodes/. init must run before any export, since it fills the provider map.
 */
package com.bradato.platform.service;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.IndexApi;
import com.bradato.app.ApplicationContextAwareServlet;
import com.bradato.app.Bradato;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.modules.Modules;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;
import com.bradato.sdk.server.export.DiagnosticExportProvider;
import com.bradato.security.authentication.SpringSecurityUtils;
import com.bradato.util.BradatoLogger;
import com.bradato.util.HTTPUtils;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.encoding.Base64;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.client.methods.HttpGet;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet that uses the diagnostics export API to collect diagnostic information from the platform, zip them up
 * and send them along to the user of the REST service
 */
public class DiagnosticExportService extends ApplicationContextAwareServlet {

    private static BradatoLogger log = BradatoLogger.getLogger(DiagnosticExportService.class);

    @Autowired
    private transient IndexApi engineApi = null;

    @Autowired
    private transient DiagnosticsApi diagApi = null;

    /**
     * Provider instances keyed by provider name, filled in init and read on every export; the same
     * names double as request parameter names that switch a provider on or off.
     */
    private Map<String, DiagnosticExportProvider> diagnosticsProviders;

    /* (non-Javadoc)
     * @see com.bradato.app.ApplicationContextAwareServlet#init()
     */
    @Override
    public void init() throws ServletException {
        // The field must be assigned here, because the local map declared next shadows it and the
        // loop writes through this.
        diagnosticsProviders = new HashMap<String, DiagnosticExportProvider>();
        // Provider name to fully qualified class name, as configured for the modules.
        Map<String, String> diagnosticsProviders = Modules.getDiagnosticsProviders();

        for (String providerName : diagnosticsProviders.keySet()) {
            Class<?> clazz;
            try {
                // Every failure in this loop aborts init with a ServletException naming the class,
                // so the servlet does not start with a partial provider set.
                clazz = Class.forName(diagnosticsProviders.get(providerName));
            } catch (ClassNotFoundException e2) {
                throw new ServletException(
                        new BradatoException(null, "Invalid class " + diagnosticsProviders.get(providerName)
                                + " listed as a diagnostic provider"));
            }

            Constructor<?> ctor;
            try {
                // Only a public no-argument constructor is looked up, so each provider class must
                // declare one.
                ctor = clazz.getConstructor();
            } catch (NoSuchMethodException e1) {
                throw new ServletException(new BradatoException(null, "Diagnostics Provider class "
                        + diagnosticsProviders.get(providerName) + " must have a no args constructor"));
            } catch (SecurityException e1) {
                throw new ServletException(new BradatoException(null,
                        "Security exception creating the Diagnostics Provider class "
                                + diagnosticsProviders.get(providerName)));
            }

            Object object;
            try {
                object = ctor.newInstance();
            } catch (InstantiationException e) {
                throw new ServletException(new BradatoException(null,
                        "Instantiation exception creating the Diagnostics Provider class "
                                + diagnosticsProviders.get(providerName)));
            } catch (IllegalAccessException e) {
                throw new ServletException(new BradatoException(null,
                        "Illegal Access exception creating the Diagnostics Provider class "
                                + diagnosticsProviders.get(providerName)));
            } catch (IllegalArgumentException e) {
                throw new ServletException(new BradatoException(null,
                        "Illegal Argument exception creating the Diagnostics Provider class "
                                + diagnosticsProviders.get(providerName)));
            } catch (InvocationTargetException e) {
                throw new ServletException(new BradatoException(null,
                        "Invocation Target exception creating the Diagnostics Provider class "
                                + diagnosticsProviders.get(providerName)));
            }

            // The instance is cast without a check, so the configured class must implement
            // DiagnosticExportProvider for this line to succeed.
            this.diagnosticsProviders.put(providerName, (DiagnosticExportProvider) object);
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // get the parameters from the request
        Map<String, String[]> params = req.getParameterMap();

        // set http headers to prevent buffering or caching of the file
        resp.setHeader("Cache-Control", "no-cache");
        // An Expires date of 0 is the epoch, so clients treat the download as already stale.
        resp.setDateHeader("Expires", 0L);
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Max-Age", 0L);

        // determine the type of report
        String servletPath = req.getServletPath();
        // Takes everything after the second slash, e.g. "/diagnosticexport/full" gives "full";
        // with no second slash indexOf returns -1, the whole path is kept, and the type check
        // below rejects it.
        String exportType = servletPath.substring(servletPath.indexOf('/', 1) + 1);

        // Timestamp down to milliseconds followed by the zone offset, so repeated exports get
        // distinct file names.
        String dateTimeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSZ").format(new Date());
        // Cluster-wide exports are marked in the file name, e.g.
        // multinode_full_export_<stamp>.zip.
        String fileNamePrefix = isRemote(params) ? "multinode_" : "";

        // set the headers for the handled type
        if ("minimal".equals(exportType)) {
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileNamePrefix
                    + "minimal_export_" + dateTimeStamp + ".zip\"");
        } else if ("full".equals(exportType)) {
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileNamePrefix
                    + "full_export_" + dateTimeStamp + ".zip\"");
        } else if ("custom".equals(exportType)) {
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileNamePrefix
                    + "custom_export_" + dateTimeStamp + ".zip\"");
        } else {
            // Thrown before anything is written to the response body.
            throw new ServletException(String.format("Unrecognized export type: %s", exportType));
        }

        // perform the export using a handler
        try {
            // The response stream is handed to the zip, which closes it when handleExport
            // finishes.
            handleExport(params, exportType, resp.getOutputStream());
        } catch (BradatoException e) {
            // Parameter and provider errors surface to the container as a ServletException.
            throw new ServletException("Error creating the diagnotic export", e);
        }
    }

    /**
     * Message that carries a diagnostic export request's parameter map, keyed as in the servlet
     * request.
     */
    public static class DiagnosticExportRequestMessage extends AbstractPlatformMessage {
        private Map<String, String[]> params;

        public DiagnosticExportRequestMessage(Map<String, String[]> params) {
            super();
            this.params = params;
        }

        /**
         * @return the params
         */
        public Map<String, String[]> getParams() {
            return this.params;
        }

        /**
         * @param params
         *            the params to set
         */
        public void setParams(Map<String, String[]> params) {
            this.params = params;
        }
    }

    /**
     * Builds the zip in two passes: providers that run here write straight into it, then, for
     * remote exports, each topology node's custom export is fetched and stored as one nested
     * entry.
     */
    public void handleExport(Map<String, String[]> params, String exportType, OutputStream out)
            throws IOException, BradatoException {
        // create a zip output stream
        try (ZipOutputStream zip = new ZipOutputStream(out)) {

            // go through the providers and use them to output diagnostic
            // information
            boolean remote = isRemote(params);
            // Collects "&name=true" for each selected per-node provider, e.g.
            // "&logs=true&threads=true", so remote nodes run exactly that set.
            String remoteOperations = "";
            // without an explicit value, full exports take all logs and others 1 day of logs
            Integer daysOfLogs = null;
            // Only the first value is read; a non-integer such as "two" aborts the whole export
            // with a BradatoException.
            if (params.get("daysOfLogs") != null) {
                try {
                    daysOfLogs = Integer.parseInt(params.get("daysOfLogs")[0]);
                } catch (NumberFormatException e1) {
                    throw new BradatoException(PlatformError.DIAGNOSTIC_INFORMATION_FETCH_ERROR, e1,
                            "Parameter \"daysOfLogs\" must be an integer");
                }
            } else {
                if ("full".equals(exportType)) {
                    daysOfLogs = -1;
                } else {
                    daysOfLogs = 1;
                }
            }
            // HashMap order is unspecified, so the order of provider entries in the zip is not
            // fixed.
            for (String providerName : diagnosticsProviders.keySet()) {
                // Only the exact strings "false" and "true" count; any other value leaves a
                // provider neither excluded nor explicitly included.
                boolean discludeProvider = params.get(providerName) != null
                        && "false".equals(params.get(providerName)[0]);
                boolean includeProvider = params.get(providerName) != null
                        && "true".equals(params.get(providerName)[0]);
                // a provider explicitly set to false is always skipped; otherwise minimal takes the
                // providers marked for minimal, full takes all, custom takes those set to true
                if (!discludeProvider
                        && (("minimal".equals(exportType) && diagnosticsProviders.get(providerName)
                                .includeInMinimal())
                                || ("full".equals(exportType)) || ("custom".equals(exportType) && includeProvider))) {

                    // For a remote export a per-node provider is not run here; its output arrives
                    // inside the nodes' zips instead.
                    if (remote && diagnosticsProviders.get(providerName).isPerNode()) {
                        remoteOperations += "&" + providerName + "=true";
                    } else {
                        // Log providers get the day count before export, since export reads it
                        // from the provider's state.
                        try {
                            // If this is a "log provider", set the daysOfLogs
                            if (diagnosticsProviders.get(providerName) instanceof DiagnosticExportLogProvider) {
                                ((DiagnosticExportLogProvider) diagnosticsProviders.get(providerName)).setDaysOfLogs(daysOfLogs);
                            }
                            diagnosticsProviders.get(providerName).export(zip);
                        } catch (Exception e1) {
                            // A failing provider is only logged, so one bad provider does not
                            // cancel the rest of the export.
                            log.error(new BradatoException(
                                    PlatformError.DIAGNOSTIC_INFORMATION_FETCH_ERROR,
                                    e1,
                                    "Error gathering diagnostic information from the provider %s",
                                    providerName));
                        }
                    }
                }
            }

            if (remote) {
                // ask all the other nodes for their diagnostic exports and add the results to this export
                // under nodes/<nodeName>.zip
                for (Node node : Bradato.getInstance().getConfiguration().getTopology().getNodes()) {
                    // Node address in host:port form, built from the node's base port.
                    String remoteNodeBaseUri = node.getHost() + ":" + node.getBasePort();
                    try {
                        String auth = "";

                        // Forwards the caller's name and password as name:password for Basic
                        // authentication; with no principal the header carries an empty
                        // credential.
                        if (SpringSecurityUtils.getCurrentPrincipal() != null) {
                            auth = SpringSecurityUtils.getCurrentPrincipal().getName()
                                    + ":" + SpringSecurityUtils.getCurrentPrincipal().getPassword();
                        }
                        String protocol;
                        // The scheme comes from this webapp's SSL setting and is used for every
                        // node alike.
                        if (WebappLauncher.webappUsesSsl()) {
                            protocol = "https";
                        } else {
                            protocol = "http";
                        }

                        HttpGet get = new HttpGet(String.format(
                                "%s://%s/admin/diagnosticexport/custom?remote=false&daysOfLogs=%s%s",
                                protocol, remoteNodeBaseUri, daysOfLogs, remoteOperations));
                        get.addHeader("Authorization",
                                "Basic " + Base64.encode(auth.getBytes(Charset.forName("ISO-8859-1"))));

                        InputStream input = HTTPUtils.getConnectionClosingStream(get);
                        // Each node's whole export becomes one entry, nodes/<nodeName>.zip, inside
                        // this zip.
                        zip.putNextEntry(new ZipEntry("nodes/" + node.getName() + ".zip"));
                        IOUtils.copyStream(input, zip, false);
                        zip.closeEntry();
                    } catch (IOException e1) {
                        // Connection and stream errors are taken as the node being unreachable;
                        // the loop goes on to the next node.
                        log.info("Can't talk to node: %s, it is probably down. ", node.getName());
                    } catch (BradatoException e1) {
                        log.error(e1.getErrorCode(),
                                "Error while comminicating with node %s.  See stack trace below:\n%s",
                                node.getName(), ExceptionUtils.getStackTrace(e1));
                    }

                }
            }

        }
    }

    private static boolean isRemote(Map<String, String[]> params) {
        // True only when the first "remote" value is exactly "true".
        return params.get("remote") != null && "true".equals(params.get("remote")[0]);
    }
}
