/*
 * Builds the template model for the admin console workflow pages. It collects per-component
 * counters from the system runtime state, a cached map of Javadoc page paths, the workflows
 * selected by the request's servlet path, a view state saved in a cookie, and the topology's node
 * sets. populateVelocityContext calls the superclass first and then adds these entries. The
 * Javadoc map is rebuilt whenever it is empty, and getJavadocPath relies on javadocDir being
 * assigned just before it runs. Both methods are synchronized on the servlet instance, so the
 * shared map and directory are only touched by one request at a time.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.global.Node;
import com.bradato.bus.Resources;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.BradatoException;
import com.bradato.sysstate.ComponentRuntimeState;
import com.bradato.sysstate.SystemState;
import com.bradato.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for displaying the AIE admin console workflow pages.
 */
public class AdminServlet extends AbstractDynamicAdminViewServlet {
    private static final long serialVersionUID = 3376719336306865754L;

    /*
     * Contains Javadoc URLs for the components in the Workflow
     */
    private final Map<String, String> javadocLinks = new HashMap<String, String>();

    /**
     * Directory where Javadocs live.
     */
    private File javadocDir = null;

    /**
     * Configuration access.
     */
    @Autowired
    private transient ConfigurationApi api;



    /**
     * Adds nothing beyond the superclass initialisation.
     */
    @Override
    public void init() throws ServletException {
        super.init();
    }

    /**
     * Synchronized because it reads and fills javadocLinks and javadocDir, which every request to
     * this servlet shares.
     */
    @Override
    protected synchronized void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        // Both maps are keyed by the component name reported by the runtime state and hold already
        // formatted strings for the template.
        Map<String, String> avgDocRates = new HashMap<String, String>();
        Map<String, String> docCounts = new HashMap<String, String>();

        List<String> configFiles = new ArrayList<String>();

        // Only filled for the "admin" page type, with admin services that are not on the current
        // node.
        Set<String> componentsToSkip = new HashSet<String>();

        Node curNode = api.getCurrentNode();

        // get all of the current runtime states
        for (ComponentRuntimeState cs : SystemState.instance().getComponentStates()) {
            // The first part names the workflow and the second names the component within it, as
            // the lookups below use them.
            Pair<String, String> parsed = Workflow.parseQualifiedName(cs.getComponentName());

            try {
                if (cs.getComponentName() == null) {
                    continue;
                }
                // The result is ignored; the call only checks that a definition exists, and states
                // without one are skipped, so counters appear only for defined components.
                api.getRuntimeComponentDefinition(parsed.getSecond());
            } catch (BradatoException ae) {
                //don't worry, this is probably not a component yet starting up
                continue;
            }

            Workflow wf = api.getRuntimeWorkflow(parsed.getFirst());
            ConfigurationReference ref = null;
            // With no runtime workflow, ref stays null and the component is treated as a document
            // transformer below.
            if (wf != null) {
                ref = wf.get(parsed.getSecond());
            }
            // default to most common
            double persec;
            long total;
            // A missing reference or a document-transformer stage reports documents processed;
            // every other stage type reports messages processed. The rate is 0.0 in both branches.
            if (ref == null || ref.getType() == StageType.DOCUMENT_TRANSFORMER) {
                // this is a document transformer
                persec = 0.0; // there is no "rate" for document transformers
                total = cs.getDocumentsProcessed();
            } else {
                persec = 0.0;
                total = cs.getMessagesProcessed();
            }
            avgDocRates.put(cs.getComponentName(), format((float) persec));
            docCounts.put(cs.getComponentName(), format(total, 0));
        }

        // The map is filled when empty, so if no links are found it is rebuilt on every request;
        // keys take the form "workflowName.componentName".
        if (javadocLinks.size() == 0) {
            // populate the Javadoc links
            javadocDir = Resources.getConfigResource("webapps/docs");
            for (String wfName : api.getRuntimeWorkflowNames()) {
                Workflow wf = api.getRuntimeWorkflow(wfName);
                if (!api.isWorkflowOnNode(curNode, wf.getName())) {
                    continue;
                }
                for (ConfigurationReference ref : wf.getReferences()) {
                    Component comp = api.getRuntimeComponentDefinition(ref.getName());
                    // Components without a definition get no entry, and the value may be null when
                    // getJavadocPath finds no page.
                    if (comp != null) {
                        javadocLinks.put(wf.getName() + "." + comp.getName(), getJavadocPath(comp));

                    }
                }
            }
        }

