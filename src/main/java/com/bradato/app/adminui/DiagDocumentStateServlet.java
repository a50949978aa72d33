/*
 * Builds the document-state diagnostics page from the collapsed document states returned by
 * DiagnosticsApi. It counts documents in flight and sums their sizes. Once the running count
 * passes a configurable cap, it replaces each further group's id and size lists with a placeholder
 * and a single total. The nested Formatter turns numbers into display strings for templates, here
 * and on the component-state page.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.CollapsedDocumentState;
import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public class DiagDocumentStateServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = 4541654198225534243L;

    @Autowired
    private transient DiagnosticsApi api = null;

    @Override
    protected String getPageName() {
        return "documentstates";
    }


    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        // The cap is read from diagnostics.max.document.states and defaults to 1000.
        final int maxstates = PsbProperties.getProperty("diagnostics.max.document.states", Integer.valueOf(1000)).intValue();
        final List<CollapsedDocumentState> states = this.api.getCollapsedDocumentStates();
        float totalSize = 0;
        int docsInFlight = 0;
        Iterator<CollapsedDocumentState> iter = states.iterator();

        while (iter.hasNext()) {
            CollapsedDocumentState cds = iter.next();
            // This group's own total, kept as its single size entry if the group gets truncated.
            float cdsDocSize = 0;
            // The count is cumulative over groups, so truncation depends on order: with a cap of
            // 1000 and groups of 600 then 500 documents, the first is kept and the second and
            // every later group are truncated. Sizes are summed before truncation, so totalSize
            // still covers every document.
            docsInFlight += cds.getDocIds().size();
            for (float docsize : cds.getDocSizes()) {
                totalSize += docsize;
                cdsDocSize += docsize;
            }
            // This changes the lists returned by the API in place.
            if (docsInFlight > maxstates) {
                cds.getDocIds().clear();
                cds.getDocIds().add("document list truncated");
                cds.getDocSizes().clear();
                cds.getDocSizes().add(Float.valueOf(cdsDocSize));
            }
        }
        context.put("docsInFlight", Integer.valueOf(docsInFlight));
        // True exactly when at least one group was truncated.
        context.put("docsTruncated", Boolean.valueOf(docsInFlight > maxstates));
        context.put("documentState", states);
        context.put("totalDocSize", Float.valueOf(totalSize));
        context.put("componentState", states);
        context.put("formatter", new Formatter());
        // The Class object is passed so templates can call the static URLEncoder.encode.
        context.put("URLEncoder", URLEncoder.class);
    }


    public static class Formatter {

        public String percent(double val) {
            return String.format("%.1f", Double.valueOf(val));
        }

        public String persec(double val) {
            // Non-negative rates are rounded to whole numbers, e.g. 12.6 gives "13"; negative
            // values are printed raw, e.g. -1.0 gives "-1.0".
            if (val >= 0) {
                return String.format("%.0f", Double.valueOf(val));
            }
            return Double.toString(val);
        }

        public String msToSecs(long val) {
            // Milliseconds to seconds with one decimal, e.g. 1530 gives "1.5".
            return String.format("%.1f", Double.valueOf(val / 1000d));
        }

        public String floatPrec2(float val) {
            return String.format("%.2f", Float.valueOf(val));
        }
    }
}
