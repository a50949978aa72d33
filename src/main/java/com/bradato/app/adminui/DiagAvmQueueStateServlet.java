/*
 * Renders the "avmqueuestates" page from the diagnostics API. Statistics with no adds are dropped,
 * the rest are sorted by name, and they are placed in the template context with the document-state
 * page's Formatter.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.AvmStatistic;
import com.bradato.sdk.BradatoException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for displaying the AIE admin console ALL VM summary queue states pages.
 */
public class DiagAvmQueueStateServlet extends AbstractAdminViewServlet {
    /**
     * The SerialVersionUID.
     */
    private static final long serialVersionUID = 8420183562704411977L;

    @Autowired
    private transient DiagnosticsApi api = null;



    @Override
    protected String getPageName() {
        return "avmqueuestates";
    }



    @Override
    protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        List<AvmStatistic> avmStats = api.getAvmStatistics();
        // remove empty AVM stats
        Iterator<AvmStatistic> iter = avmStats.iterator();
        while (iter.hasNext()) {
            // Removing through the iterator avoids a ConcurrentModificationException; entries with
            // zero or negative adds are dropped. This requires the returned list to be modifiable.
            if (iter.next().getAdds() <= 0) {
                iter.remove();
            }
        }
        // Sorts by name in ascending order using String.compareTo, which is case-sensitive.
        Collections.sort(avmStats, new Comparator<AvmStatistic>() {
            @Override
            public int compare(AvmStatistic o1, AvmStatistic o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        context.put("avmStats", avmStats);
        context.put("formatter", new DiagDocumentStateServlet.Formatter());
    }
}