        // The servlet path chooses the workflow type: blank gives "document"; otherwise it is
        // lower-cased and cut to the text after the last underscore, unless that underscore is the
        // first character. For example "/wf_query" becomes "query".
        String type = request.getServletPath();

        Collection<Workflow> workflows = null;
        if (StringUtils.isBlank(type)) {
            type = "document";
        } else {
            type = type.toLowerCase();
            if (type.lastIndexOf('_') > 0) {
                type = type.substring(type.lastIndexOf('_') + 1);
            }
        }
        if (type.equals("query")) {
            workflows = ConfigurationHelper.getWorkflows(api, Workflow.WorkflowUse.QUERY);
        } else if (type.equals("response")) {
            workflows = ConfigurationHelper.getWorkflows(api, Workflow.WorkflowUse.RESPONSE);
        } else if (type.equals("ingest")) {
            workflows = ConfigurationHelper.getWorkflows(api, Workflow.WorkflowUse.INGEST);
        } else if (type.equals("admin")) {
            // The admin page shows only the runtime workflow named "admin", and it marks services
            // that are not deployed on this node so the template can skip them.
            List<Workflow> adminWfs = new ArrayList<Workflow>();
            adminWfs.add(api.getRuntimeWorkflow("admin"));
            for (ConfigurationReference ref : adminWfs.get(0).getReferences()) {
                if (!api.isServiceOnNode(curNode, ref.getName())) {
                    componentsToSkip.add(ref.getName());
                }
            }
            workflows = adminWfs;
        } else {
            workflows = ConfigurationHelper.getWorkflows(api, Workflow.WorkflowUse.INGEST);
        }

        // The cookie name depends on the type, for example "viewstate-query", so each page keeps
        // its own state; its value is parsed as a query string, and null is stored when the cookie
        // is absent.
        String viewstate = ServletUtils.getCookieAsString(request, "viewstate-" + type);
        if (viewstate != null) {
            context.put("viewstate", ServletUtils.parseQueryString(viewstate));
        } else {
            context.put("viewstate", null);
        }

        context.put("avgDocRates", avgDocRates);
        context.put("docCounts", docCounts);
        context.put("componentsToSkip", componentsToSkip);
        // For type "query" this gives "?type=query" and "QUERY".
        context.put("itemId", "?type=" + type.toLowerCase());
        context.put("wfType", type.toUpperCase());
        context.put("workflows",workflows);
        context.put("javadocs", javadocLinks);
        context.put("configFiles", configFiles);
        // The class object is exposed so the template can call its static methods.
        context.put("ConfigurationFactory", ConfigurationFactory.class);
        context.put("api", api);

        // A default local topology shows an empty node-set list instead of the topology's sets.
        if (ConfigurationFactory.isDefaultLocalTopology(api.getTopology())) {
            context.put("nodesets", new ArrayList<Node>(0));
        } else {
            context.put("nodesets", api.getTopology().getNodeSets());
        }
    }

    /**
     * Turns the implementing class name into a relative page path, for example a.b.Stage becomes
     * a/b/Stage.html. It then checks each immediate subdirectory of javadocDir and returns
     * "subdir/a/b/Stage.html" for the first one holding that file. It returns null when the
     * directory is missing or no subdirectory matches. The order in which directories are tried
     * follows listFiles, which the file system decides.
     */
    private synchronized String getJavadocPath(final Component comp) {
        String className = comp.getImplementingClassName();

        // change to the class path like a resource
        className = className.replace('.', '/');

        className += ".html";

        if (!javadocDir.exists()) {
            return null;
        }
        for (File dir : javadocDir.listFiles()) {
            if (dir.isDirectory()) {
                File test = new File(dir, className);
                if (test.exists()) {
                    return dir.getName() + "/" + className;
                }
            }
        }
        return null;
    }



}
