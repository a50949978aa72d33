/*
 * Carries out admin console commands chosen by the cmd request parameter on a GET: node shutdown
 * on a background thread, index maintenance through the injected IndexApi, audit purging, XML
 * downloads of index status and schemas, a JSON system-state probe, a service existence check and
 * connector control. Most commands reply through sendResponse, which flushes and so commits the
 * response, and several send their status before the work runs. A BradatoException from any
 * command is rethrown as a ServletException, and a missing or unknown cmd writes no body.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.IndexApi;
import com.bradato.app.AieNodeLauncher;
import com.bradato.app.ApplicationContextAwareServlet;
import com.bradato.app.Bradato;
import com.bradato.platform.engine.admin.IndexAdminService;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLUtils;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet that handles actions for the admin console.
 *
 * 
 */
public class ActionServlet extends ApplicationContextAwareServlet {

	 /**
	  * Static, so it is shared by request threads and the shutdown threads started below.
	  */
	 private static BradatoLogger log = BradatoLogger.getLogger(ActionServlet.class);
	 private static final long serialVersionUID = -5116171634313695332L;

    /**
     * Transient, so it is not serialized with the servlet; used by the commit, upgrade, optimize,
     * deleteAll, unlock and indexstatus commands.
     */
    @Autowired
    private transient IndexApi engineApi = null;

    

