/*
 * Serves the admin console audit page and a CSV export of one client's audit records. A GET with
 * mode=csv streams all of that client's records, optionally filtered by result code, as CSV rows.
 * Other GETs and every POST go to the superclass GET handling, which renders the page from
 * populateVelocityContext. That method reads the client, result code, record range and checkbox
 * parameters. It loads the client summary, an optional error report and a date-sorted window of
 * detail records, and exposes AuditServletUtils so the template can format values.
 */
package com.bradato.app.adminui;

import com.bradato.platform.store.audit.AieSystemAuditApi;
import com.bradato.platform.store.audit.AuditReaderUtils;
import com.bradato.platform.store.audit.ErrorRow;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.DateUtils;
import com.bradato.util.StringUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;

public class AuditServlet extends AbstractAdminViewServlet {


    /**
     * Sentinel values: "Select Client" means no client is chosen and "All" means no result-code
     * filter; both are also echoed back to the template as defaults.
     */
    private static final String SELECT_CLIENT = "Select Client";
    private static final String ALL = "All";

    @Override
    protected String getPageName() {
        return "audit";
    }

    @Override
    protected synchronized void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        String mode = req.getParameter("mode");
        if ("csv".equals(mode)) {
            String selectedClient = req.getParameter("client");
            final String selectedResultCode = req.getParameter("resultCode");
            // The export requires a client. A value that is not a UUID fails inside the try block
            // below, after the header row has already been written.
            if (selectedClient == null) {
                throw new ServletException("client parameter not set");
            }

            // A null code means every record is exported. An unknown code name makes valueOf throw
            // here, before any header or output is written.
            final ProcessingResultCode rescode = ((selectedResultCode != null) && !ALL.equals(selectedResultCode)) ? ProcessingResultCode.valueOf(selectedResultCode) : null;
            // allow openoffice (or whatever) to interpret this and try to open it in a spreadsheet
            resp.setHeader("Content-Disposition", "attachment; filename=" + selectedClient + ".csv");
            ServletOutputStream os = resp.getOutputStream();
            final PrintStream ps = new PrintStream(os);
            // The fifteen column names fix the order in which each row below must print its
            // fields.
            ps.println("SequenceId,Date,MsgId,DocId,Result,CorrelationId,Node,Component,ErrorCode,ExClass,ExMsg,MsgType,ParentId,AncestorId,DocMode");
            try {
                final UUID clientId = UUID.fromString(selectedClient);
                // The collector always returns true, so every record the reader delivers for the
                // client is visited.
                AuditReaderUtils.getAll(new AuditReaderUtils.AuditCollector() {
                    @Override
                    public boolean collect(final int index, final AuditDetail ad) {
                        if (rescode == null || rescode == ad.getResultCode()) {
                            // A record without a message class is a document, so its id goes into
                            // DocId and MsgId stays empty; otherwise the id goes into MsgId.
                            String msgId = ad.getMessageClass() == null ? "" : ad.getId();
                            String docId = ad.getMessageClass() == null ? ad.getId() : "";
                            // Writes the first seven columns, each followed by a comma, with the
                            // date in local time to the millisecond.
                            String adstr = String.format("%s,%s,%s,%s,%s,%s,%s,", ad.getSequenceId(), DateUtils.formatDate(ad.getDate(), "yyyy-MM-dd HH:mm:ss.SSS", DateUtils.LOCAL), formatForCsv(msgId), formatForCsv(docId), ad.getResultCode(), ad.getCorrelationId(), ad.getNode());

                            ps.print(adstr);
                            // The three-argument formatForCsv expands into the ErrorCode, ExClass
                            // and ExMsg columns, so this print covers five columns.
                            ps.print(String.format("%s,%s,%s,", formatForCsv(ad.getComponent()), formatForCsv(ad.getErrorCode(), ad.getExceptionClass(), ad.getErrorMessage()), formatForCsv(ad.getMessageClass())));
                            // optional fields to be backwards compatible
                            ps.print(formatForCsv(ad.getParentId())); ps.print(",");
                            ps.print(formatForCsv(ad.getAncestorId())); ps.print(",");
                            ps.print(formatForCsv(ad.getDocumentMode()));
                            ps.println();
                        }
                        return true;
                    }
                }, ServiceFactory.getService(AuditReaderApi.class, 0L), clientId);
            } catch (Throwable e ) {
                // On any failure, the stack trace is written into the same response after whatever
                // rows were already sent, and the error is then rethrown wrapped.
                try {
                    e.printStackTrace(ps);
                } catch (Throwable e1) {
                    // swallow it
                }
                throw new ServletException(e);
            }
            // Flushing the PrintStream first pushes its buffered text into the servlet stream
            // before that stream is flushed.
            ps.flush();
            os.flush();
        } else {
            super.doGet(req, resp);
        }
    }

    /**
     * Produces three comma-joined cells; the message cell combines the code and text through
     * ProcessingResult.formatError.
     */
    private String formatForCsv(ErrorCode code, String exceptionClass, String msg) {
        return formatForCsv(code) + "," + formatForCsv(exceptionClass) + "," + formatForCsv(ProcessingResult.formatError(code, msg));
    }

    /**
     * Null becomes an empty cell. escapeCsv quotes values that contain commas, quotes or line
     * breaks and doubles inner quotes, so a,b becomes "a,b".
     */
    private String formatForCsv(Object s) {
        return s == null ? "" : StringEscapeUtils.escapeCsv(s.toString());
    }



    @Override
    protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        final AuditReaderApi api = ServiceFactory.getService(AuditReaderApi.class, 0L);
        final AieSystemAuditApi systemApi = ServiceFactory.getService(AieSystemAuditApi.class, 10000L);

        final String clientReq = request.getParameter("client");
        UUID selectedClient = null;
        try {
            // An absent client or the "Select Client" sentinel leaves selectedClient null. A
            // malformed UUID also leaves it null and flags invalidClientId for the template.
            if (clientReq != null && !SELECT_CLIENT.equals(clientReq)) {
                selectedClient = UUID.fromString(clientReq);
            }
        } catch (IllegalArgumentException e) {
            context.put("invalidClientId", true);
        }
        final String selectedResultCode = request.getParameter("resultCode");

        String minRecordStr = request.getParameter("minRecord");
        String maxRecordStr = request.getParameter("maxRecord");

        String showDetailChecked = request.getParameter("showdetailchecked");
        final String showErrorReportChecked = request.getParameter("showerrorreportchecked");

        // The one-based range defaults to 1..100 and becomes zero-based indexes 0..99. A
        // non-numeric value makes parseInt throw.
        if (StringUtils.isBlank(maxRecordStr)) {
            maxRecordStr = "100";
        }
        if (StringUtils.isBlank(minRecordStr)) {
            minRecordStr = "1";
        }
        final int maxIndex = Integer.parseInt(maxRecordStr) - 1;
        final int minIndex = Integer.parseInt(minRecordStr) - 1;

        // For 1..100 this gives 99; the value is passed to the reader as its last argument.
        int stepSize = Math.min(maxIndex - minIndex, 5000); // don't step by larger then 5,000 records to keep performance workable.


        context.put("api", api);

        context.put("activeClients", api.getActiveClients());
        context.put("inactiveClients", api.getInactiveClients());
        context.put("minRecord", minRecordStr);
        context.put("maxRecord", maxRecordStr);
        context.put("resultCodes", ProcessingResultCode.values());

        final List<AuditDetail> adl = new ArrayList<AuditDetail>();
        AuditClientSummary summary = null;
        AuditServletUtils utils = new AuditServletUtils();
        boolean showDetail = false;
        boolean showErrorReport = showErrorReportChecked != null;
        List<ErrorRow> errorRows = Collections.emptyList();
        // A client with no summary is reported as invalid, and no detail or error rows are loaded.
        if (selectedClient != null) {
            summary = api.getSummary(selectedClient);
            if (summary == null) {
                context.put("invalidClientId", true);
            } else {
                // The error report needs both the checkbox and an available system audit service;
                // otherwise errorRows stays empty.
                if (showErrorReport && systemApi != null) {
                    errorRows = systemApi.getErrorSummary(selectedClient);
                }

                if (showDetailChecked != null) {
                    showDetail = true;
                    // Records with another result code are skipped without stopping. Records whose
                    // index lies in [minIndex, maxIndex] are kept. Returning index < maxIndex
                    // stops the scan once index maxIndex is reached, so for 1..100 the scan stops
                    // after index 99.
                    AuditReaderUtils.getAll(new AuditReaderUtils.AuditCollector() {
                        @Override
                        public boolean collect(final int index, final AuditDetail ad) {
                            if (selectedResultCode != null && !ALL.equals(selectedResultCode)) {
                                ProcessingResultCode src = ProcessingResultCode.valueOf(selectedResultCode);
                                if (src != ad.getResultCode()) {
                                    return true;
                                }
                            }
                            if (index >= minIndex && index <= maxIndex) {
                                adl.add(ad);
                            }
                            return index < maxIndex;
                        }
                    }, ServiceFactory.getService(AuditReaderApi.class, 0L), selectedClient, 0L, stepSize);
                }
            }
        }

        // Sorts the kept records by date, with undated records first.
        Collections.sort(adl, new AuditDetailDateComparator());

        // Echoes the raw selections back to the template, using the sentinels when parameters are
        // absent.
        context.put("client", clientReq == null ? SELECT_CLIENT : clientReq);
        context.put("resultCode", selectedResultCode == null ? ALL : selectedResultCode);
        context.put("detail", adl);
        context.put("summary", summary);
        context.put("utils", utils);

        context.put("showdetailchecked", showDetailChecked);
        context.put("showdetail", showDetail);
        context.put("showerrorreportchecked", showErrorReportChecked);
        context.put("showerrorreport", showErrorReport);
        context.put("errorRows", errorRows);
    }

    /**
     * Calls the superclass GET directly, so a POST always renders the page and never takes the CSV
     * branch of doGet.
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        super.doGet(req, resp);
    }



    /**
     * Formatting helpers the template calls through the "utils" context entry.
     */
    public static class AuditServletUtils {

        public String date(final Date dt) {
            return DateUtils.formatDate(dt, "MM-dd HH:mm:ss.SSS", DateUtils.LOCAL);
        }

        public String elapsed(final Date start, final Date stop) {
            return DateUtils.timeDifference(start.getTime(), stop.getTime());
        }

        /**
         * Rate per second over the span between the first and last action. inRate divides document
         * adds, otherwise completed count. For example, 500 adds over 10 seconds gives "50.00".
         */
        public String dps(final AuditClientSummary summary, final boolean inRate) {
            double sec = (double) (summary.getLastActionTime().getTime() - summary.getFirstActionTime().getTime()) / 1000.0;
            long outProcessed = summary.getCompletedCount();
            long inProcessed = summary.getDocumentAdds();
            double res;
            if (inRate) {
                res = (double) inProcessed / sec;
            } else {
                res = (double) outProcessed / sec;
            }
            return String.format("%.2f", res);
        }

        /**
         * Outstanding = (adds + child adds + found) - (completed + dropped), with lost also
         * counted as done when the platform is not fault tolerant. For example, 100 + 20 + 0
         * added, 90 completed, 5 dropped and 3 lost in non-FT mode gives 22.
         */
        public long docsOutstanding(final AuditClientSummary summary) {
            long done = summary.getCompletedCount() + summary.getDropCount();
            if (!Platform.instance.isFaultTolerant()) {
                // in non-FT mode, all losses are considered complete
                done += summary.getLostCount();
            }
            long added = summary.getDocumentAdds() + summary.getChildDocumentAdds() + summary.getFoundCount();
            return added - done;
        }

        /**
         * Sums across message types, but only over keys in the sent-count map; types that appear
         * only in the other maps are not counted, and missing counts read as 0.
         */
        public long msgsOutstanding(final AuditClientSummary summary) {
            final Iterator<String> iter = summary.getSentMessageCounts().keySet().iterator();
            long done = 0;
            long added = 0;
            while (iter.hasNext()) {
                final String msgKey = iter.next();
                added += longValue(summary.getSentMessageCounts().get(msgKey)) + longValue(summary.getFoundMessageCounts().get(msgKey));
                done += longValue(summary.getCompletedMessageCounts().get(msgKey)) + longValue(summary.getDroppedMessageCounts().get(msgKey));
                if (!Platform.instance.isFaultTolerant()) {
                    done += longValue(summary.getLostMessageCounts().get(msgKey));
                }
            }
            return added - done;
        }

        /**
         * A null message yields an empty string rather than a formatted code.
         */
        public String errorMessage(ErrorCode code, String msg) {
            if (msg != null) {
                return ProcessingResult.formatError(code, msg);
            } else {
                return "";
            }
        }
    }

    /**
     * Treats a missing count as zero.
     */
    private static long longValue(final Long value) {
        return value != null ? value.longValue() : 0;
    }

    /**
     * {@link Comparator} used to order {@link AuditDetail} objects by date, entries without a date first.
     */
    private static class AuditDetailDateComparator implements Comparator<AuditDetail> {
        @Override
        public int compare(AuditDetail o1, AuditDetail o2) {
            // Undated records sort before dated ones, and two undated records compare equal.
            if (o1.getDate() == null) {
                if (o2.getDate() == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (o2.getDate() == null) {
                return 1;
            }
            return o1.getDate().compareTo(o2.getDate());
        }
    }
}
