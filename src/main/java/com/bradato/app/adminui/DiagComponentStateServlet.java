/*
 * Renders the component-state diagnostics page and answers single-attribute lookups.
 * populateVelocityContext fetches cluster component states from DiagnosticsApi and drops
 * components that have processed neither documents nor messages. It sorts the rest by documents
 * per second and puts them, the current time and the shared Formatter into the Velocity context.
 * doGet answers a "stats" command with one bean property as plain text and otherwise delegates to
 * the inherited doGet. Any failure becomes a 500 carrying the HTML-escaped message and stack
 * trace.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.ReadOnlyComponentState;
import com.bradato.sdk.BradatoException;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public class DiagComponentStateServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = 8444081944505854898L;

    @Autowired
    private transient DiagnosticsApi api = null;

    @Override
    protected String getPageName() {
        return "componentstates";
    }


    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        final List<ReadOnlyComponentState> cStates = this.api.getClusterComponentStates();
        this.log.debug("Component states from the backend %s ", cStates);

        // Removal goes through the iterator so the list can be changed during the loop without a
        // ConcurrentModificationException; it relies on the returned list supporting removal.
        Iterator<ReadOnlyComponentState> citer = cStates.iterator();
        while (citer.hasNext()) {
            ReadOnlyComponentState cs = citer.next();
            // Both counters must be zero, so a component with 0 documents but 5 messages is kept.
            if (cs.getDocumentsProcessed() == 0L && cs.getMessagesProcessed() == 0L) {
                citer.remove();
            }
        }

        // The sort is ascending, so a rate of 2.5 comes before 10.0; Double.compare also places
        // NaN after every other value.
        Collections.sort(cStates, new Comparator<ReadOnlyComponentState>() {
            @Override
            public int compare(ReadOnlyComponentState o1, ReadOnlyComponentState o2) {
                return Double.compare(o1.getDocumentsPerSecond(), o2.getDocumentsPerSecond());
            }
        });

        context.put("componentState", cStates);
        context.put("now", new Date());
        // Reuses the document-state page's Formatter so both templates format numbers the same
        // way.
        context.put("formatter", new DiagDocumentStateServlet.Formatter());
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

        final String cmd = req.getParameter("cmd");

        try {
            // An absent or different cmd falls through to the inherited page handling.
            if ("stats".equals(cmd)) {
                final String componentName = req.getParameter("componentName");
                final String attribute = req.getParameter("attribute");
                final ReadOnlyComponentState clusterComponentState = this.api.getClusterComponentState(componentName);
                // When the lookup returns null, nothing is written and the response stays empty.
                if (clusterComponentState != null) {
                    try {
                        // BeanUtils resolves the attribute name to a getter and returns its value
                        // as a String, e.g. "documentsPerSecond" calls getDocumentsPerSecond(); an
                        // unknown attribute or a reflection error is wrapped and then handled by
                        // the outer catch.
                        final String val = BeanUtils.getProperty(clusterComponentState, attribute);
                        resp.setContentType("text/plain;charset=UTF-8");
                        resp.getWriter().write(val);
                        resp.getWriter().flush();
                    } catch (final Exception e) {
                        throw new ServletException("Error getting " + attribute + " for component " + componentName, e);
                    }
                }
            } else {
                super.doGet(req, resp);
            }
        } catch (final Throwable t) {
            final StringBuilder requestErrorInfo = new StringBuilder();
            requestErrorInfo.append(StringEscapeUtils.escapeHtml(t.getMessage())).append("<br>")
                    .append(StringEscapeUtils.escapeHtml(ExceptionUtils.getFullStackTrace(t)));
            // sendError would throw once the response is committed, e.g. after the stats write was
            // flushed, so in that case the error is dropped.
            if (!resp.isCommitted()) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestErrorInfo.toString());
            }
        }

    }
}