    /**
     * Handles all the different operations for the admin servlet.
     *
     * @param req the HTTP request
     * @param resp the HTTP response
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
        	 // These headers are set before any branch runs, so every reply, even one with an
        	 // unknown cmd, is marked as not cacheable; an Expires date of 0 is the epoch and is
        	 // therefore already past.
        	 resp.setHeader("Cache-Control", "no-cache"); 		// HTTP 1.1 
             resp.setDateHeader("Expires", 0); 		// Proxies. 
             resp.setHeader("Pragma", "no-cache");		// HTTP 1.0. 
             resp.setDateHeader("Max-Age", 0); 
        	// Commands are matched case-insensitively, so shutdown and SHUTDOWN behave the same.
        	final String cmd = req.getParameter("cmd");
            // Names the index for engine commands and the service for checkservice, and it forms
            // part of the download filename for indexstatus.
            final String compName = req.getParameter("comp");

            if (cmd != null) {
                if (cmd.equalsIgnoreCase("shutdown")) {
                    // The 200 reply is flushed before the thread starts, and the 500 ms sleep
                    // gives the client time to receive it before the node goes down.
                    sendResponse(resp, HttpServletResponse.SC_OK);
                    log.info("Shutdown requested by user command via admin servlet from %s:%d, shutting down...", req.getRemoteHost(), req.getRemotePort());
                    // new thread to do the shutdown
                    Thread thread = new Thread() {

                        @Override
                        public void run() {
                            // An interrupt only cuts the pause short; the shutdown still proceeds.
                            try {
                                // pause a little bit to give the client a little time to get the http response
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                
                            }
                            try {
                                // The only difference from shutdownImmediately is this flag: false
                                // here, true there.
                                AieNodeLauncher.shutdownInternalNode(false);
                            } catch (BradatoException e) {
                                log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception while shutting down");
                            }
                        }

                    };
                    thread.start();
                } else if (cmd.equalsIgnoreCase("shutdownImmediately")) {
                    sendResponse(resp, HttpServletResponse.SC_OK);
                    log.info("Shutdown immediately requested by user command via admin servlet from %s:%d, shutting down...", req.getRemoteHost(), req.getRemotePort());
                    // new thread to do the shutdown
                    Thread thread = new Thread() {

                        @Override
                        public void run() {
                            try {
                                // pause a little bit to give the client a little time to get the http response
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                
                            }
                            try {
                                AieNodeLauncher.shutdownInternalNode(true);
                            } catch (BradatoException e) {
                                log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception while shutting down");
                            }
                        }

                    };
                    thread.start();
                } else if (cmd.equalsIgnoreCase("commit")) {
                    // OK is already committed when commit runs, so a failure reaches the client
                    // only as a ServletException after a 200.
                    sendResponse(resp, HttpServletResponse.SC_OK);
                    engineApi.commit(compName);
                } else if (cmd.equalsIgnoreCase("upgrade")) { 
                    sendResponse(resp, HttpServletResponse.SC_OK);
                    final String waitArg = req.getParameter("wait");
                    // A missing wait defaults to true, while any value other than "true", such as
                    // "yes", gives false.
                    boolean wait = waitArg == null ? true : Boolean.parseBoolean(waitArg); 
                    engineApi.upgrade(compName, wait);
                } else if (cmd.equalsIgnoreCase("optimize")) {
                    sendResponse(resp, HttpServletResponse.SC_OK);
                    engineApi.optimize(compName);
                } else if (cmd.equalsIgnoreCase("deleteAll")) {
                    sendResponse(resp, HttpServletResponse.SC_OK);
                    // The delete is followed by a commit, in that order, in the same request.
                    engineApi.deleteAll(compName, new String[0]);
                    engineApi.commit(compName);
                } else if (cmd.equalsIgnoreCase("unlock")) {
                	final String partIdArg = req.getParameter("partition");
                	// A non-numeric partition throws NumberFormatException, which the
                	// BradatoException catch does not handle. A missing or negative id skips the
                	// unlock but still returns 200.
                	int partId = (partIdArg != null ? Integer.parseInt(partIdArg) : -1);
                	if (partId >= 0) {
                		engineApi.unlock(compName, partId);
                	}
                    sendResponse(resp, HttpServletResponse.SC_OK);
                } else if (cmd.equalsIgnoreCase("purgeAudit")) {
                	String client = req.getParameter("client");
                	// With no client parameter nothing is purged, and the redirect carries
                	// purged=null.
                	if (client != null) {
	                	if ("all".equals(client)) {
	                		// "all" passes two nulls to purge; any other value must parse as a
	                		// UUID.
	                		ServiceFactory.getService(AuditWriterApi.class, 0).purge(null, null);
	                	} else {
	                		try {
		            	        UUID uuid = UUID.fromString(client);
		                		ServiceFactory.getService(AuditWriterApi.class, 0).purge(uuid);
	                		} catch (IllegalArgumentException ex) {
	                			// A malformed UUID makes fromString throw, and the marker then
	                			// suppresses the log line and becomes the purged value in the
	                			// redirect.
	                			client = "invalid";
	                		}
	                	}
	                	if (!client.equals("invalid")) {
	                		log.info("Purged %s audit detail", client);
	                	}
                	}
                	// Location must be set before sendResponse, because flushBuffer commits the
                	// headers.
                	resp.setHeader("Location", "/admin/store?purged=" + client);
                    sendResponse(resp, HttpServletResponse.SC_MOVED_TEMPORARILY);
                } else if (cmd.equalsIgnoreCase("indexstatus")) {
                    resp.setContentType("text/xml");
                    resp.setCharacterEncoding("utf-8");
                    // For example, comp=main downloads as IndexStatus-main.xml; no content length
                    // is set here.
                    resp.setHeader("Content-Disposition", String.format("attachment; filename=IndexStatus-%s.xml", compName));
                    IndexAdminService.toXML(engineApi.getIndexStatus(compName), resp.getWriter());
                    resp.getWriter().flush();
                } else if (cmd.equalsIgnoreCase("getschema")) {
                    final String name = req.getParameter("name");
                    Element elem = Bradato.getInstance().getConfiguration().getSchemaConfiguration(name);
                    resp.setContentType("text/xml");
                    resp.setCharacterEncoding("utf-8");
                    resp.setHeader("Content-Disposition", String.format("attachment; filename=schema-%s.xml", name));
                    XMLUtils.prettyPrint(resp.getWriter(), elem);
                    resp.getWriter().flush();
                } else if (cmd.equalsIgnoreCase("getsysstate")) {
                	String msg = ServletUtils.getSystemMsg(req);
                	// The codes match sysState in the admin pages: 1 while starting, 2 while
                	// shutting down, 0 otherwise, with starting checked first.
                	if (Bradato.isStarting()) {
	        	        sendResponse(resp, HttpServletResponse.SC_OK, wrapAsJSON(1, msg));
                	} else if (Bradato.isShuttingDown()) {
	        	        sendResponse(resp, HttpServletResponse.SC_OK, wrapAsJSON(2, msg));
                	} else {
	        	        sendResponse(resp, HttpServletResponse.SC_OK, wrapAsJSON(0, msg));
                	}
                } else if (cmd.equalsIgnoreCase("checkservice")) {
                	// this checking will result in an exception if the service is not known (not instantiated).
                	try {
                		// The returned service is ignored; only a BradatoException maps to 404.
                		Bradato.getInstance().getService(compName);
                        sendResponse(resp, HttpServletResponse.SC_OK);
                	} catch(BradatoException e) {
                		sendResponse(resp, HttpServletResponse.SC_NOT_FOUND);
                	}
                } else if (cmd.equalsIgnoreCase("connector")) {
                	final String connectorName = req.getParameter("name");
                	final String operation = req.getParameter("operation");
                	final ConnectorApi client = ServiceFactory.getService(ConnectorApi.class, 0);
                	// Unlike cmd, operation is compared case-sensitively, and anything other than
                	// pause, resume or stop, such as Pause, calls start.
                	if (operation.equals("pause")) {
                		client.pause(connectorName);
                	} else if (operation.equals("resume")) {
                		client.resume(connectorName);
                	} else if (operation.equals("stop")) {
                		client.stop(connectorName);
                	} else {
                		client.start(connectorName);
                	}
                    sendResponse(resp, HttpServletResponse.SC_OK);
                } 
            }

        } catch (BradatoException e) {
            // Only BradatoException is wrapped; IOException and runtime exceptions pass through
            // unchanged.
            throw new ServletException("Error performing action", e);
        }
    }

    /**
     * Writes the response to the http servlet stream with the status supplied.
     * Content length is set to 0.
     *
     * @param resp the HTTP response
     * @param status the HTTP status
     * @throws IOException
     */
    protected void sendResponse(HttpServletResponse resp, int status) throws IOException {
        resp.setStatus(status);
        resp.setContentLength(0);
        // Flushing commits status and headers, so later header changes have no effect.
        resp.flushBuffer();
    }

    /**
    * Writes the response to the http servlet stream with the status supplied.
    * Content length is set to the length of msg param.
    *
    * @param resp the HTTP response
    * @param status the HTTP status
    * @param msg the message body
    * @throws IOException
    */
   protected void sendResponse(HttpServletResponse resp, int status, String msg) throws IOException {
       resp.setStatus(status);
       // For example, {"msg" : "ok", "status" : 0} has 28 characters and sets a content length of
       // 28.
       resp.setContentLength(msg.length());
       resp.getWriter().write(msg);
       resp.flushBuffer();
   }
    
    
    /**
     * Built by plain concatenation: wrapAsJSON(2, "ok") yields {"msg" : "ok", "status" : 2}.
     */
    private String wrapAsJSON( int status, String msg ) {
    	return "{\"msg\" : \"" + msg + "\", \"status\" : " + status + "}";
    	
    }
}
