/*
 * Renders the system properties admin page: after the base context is filled, it adds the JVM
 * system properties from SystemInfoApi, ordered by sortMap, as sysProps.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.SystemInfoApi;
import com.bradato.sdk.BradatoException;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for System Properties.
 */
public class SysInfoPropertiesServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = -6204177961827153324L;

    @Autowired
    private transient SystemInfoApi api = null;

    @Override
    protected String getPageName() {
        return "properties";
    }

    @Override
    protected synchronized void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {

        super.populateVelocityContext(request, context);

        // Reads the properties on every request, so changes made at runtime show on reload.
        context.put("sysProps", sortMap(api.getSystemProperties()));

    }
}
