/*
 * Gathers config server logs for each node in the topology. For every node it asks the agent on
 * that node's host, over HTTP, for a log archive scoped to the current application and
 * environment. Each response is streamed unchanged into its own zip entry, keyed by node name. The
 * one-day default in daysOfLogs applies unless setDaysOfLogs is called before export.
 */
package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;
import com.bradato.security.authentication.SpringSecurityUtils;
import com.bradato.service.Platform;
import com.bradato.util.HTTPUtils;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.axis.encoding.Base64;
import org.apache.http.client.methods.HttpGet;

public class ConfigServerLogsDiagnosticsProvider implements DiagnosticExportLogProvider {

	private int daysOfLogs = 1;

	@Override
	public boolean isPerNode() {
		return false;
	}

	@Override
	public boolean includeInMinimal() {
		return true;
	}

	@Override
	public void export(ZipOutputStream out) throws IOException, BradatoException {
		Collection<Node> nodes = Bradato.getInstance().getConfiguration().getTopology()
				.getNodes();
		// A null node collection writes nothing and raises no error.
		if (nodes != null) {
			for (Node node : nodes) {
				// The host comes from the node, and a null host becomes localhost, just as in the
				// agent log export.
				String host = node.getHost() == null ? "localhost" : node.getHost();
				int port = Bradato.getInstance().getConfiguration().getTopology().getAgentPort();
				String appName = Bradato.getInstance().getConfiguration().getApplicationName();
				String envName = Platform.instance.getProjectEnvironment();
				String auth="";
				if(SpringSecurityUtils.getCurrentPrincipal()!=null) {
					auth = SpringSecurityUtils.getCurrentPrincipal().getName() + ":"
							+ SpringSecurityUtils.getCurrentPrincipal().getPassword();
				}
				// The query names the application, the platform's project environment, the
				// configserver log and the day window. For example:
				// projname=app&env=dev&logname=configserver&daysoflogs=1.
				HttpGet get = new HttpGet(String.format("http://%s:%s/log?projname=%s&env=%s&logname=%s&daysoflogs=%s", host, port, appName, envName, "configserver", daysOfLogs));
				get.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
				InputStream input = HTTPUtils.getConnectionClosingStream(get);
				// Entries are keyed by node name rather than host, so two nodes on one host still
				// get separate cfgserver/<name>/logs.zip entries.
				out.putNextEntry(new ZipEntry("cfgserver/" + node.getName() + "/logs.zip"));
				IOUtils.copyStream(input, out, false);
				out.closeEntry();
			}
		}
	}

	@Override
	public void setDaysOfLogs(int days) {
		daysOfLogs = days;
	}
}
