/*
 * Renders a page of thread stack traces through a FilterStackTraces instance held in a field that
 * all requests to this servlet share. A POST sets every category flag from whether its checkbox
 * parameter is present, plus the thread-name pattern. A GET sets only the pattern. Both then call
 * the inherited doGet, and populateVelocityContext refreshes the filter from the current stacks
 * before handing it to the template. Flags posted once therefore persist for later GETs until the
 * next POST, or until an exception replaces the filter with a fresh instance.
 */
package com.bradato.app.adminui;

import com.bradato.platform.util.FilterStackTraces;
import com.bradato.sdk.BradatoException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.RenderTool;

public class DiagStackTracesServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = -2547802198569248098L;

    /**
     * Not final because handleException swaps in a new instance; as a servlet field it is shared
     * by concurrent requests.
     */
    private transient FilterStackTraces traceFilter = new FilterStackTraces();
    /**
     * RenderTool lets templates evaluate strings as Velocity templates.
     */
    private final transient RenderTool render = new RenderTool();


    @Override
    protected String getPageName() {
        return "stacktraces";
    }


    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        // Runs on every render, so each page view rebuilds the filter's data before the template
        // reads it.
        this.traceFilter.populateFromCurrentStacks();
        this.traceFilter.buildComponentTraceMap();
        context.put("traceFilter", this.traceFilter);
        // The context itself is exposed so templates can pass it to the render tool.
        context.put("ctx", context);
        context.put("render", this.render);
    }

    @Override
    protected Exception handleException(Exception ex, HttpServletResponse resp) {
        // Discards whatever state the failed request left, including the user's filter flags, so
        // the next request starts from defaults.
        this.traceFilter = new FilterStackTraces();
        return super.handleException(ex, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // A checkbox counts as ticked when its parameter is present at all, whatever its value; an
        // unticked box is not submitted, so its flag is cleared.
        String val = req.getParameter("filterAvm");
        this.traceFilter.setFilterAvm(val != null);

        val = req.getParameter("filterParked");
        this.traceFilter.setFilterParked(val != null);

        val = req.getParameter("filterTimer");
        this.traceFilter.setFilterTimer(val != null);

        val = req.getParameter("filterIdleHttp");
        this.traceFilter.setFilterIdleHttp(val != null);

        val = req.getParameter("filterMisc");
        this.traceFilter.setFilterMisc(val != null);

        val = req.getParameter("filterBlockedOnSend");
        this.traceFilter.setFilterBlockedOnSend(val != null);

        val = req.getParameter("filterWaitingForComponent");
        this.traceFilter.setFilterWaitingForComponent(val != null);

        val = req.getParameter("filterWaitingForComponentManager");
        this.traceFilter.setFilterWaitingForComponentManager(val != null);

        val = req.getParameter("filterStreamingQueries");
        this.traceFilter.setFilterStreamingQueries(val != null);

        val = req.getParameter("filterZookeeper");
        this.traceFilter.setFilterZookeeper(val != null);

        // An empty or missing pattern clears the thread-name filter instead of setting an empty
        // one.
        val = req.getParameter("filterRegex");
        if (StringUtils.isNotEmpty(val)) {
            this.traceFilter.setThreadNameFilter(val);
        } else {
            this.traceFilter.setThreadNameFilter(null);
        }

        // Calls the parent's doGet, not this class's, so the pattern is not set a second time.
        super.doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {

        // A GET changes only the pattern; the category flags stay as the last POST left them.
        final String val = request.getParameter("filterRegex");
        if (StringUtils.isNotEmpty(val)) {
            this.traceFilter.setThreadNameFilter(val);
        } else {
            this.traceFilter.setThreadNameFilter(null);
        }
        super.doGet(request, resp);
    }

}
