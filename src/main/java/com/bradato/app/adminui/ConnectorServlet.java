/*
 * Builds the connector status page. For each connector name it fills a ConnectorHolder from the
 * current execution record and the latest history record, then publishes all holders in a map
 * sorted by name. The current record supplies the status, documents produced and workflow. The
 * history record supplies the last-run document count, and it supplies the workflow only when the
 * current record gave none.
 */
package com.bradato.app.adminui;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.service.ServiceFactory;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

/**
 * Displays when each connector was last run in the cluster.
 */
public class ConnectorServlet extends AbstractDynamicAdminViewServlet {



    /**
     * The SerialVersionUID
     */
    private static final long serialVersionUID = -2549802198929248098L;



    /**
     * Per-connector row read by the template through its getters. populateVelocityContext writes
     * the fields directly, and any field it does not assign keeps the Java default of 0 or null.
     */
    public static class ConnectorHolder {
        private String name;
        private String workflow;
        private long numberOfDocumentsLastRun;
        private long numberOfDocumentsProduced;
        private long outstandingDocumentCount;

        private String status;

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(final String name) {
            this.name = name;
        }

        /**
         * @return the workflow
         */
        public String getWorkflow() {
            return workflow;
        }

        /**
         * @param workflow the workflow to set
         */
        public void setWorkflow(final String workflow) {
            this.workflow = workflow;
        }

        /**
         * @return the numberOfDocumentsLastRun
         */
        public long getNumberOfDocumentsLastRun() {
            return numberOfDocumentsLastRun;
        }

        /**
         * @param numberOfDocumentsLastRun the numberOfDocumentsLastRun to set
         */
        public void setNumberOfDocumentsLastRun(final long numberOfDocumentsLastRun) {
            this.numberOfDocumentsLastRun = numberOfDocumentsLastRun;
        }

        /**
         * @return the numberOfDocumentsProduced
         */
        public long getNumberOfDocumentsProduced() {
            return numberOfDocumentsProduced;
        }

        /**
         * @param numberOfDocumentsProduced the numberOfDocumentsProduced to set
         */
        public void setNumberOfDocumentsProduced(final long numberOfDocumentsProduced) {
            this.numberOfDocumentsProduced = numberOfDocumentsProduced;
        }

        /**
         * @return the outstandingDocumentCount
         */
        public long getOutstandingDocumentCount() {
            return outstandingDocumentCount;
        }

        /**
         * @param outstandingDocumentCount the outstandingDocumentCount to set
         */
        public void setOutstandingDocumentCount(final long outstandingDocumentCount) {
            this.outstandingDocumentCount = outstandingDocumentCount;
        }

        /**
         * @return the status
         */
        public String getStatus() {
            return status;
        }

        /**
         * @param status the status to set
         */
        public void setStatus(final String status) {
            this.status = status;
        }
    }


    @Override
    protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context)
            throws BradatoException {
        super.populateVelocityContext(request, context);
        ConnectorApi connectorApi = ServiceFactory.getService(ConnectorApi.class);
        ConnectorHistoryApi api = ServiceFactory.getService(ConnectorHistoryApi.class);

        // A TreeMap makes the template iterate connectors in name order; a repeated name would
        // replace the earlier holder.
        Map<String, ConnectorHolder> connectors = new TreeMap<String, ConnectorServlet.ConnectorHolder>();
        for (String name : connectorApi.getNames()) {
            ConnectorHolder ch = new ConnectorHolder();
            ch.name = name;
            // This default stays only when there is no current execution record.
            ch.status = "NOT_RUNNING";
            ConnectorExecutionRecord rec = api.getCurrentExecutionRecord(name);
            if (rec != null) {
                ch.numberOfDocumentsProduced = rec.getDocumentsSent();
                // Stores the name of the record's status enum constant as a string.
                ch.status = rec.getStatus().name();
                ch.workflow = rec.getWorkflow();
            }
            // The same variable is reused for the latest history record, so the current record is
            // no longer reachable after this line.
            rec = api.getLatestHistory(name);
            if (rec != null) {
                ch.numberOfDocumentsLastRun = rec.getDocumentsSent();
                // A workflow taken from the current run is not overwritten by the history record.
                if (ch.workflow == null) {
                    ch.workflow = rec.getWorkflow();
                }
            }
            connectors.put(name, ch);
        }

        context.put("connectors", connectors);
    }
}
