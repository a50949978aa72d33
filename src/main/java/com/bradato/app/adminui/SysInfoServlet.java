/*
 * Renders the general info admin page. It adds start time, uptime and current time, error and
 * warning counts, the project environment, a summary of message domains and a lifecycle status to
 * the Velocity context, and passes the two APIs through for the template to query directly.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.SystemInfoApi;
import com.bradato.app.Bradato;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.MessageDomain;
import com.bradato.service.Platform;
import com.bradato.util.DateUtils;

import java.util.Date;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet providing general information about 
 * the system.
 */
public class SysInfoServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = 6625692605608869054L;

    @Autowired
    private transient SystemInfoApi sysInfoApi;

    @Autowired
    private transient ConfigurationApi configApi;

    @Override
    protected String getPageName() {
        return "info";
    }

    @Override
    protected synchronized void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {

        TimeZone tz = TimeZone.getDefault();
        // Local time in the JVM default zone with no zone suffix, e.g. 2000-01-02T03:04:05.
        String tf="yyyy-MM-dd'T'HH:mm:ss";

        super.populateVelocityContext(request, context);

        context.put("systemStartTime", DateUtils.formatDate(new Date(sysInfoApi.getSystemStartTime()), tf,tz));
        // Both values are epoch milliseconds, as their use in new Date shows, so the difference is
        // the uptime in milliseconds.
        context.put("systemUptime", DateUtils.formatDuration(sysInfoApi.getCurrentTime() - sysInfoApi.getSystemStartTime()));
        context.put("currentTime", DateUtils.formatDate(new Date(sysInfoApi.getCurrentTime()), tf,tz));
        context.put("errorCount", sysInfoApi.getErrorCount());
        context.put("warningCount", sysInfoApi.getWarningCount());
        context.put("configuration", configApi);
        context.put("environment", Platform.instance.getProjectEnvironment());
        
        StringBuilder sb = new StringBuilder();
        // Builds one string such as "a[perComponent=5] b[perComponent=10] ", which keeps a
        // trailing space after the last domain.
        for(MessageDomain domain : Bradato.getInstance().getConfiguration().getMessageDomains()) {
            sb.append(domain.getName()).append("[perComponent=").append(domain.getMaxMessagesInFlight().getPerComponent()).append("] ");
        }
        context.put("messageDomains", sb.toString());
        
        // Starting is checked before shutting down, so if both flags are set the status reads
        // "starting"; with neither set it reads "started".
        String status = "started";
        if (sysInfoApi.isStarting()) {
            status = "starting";
        } else if (sysInfoApi.isShuttingDown()) {
            status = "shutting down";
        }
        context.put("status", status);
        context.put("sysInfoApi", sysInfoApi);

        context.put("licenseUri", Bradato.getInstance().getLicenseUri());
    }
}
