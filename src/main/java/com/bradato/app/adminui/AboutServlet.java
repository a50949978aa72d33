package com.bradato.app.adminui;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * The component servlet that displays information about the software build.
 * 
 */
public class AboutServlet extends AbstractAdminViewServlet {
    private static final long serialVersionUID = -3321142119855869766L;

    @Override
    protected String getPageName() {
        return "about";
    }
    
    @Override
    protected void populateVelocityContext(HttpServletRequest req, VelocityContext ctx) throws BradatoException {
        super.populateVelocityContext(req, ctx);
        // Boolean.parseBoolean gives true only for a case-insensitive "true", so any other
        // configured value hides the notice.
        boolean showCopyright = Boolean.parseBoolean(PsbProperties.getProperty("showCopyright", "true"));
        ctx.put("showCopyright", showCopyright);           
    }

}
