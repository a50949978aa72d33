/*
 * Backs the workflow editor. populateVelocityContext loads a workflow through ConfigurationApi and
 * passes its HTML-rendered XML, its component names, a palette of all component definitions and
 * the available node sets to the template. doPost dispatches on cmd: "remove" deletes the
 * workflow's location and then the workflow, and "add" creates an empty workflow of the requested
 * use on an optional node set. Any other cmd, or none, parses the submitted XML and updates the
 * workflow. Every path that completes ends in a 303 redirect. XML parsing builds on the source
 * configuration stored by updateSourceConfiguration.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.spring.SourceConfigurationAware;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.ObjectUtils;
import com.bradato.util.XMLUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Drive the workflow configuration page.
 *
 */
public class EditWorkflowServlet extends AbstractAdminViewServlet implements SourceConfigurationAware {

    private static final long serialVersionUID = 2480836355639502485L;

    @Autowired
    private transient ConfigurationApi api = null;

    /**
     * Volatile so a configuration set by updateSourceConfiguration on one thread is seen by
     * request threads; null until the first call.
     */
    private transient volatile Configuration sourceCfg = null;

    @Override
    protected String getPageName() {
        return "editWorkflow";
    }

    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        final String workflowName = request.getParameter("workflow");
        final String message = request.getParameter("message");
        final boolean error = ObjectUtils.toBooleanValue(request.getParameter("error"), false);

        // get the workflow and its xml
        Workflow wf = this.api.getWorkflow(workflowName);
        final String xml = ConfigurationFactory.getConfigurationAsHTML(wf);

        // hand off the workflow details and xml
        context.put("message", message);
        context.put("workflow", workflowName);
        context.put("xml", xml);
        context.put("error", error);
        context.put("componentNames", wf.getComponentNames());

        // Generate the component palette.
        final List<Component> palette = new ArrayList<>();
        for (final String name : this.api.getComponentDefinitionNames()) {
            palette.add(this.api.getComponentDefinition(name));
        }
        context.put("palette", palette);

        // For the default local topology an empty list is passed instead of the topology's node
        // sets.
        if (ConfigurationFactory.isDefaultLocalTopology(this.api.getTopology())) {
            context.put("nodesets", new ArrayList<>(0));
        } else {
            context.put("nodesets", this.api.getTopology().getNodeSets());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String cmd = req.getParameter("cmd");
        String workflowName = req.getParameter("workflow");
        // Looked up before dispatch: "add" uses it to detect a duplicate, and an update reads its
        // source URI.
        Workflow wf = this.api.getWorkflow(workflowName);

        String message = null;
        boolean error = true;

        // A missing cmd means update.
        if (cmd == null) {
            cmd = "update";
        }

        if (cmd.equals("remove")) {
            try {
                // The workflow's location is removed before the workflow itself.
                this.api.removeWorkflowLocation(workflowName);
                this.api.removeWorkflow(workflowName);
                message = String.format("Workflow %s removed", workflowName);
            } catch (BradatoException ae) {
                // A removal failure is thrown as a ServletException instead of being reported
                // through the redirect message.
                throw new ServletException("Error removing workflow", ae);
            }
            // After removal the redirect goes to the workflow page with type=document.
            final String uri = "workflow?type=document";
            error = false;
            forward(resp, uri);
        } else if (cmd.equals("add")) {
            // For a duplicate name only a message is set; error stays true and the redirect
            // returns to the editor.
            if (wf != null) {
                message = String.format("Workflow %s already exists", workflowName);
            } else {
                String wfType = req.getParameter("type");
                String wfNodeset = req.getParameter("nodeset");
                // A blank node set, e.g. "  ", is passed on as null.
                if (StringUtils.isBlank(wfNodeset)) {
                    wfNodeset = null;
                }
                wf = new Workflow(workflowName);
                // The type parameter must match a WorkflowUse constant name exactly; otherwise
                // valueOf throws IllegalArgumentException, or NullPointerException when the
                // parameter is absent, and the exception propagates out of doPost.
                wf.setWorkflowUse(Workflow.WorkflowUse.valueOf(wfType));
                try {
                    this.api.addWorkflow(wf, wfNodeset, null);
                } catch (BradatoException ae) {
                    throw new ServletException("Error adding workflow", ae);
                }
                message = String.format("Workflow %s added", workflowName);
                error = false;
            }
            final String uri = String.format("editWorkflow?workflow=%s&message=%s&error=%s", workflowName, URLEncoder.encode(message, "UTF-8"), error);
            forward(resp, uri);
        } else {

            final String newCfg = req.getParameter("xml");

            try {
                final Document d = XMLUtils.parse(newCfg);
                // Keeps the existing workflow's source URI, or null if it has none, for the
                // rebuilt workflow.
                URI srcUri = null;
                if (wf.getSourceUri() != null) {
                    srcUri = wf.getSourceUri();
                }
                // The edited XML is configured against the stored source configuration.
                Workflow newWf = ConfigurationFactory.configureWorkflow(this.sourceCfg, d.getRootElement(), srcUri);
                boolean updated = this.api.updateWorkflow(newWf);
                // True only when the new definition differs from the stored one.
                if (updated) {
                    message = "Updated successfully!";
                } else {
                    message = "No changes found in configuration";
                }
                error = false;
            } catch (BradatoException e) {
                message = "There was an error configuring the workflow.  " + e.getMessage();
            } catch (DocumentException e) {
                message = "Invalid XML.  " + e.getMessage();
            } catch (Exception e) {
                this.log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Unexpected error updating workflow configuration for %s", workflowName);
                message = "Unexpected error.  " + e.getMessage();
            }

            final String uri = String.format("editWorkflow?workflow=%s&message=%s&error=%s", workflowName, URLEncoder.encode(message, "UTF-8"), error);
            forward(resp, uri);
        }
    }

    @Override
    public void updateSourceConfiguration(final Configuration cfg) {
        // Replaces the configuration that later workflow updates are parsed against.
        this.sourceCfg = cfg;
    }

    /**
     * Sends a 303 See Other to a relative Location with an empty body.
     */
    private void forward(final HttpServletResponse resp, final String uri) {
        resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
        resp.setHeader("Location", uri);

    }
}
