/*
 * Renders the "contentstore" page by exposing the injected ContentStoreApi to the template as
 * "api", after the superclass has added its own entries.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.ContentStoreApi;
import com.bradato.sdk.BradatoException;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for displaying the AIE admin console content store page.
 */
public class ContentStoreServlet extends AbstractAdminViewServlet {
    /**
     * The SerialVersionUID
     */
    private static final long serialVersionUID = -2549802198929248098L;

    /**
     * Set by Spring autowiring; transient, so it is left out when the servlet is serialized.
     */
    @Autowired
    private transient ContentStoreApi api = null;




    @Override
    protected String getPageName() {
        return "contentstore";
    }



    @Override
    protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        context.put("api", api);
    }
}
