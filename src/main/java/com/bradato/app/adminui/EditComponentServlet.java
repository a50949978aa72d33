package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.app.config.Component;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.ObjectUtils;
import com.bradato.util.XMLUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Drive the component configuration page.
 *
 */
public class EditComponentServlet extends AbstractAdminViewServlet {

    /**
     * Sentinel name meaning "create a new component", checked by both the page and the post
     * handler.
     */
    public static final String NEW_COMPONENT_NAME = "__new__";

    private static final long serialVersionUID = 2480836355639502485L;

    @Autowired
    private transient ConfigurationApi api = null;

    @Override
    protected String getPageName() {
        return "editComponent";
    }

    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        final String componentName = request.getParameter("component");
        final String message = request.getParameter("message");
        // A missing error parameter counts as false.
        final boolean error = ObjectUtils.toBooleanValue(request.getParameter("error"), false);

        // either build a template for a new component, or get the existing definition
        Component comp = null;
        // The sample values only seed the editor; nothing is saved until the XML is posted.
        if (NEW_COMPONENT_NAME.equals(componentName)) {
            comp = new Component();
            comp.setName("myNewComponent");
            comp.setImplementingClassName("com.acme.MyComponent");
            comp.setProperty("myProperty", "myValue");
        } else {
            comp = this.api.getComponentDefinition(componentName);
        }
        final String xml = ConfigurationFactory.getConfigurationAsHTML(comp);

        // hand off the component details and xml
        context.put("message", message);
        // The name as requested, which stays the sentinel for a new component, so the form posts
        // back with it.
        context.put("component", componentName);
        context.put("xml", xml);
        context.put("error", error);

        final List<String> usage = this.api.getComponentDefinitionUsage(componentName);
        // True when the usage list has more than one entry.
        context.put("multiUse", usage.size() > 1);
        context.put("templateUsage", usage);

        // Generate the component palette.
        final List<Component> palette = new ArrayList<>();
        // One getComponentDefinition call per name, so building the palette takes one API call
        // plus one per definition.
        for (final String name : this.api.getComponentDefinitionNames()) {
            palette.add(this.api.getComponentDefinition(name));
        }
        context.put("palette", palette);

        final List<String> wfs = this.api.getWorkflowNames();
        context.put("workflows", wfs);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        final String newCfg = req.getParameter("xml");
        String componentName = req.getParameter("component");

        String message = null;
        // Starts true and becomes false only after the add or update completes, so any exception
        // leaves it true.
        boolean error = true;
        try {
            final Document d = XMLUtils.parse(newCfg);
            final Component comp = ConfigurationFactory.configureComponent(d.getRootElement());
            // Definitions saved from the editor are marked as not generated.
            comp.setGenerated(false);

            boolean updated = false;
            boolean added = false;
            if (NEW_COMPONENT_NAME.equals(componentName)) {
                this.api.addComponentDefinition(comp);
                // After an add, the redirect uses the name from the XML rather than the sentinel,
                // so the page opens the new component.
                componentName = comp.getName();
                added = true;
            } else {
                // The returned flag separates a real change from an identical resubmission.
                updated = this.api.updateComponentDefinition(comp);
            }

            if (added) {
                message = "Added successfully!";
            } else if (updated) {
                message = "Updated successfully!";
            } else {
                message = "No changes found in configuration";
            }
            error = false;
        } catch (BradatoException e) {
            message = "There was an error configuring the component.  " + e.getMessage();
        } catch (DocumentException e) {
            message = "Invalid XML.  " + e.getMessage();
        } catch (Exception e) {
            this.log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Unexpected error updating component configuration for %s", componentName);
            message = "Unexpected error.  " + e.getMessage();
        }

        // The message is URL-encoded because it holds spaces and punctuation, e.g. "Added
        // successfully!" becomes Added+successfully%21.
        final String uri = String.format("editComponent?component=%s&message=%s&error=%s", componentName, URLEncoder.encode(message, "UTF-8"), error);
        // A 303 makes the browser follow with a GET, so reloading the result page does not
        // resubmit the form.
        resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
        resp.setHeader("Location", uri);

    }
}
