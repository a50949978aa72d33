/*
 * Renders the environment admin page: after the base context is filled, it adds the process
 * environment variables from SystemInfoApi, ordered by sortMap, as envProps.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.SystemInfoApi;
import com.bradato.sdk.BradatoException;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for Environment Variables.
 */
public class SysInfoEnvironmentServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = -4008583025926922454L;

    @Autowired
    private transient SystemInfoApi api = null;

    @Override
    protected String getPageName() {
        return "environment";
    }

    @Override
    protected synchronized void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {

        super.populateVelocityContext(request, context);

        // Reads the environment on every request, so the page always shows current values.
        context.put("envProps", sortMap(api.getSystemEnv()));

    }
}
