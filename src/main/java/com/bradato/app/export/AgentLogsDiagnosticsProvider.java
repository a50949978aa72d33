/*
 * Collects agent log archives from each unique host in the configured topology and stores each one
 * as its own zip entry. export walks the hosts and uses "localhost" for a null host. exportForHost
 * sends an authenticated HTTP GET to that host's agent port and streams the response body straight
 * into the zip. daysOfLogs is read by every request, so setDaysOfLogs must be called before export
 * to change the one-day default.
 */
package com.bradato.app.export;

import com.bradato.app.Bradato;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.export.DiagnosticExportLogProvider;
import com.bradato.security.authentication.SpringSecurityUtils;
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
 * A DiagnosticExportLogProvider for agent logs.
 */
public class AgentLogsDiagnosticsProvider implements DiagnosticExportLogProvider {
    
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
        for (String host : Bradato.getInstance().getConfiguration().getTopology().uniqueHosts()) {
            if (host == null) {
                host = "localhost";
            }
            exportForHost(out, host);
        }
    }
    
	private void exportForHost(ZipOutputStream out, String hostName) throws IOException, BradatoException {
        int port = Bradato.getInstance().getConfiguration().getTopology().getAgentPort();
        // The credentials are the current principal's name and password joined by a colon. With no
        // principal the header is still sent, carrying Base64 of an empty string.
        String auth="";
        if(SpringSecurityUtils.getCurrentPrincipal()!=null) {
            auth =  SpringSecurityUtils.getCurrentPrincipal().getName() + ":" +
                    SpringSecurityUtils.getCurrentPrincipal().getPassword();
        }
        HttpGet get = new HttpGet(String.format("http://%s:%s/log?logname=%s&daysoflogs=%s", hostName, port, "agent", daysOfLogs));
    	get.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes(Charset.forName("ISO-8859-1"))));
        InputStream input = HTTPUtils.getConnectionClosingStream(get);
        // The entry is named by host, for example agent/h1-agent.zip, so each unique host gets one
        // entry. That entry must be closed before the next host opens its own.
        out.putNextEntry(new ZipEntry("agent/" + hostName + "-agent.zip"));
        IOUtils.copyStream(input, out, false);
        out.closeEntry();
    }

	@Override
	public void setDaysOfLogs(int days) {
		daysOfLogs = days;
	}
}
