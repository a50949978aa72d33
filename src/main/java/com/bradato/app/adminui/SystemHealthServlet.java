/*
 * Answers a JSON health query for the admin UI. The runtime configuration arrives through
 * updateRuntimeConfiguration and supplies the node topology; when a multinode monitoring API is
 * wired in, each node is asked whether it is up. Apart from the down-node count, HealthStats
 * reports fixed values: zero counts and false flags.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.MultinodeMonitoringApi;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.RuntimeConfigurationAware;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for showing system health info
 */
public class SystemHealthServlet extends AbstractAdminViewServlet implements RuntimeConfigurationAware {
    private static final long serialVersionUID = -7856857018067593092L;
    
    /**
     * Set through updateRuntimeConfiguration; it must be set before a health query when multiMapi
     * is present, since the topology is read from it.
     */
    private transient Configuration projectConfig;
    
    @Autowired
    private transient MultinodeMonitoringApi multiMapi;


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only cmd=systemhealth produces output here; any other GET gets no body from this method
        // and no page render.
        if (req.getParameter("cmd") != null && req.getParameter("cmd").equals("systemhealth")) {
            // return the health status
            HealthStats hs = getHealthStats();
            JSONObject obj = new JSONObject();
            obj.put("nodesdown", hs.getNodesDown());
            obj.put("warnings", hs.getNumberOfWarnings());
            obj.put("fatals", hs.getNumberOfFatals());
            obj.put("acknowledged", hs.getNumberOfAcknowledged());
            obj.put("haserrors", hs.hasErrors());
            obj.put("perfmondown", hs.isPerfmonDown());
            resp.setContentType("application/json");
            // Expires 0 keeps clients from caching the status, and the wildcard origin lets pages
            // from any origin read the response.
            resp.setHeader("Expires", "0");
            resp.setHeader("Access-Control-Allow-Origin", "*");
            resp.getWriter().write(obj.toString());
        }
    }

    /**
     * Counts the topology nodes for which isNodeUp returns false; without a monitoring API the
     * count stays 0.
     */
    private HealthStats getHealthStats() throws ServletException {
        HealthStats hs = new HealthStats();

        // calculate down nodes if there is a multinode monitoring API
        int downNodesCount = 0;
        if (multiMapi != null) {
            for (Node node : this.projectConfig.getTopology().getNodes()) {
                if (! multiMapi.isNodeUp(node.getName())) {
                    downNodesCount++;
                }
            }
        }
        hs.setNodesDown(downNodesCount);

        // return calculated stats
        return hs;
    }

    
    
    @Override
    protected String getPageName() {
        return "systemhealth";
    }

    /** Data structure gathering the system health statistics. */
    private static class HealthStats {
        private int nodesDown;

        private int getNumberOfAcknowledged() {
            return 0;
        }

        public boolean hasErrors() {
            return false;    
        }

        private int getNumberOfFatals() {
            return 0;
        }

        private int getNumberOfWarnings() {
            return 0;
        }

        private int getNodesDown() {
            return nodesDown;
        }

        private void setNodesDown(int nodesDown) {
            this.nodesDown = nodesDown;
        }

        public boolean isPerfmonDown() {
            return false;
        }


    }
    @Override
    public void updateRuntimeConfiguration(Configuration cfg) {
        this.projectConfig = cfg;
    }
}
