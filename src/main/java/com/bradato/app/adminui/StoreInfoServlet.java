/*
 * Gathers store and audit information for an admin status page. Summaries of active and inactive
 * audit clients are loaded, dropped when null and sorted newest first. ApiStruct rows describe how
 * each store API is served, namely its proxy handler and implementation class, and are resolved
 * lazily when the template calls their getters. The system audit and document APIs are optional
 * and go into the context as null when the lookup fails. Utils formats byte counts and
 * last-activity colours for the template.
 */
package com.bradato.app.adminui;

import com.bradato.platform.store.audit.ActiveClientPoller;
import com.bradato.platform.store.audit.AieSystemAuditApi;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.platform.store.document.AieSystemDocumentApi;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.api.ContentStoreProvider;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.client.DocumentStoreApi;
import com.bradato.sdk.client.IngestionHistoryApi;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.service.ServiceFactory;
import com.bradato.service.ServiceProxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class StoreInfoServlet extends AbstractAdminViewServlet {

	public final static String INVALID="invalid";
	public final static String ALL="all";

    public static class Utils
    {
        /**
         * Binary units, each 1024 times the one before.
         */
        private static final long KB = 1024;
        private static final long MB = 1024*KB;
        private static final long GB = 1024*MB;
        private static final long TB = 1024*GB;
        private static final long PB = 1024*TB;

      /**
       * Picks the largest unit the value reaches and prints one decimal, e.g. 1536 becomes "1.5
       * KB"; null gives an empty string and anything from 1024 TB up is printed in PB.
       * String.format uses the default locale for the decimal separator.
       */
      public String display(final Long bytes) {
        if (bytes == null) {
          return "";
        }

        if (bytes < KB)
        {
          return String.valueOf(bytes)+" bytes";
        }

        if (bytes < MB)
        {
          return String.format("%.1f KB", bytes/(double)KB);
        }

        if (bytes < GB)
        {
          return String.format("%.1f MB", bytes/(double)MB);
        }

        if (bytes < TB)
        {
          return String.format("%.1f GB", bytes/(double)GB);
        }

        if (bytes < PB)
        {
          return String.format("%.1f TB", bytes/(double)TB);
        }

        return String.format("%.1f PB", bytes/(double)PB);
      }

		/**
		 * Colours a client by idle time; with a max idle of 600000 ms, 700000 gives red, 200000
		 * yellow, 30000 green and 100000 no class. The checks run in that order, so green applies
		 * only below both thresholds.
		 */
		public String lastActionCss(final AuditClientSummary summary) {
		    long now = System.currentTimeMillis();
            long idle = now - summary.getLastActionTime().getTime();
            long maxIdle = ActiveClientPoller.getMaxIdleClientMs();
            if(idle>=maxIdle){return "class=\"bgred\"";}
            if(idle>=(maxIdle/4)){return "class=\"bgyellow\"";}
            if(idle<60000L){return "class=\"bggreen\"";}
            else{return "";}
		}
    }

    public static class ApiStruct {
    	private final String name;
    	private final Class<?> api;

    	public ApiStruct(final String name, final Class<?> api) {
    		this.name = name;
    		this.api = api;
    	}

    	public String getName() {
    		return name;
    	}

    	public String getApiClass() {
    		return api.getName();
    	}

    	/**
    	 * Reports the invocation handler class of a dynamic-proxy service, "<i>none</i>" for a
    	 * plain object, or the error message if the lookup fails.
    	 */
    	public String getProxyType() {
    		try {
    			Object o = ServiceFactory.getService(api, 0);
    			if (Proxy.isProxyClass(o.getClass())) {
    				return Proxy.getInvocationHandler(o).getClass().getSimpleName();
    			} else {
    				return "<i>none</i>";
    			}
    		} catch (Exception ex) {
    			return "[error: " + ex.getMessage() + "]";
    		}
    	}

    	/**
    	 * Looks through a ServiceProxy handler to the class it wraps; other handlers report their
    	 * own class, and non-proxy services their class.
    	 */
    	public String getImplementation() {
    		try {
    			Object o = ServiceFactory.getService(api, 0);
    			if (Proxy.isProxyClass(o.getClass())) {
    				InvocationHandler ih = Proxy.getInvocationHandler(o);
    				if (ih instanceof ServiceProxy) {
    					return ((ServiceProxy)ih).getImplementationClass().getSimpleName();
    				} else {
    					return ih.getClass().getSimpleName();
    				}
    			} else {
    				return o.getClass().getSimpleName();
    			}
    		} catch (Exception ex) {
    		    ex.printStackTrace();
    		    return "[error: " + ex.getMessage() + "]";
    		}
    	}
    }

    @Override
    protected String getPageName() {
        return "storeinfo";
    }

    /**
     * Negates the comparison so the most recent last action sorts first.
     */
    private static class LastActivityComparator implements Comparator<AuditClientSummary> {
      @Override
      public int compare(final AuditClientSummary o1, final AuditClientSummary o2) {
        return -1 * Long.compare(o1.getLastActionTime().getTime(), o2.getLastActionTime().getTime());
      }
    }


    @Override
    protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        // The system audit and document APIs are looked up separately so that a missing one leaves
        // null and the page still renders.
        AieSystemAuditApi systemAuditApi = null;
        try {
            systemAuditApi = ServiceFactory.getService(AieSystemAuditApi.class, 0);
        } catch (BradatoException ae) {
            // ignore this; may not be present!
            log.ignoreException(ae);
        }

        AieSystemDocumentApi systemDocumentApi = null;
        try {
            systemDocumentApi = ServiceFactory.getService(AieSystemDocumentApi.class, 0);
        } catch (BradatoException ae) {
            // ignore this; may not be present!
            log.ignoreException(ae);
        }

        AuditReaderApi readerApi = ServiceFactory.getService(AuditReaderApi.class, 0);

        List<AuditClientSummary> activeClientSummaries = new ArrayList<>();
        List<AuditClientSummary> inactiveClientSummaries = new ArrayList<>();
        // Summaries that come back null are skipped rather than listed.
        for (UUID uuid : readerApi.getActiveClients()) {
          AuditClientSummary summary = readerApi.getSummary(uuid);
          if (summary != null) {
            activeClientSummaries.add(summary);
          }
        }

        Collections.sort(activeClientSummaries, new LastActivityComparator());

        for (UUID uuid : readerApi.getInactiveClients()) {
            AuditClientSummary summary = readerApi.getSummary(uuid);
            if (summary != null) {
              inactiveClientSummaries.add(summary);
            }
        }

        Collections.sort(inactiveClientSummaries, new LastActivityComparator());


        ApiStruct auditApiStruct = new ApiStruct("Audit", AuditReaderApi.class);

        List<ApiStruct> apis = new ArrayList<>();
        apis.add(new ApiStruct("Content", ContentStoreProvider.class));
        apis.add(auditApiStruct);
        apis.add(new ApiStruct("Document", DocumentStoreApi.class));
        apis.add(new ApiStruct("Incremental History", IngestionHistoryApi.class));
        apis.add(new ApiStruct("Connector Definitions", ConnectorDefinitionStore.class));
        apis.add(new ApiStruct("Connector History", ConnectorHistoryApi.class));

        context.put("apis", apis);

        context.put("csp", ServiceFactory.getService(ContentStoreProvider.class, 0));
        context.put("auditReader", ServiceFactory.getService(AuditReaderApi.class, 0));

        context.put("activeSummaries", activeClientSummaries);
        context.put("inactiveSummaries", inactiveClientSummaries);
        context.put("utils", new StoreInfoServlet.Utils());
        context.put("autils", new AuditServlet.AuditServletUtils());

        context.put("sysAuditApi", systemAuditApi);
        context.put("sysDocumentApi", systemDocumentApi);

        // Passes the "purged" parameter through as is; it is null when absent.
        context.put("purged", request.getParameter("purged"));
    }
}
