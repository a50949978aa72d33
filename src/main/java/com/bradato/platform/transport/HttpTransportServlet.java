/*
 * A servlet that turns HTTP requests into platform messages, hands them to the message emitter and
 * writes the emitter's reply back. A request with stream=true takes a streaming path, where the
 * open output stream is wrapped in a ConnectionMessage for a ConnectionResponse handler. A POST
 * with an XML body is deserialized into a PlatformMessage. A form or untyped POST, a GET with a
 * query string, or a PUT is rebuilt as a CgiRequest. Every non-streaming path goes through
 * handleMsgRequest and writeOurResponse, and failures go to sendError. init must run first,
 * because the emitter and source URI come from servlet context attributes.
 */
package com.bradato.platform.transport;

import com.bradato.bus.Resources;
import com.bradato.bus.transport.MessageEmitter;
import com.bradato.platform.transport.nio.ConnectionMessage;
import com.bradato.platform.transport.nio.ConnectionResponse;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.Version;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.CgiResponse;
import com.bradato.sdk.esb.ExceptionResponse;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLSerializer;
import com.bradato.util.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.ContentType;

/**
 * Base es servlet for use in http transports.
 * PlatformMessage objects sent by clients (xml) are encapsulated in the http post body.
 * The result is returned in the http response body as xml.
 * 
 * See {@link XMLSerializer}
 * <br/>TODO support response output format options
 */
public class HttpTransportServlet extends HttpServlet
{
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Se", justification = "Default value is appropriate")
	private transient BradatoLogger log = BradatoLogger.getLogger(this);
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Se", justification = "Default value is appropriate")
	private transient BradatoLogger cgiLog = BradatoLogger.getLogger("Bradato.CgiLog");
	/**
	 * Tracing on this logger makes doPost read the whole request body into memory so it can be
	 * logged before it is parsed.
	 */
	private transient BradatoLogger httpTraffic = BradatoLogger.getLogger(this.getClass().getName() + ".post");
	
	private static final long serialVersionUID = -6271965697416625977L;
	private static final XMLSerializer XML_SERIALIZER = XMLSerializer.getInstance();
	
	/**
	 * Taken from the "msgEmitter" context attribute in init, and null until then; every request
	 * path calls it.
	 */
	private MessageEmitter msgEmitter = null;
	
	/**
	 * Read from the "sourceUri" context attribute; it is passed as the source of each emit and
	 * appears in thread names.
	 */
	private URI srcUri = null;
	
	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException {
		this.msgEmitter = (MessageEmitter)getServletContext().getAttribute("msgEmitter");
		this.srcUri = (URI)this.getServletContext().getAttribute("sourceUri");
	}
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		// Only the exact value "true" picks the streaming path; any other request goes to the
		// normal HttpServlet dispatch.
		if ("true".equals(request.getParameter("stream"))) {
			String origThreadName = Thread.currentThread().getName();
			// The thread name is changed only for the life of the connection and is restored in
			// the outer finally, even on failure.
			Thread.currentThread().setName("httpcon-" + this.srcUri);
			try {
				log.trace("handlingConnectionMessage");
				// flush the buffer before handing the output stream to the connection handler
				response.flushBuffer();
				// The buffer matches the container's response buffer size, so writes reach the
				// client in chunks of about that size.
				OutputStream output = new BufferedOutputStream(response.getOutputStream(), response.getBufferSize());
				try {
					ConnectionMessage message = new ConnectionMessage(request, output);
					try {
						PlatformMessage result = this.msgEmitter.emit(message, true, srcUri);
						// Any result that is not a ConnectionResponse, including null, just ends
						// the request, and the stream is closed below.
						if (result instanceof ConnectionResponse) {
							try {
								ConnectionResponse handler = (ConnectionResponse)result;
								handler.handle(message);
							} catch (BradatoException e) {
								log.warn(TransportError.RECEIVE_ERROR, e, "Error handling streaming connection.");
							}
						}
					} catch (TransportException e) {
						log.warn(TransportError.RECEIVE_ERROR, e, "Could not process message due to esb error.");
					}
				} finally {
					// The stream is closed once handle returns, so a handler must finish writing
					// before it returns.
					output.close();
				}
			} finally {
				Thread.currentThread().setName(origThreadName);
			}
		}
		else super.service(request, response);
	}
	/**
	 * Bodies with no content type or a form content type go down the CGI path; all other bodies
	 * are parsed as serialized XML messages.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if(log.isTraceEnabled()) {
			log.trace("doing post for %s with encoding:%s", request.getRequestURI(), request.getHeader("Accept-Encoding"));
		}
		// The check uses contains, so a value such as "application/x-www-form-urlencoded;
		// charset=UTF-8" still counts as a form.
		if( request.getContentType() == null 
				|| request.getContentType().contains(ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
			this.handleCgiRequest(request, response);
		} else {
			try {
				// if http traffic logger enabled, read bytes out of raw stream and replace
				InputStream in = request.getInputStream();
				// The request stream can be read only once, so the logged bytes are wrapped in a
				// new stream for the deserializer.
				if (httpTraffic.isTraceEnabled()) {
					byte[] buf = IOUtils.readAsBytes(in);
					if (log.isTraceEnabled()) {
						log.trace("XML Document : %s", IOUtils.getString(buf));
					}
					in = new ByteArrayInputStream(buf);
				}
				// If the document fails to parse or is not a PlatformMessage, the outer catch
				// reports the error with no client message.
				PlatformMessage msg = (PlatformMessage)XML_SERIALIZER.deserialize(in);
				try {
					this.handleMsgRequest(request, response, msg);
				}
				catch(Exception e) {
					// Passing msg lets the error response be formatted from the client's own
					// message, for example CGI output options.
					sendError(request, response, e, msg);
				}
			}
			catch(Exception e) {
				sendError(request, response, e, null);
			}
		}

    }
	/**
	 * Part of the error handling for client message processing. This is called if any processing (send or receive)
	 * in the client request code results in an exception.
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param e the exception reported while processing the client message
	 */
	protected void sendError(HttpServletRequest request, HttpServletResponse response, Exception e, PlatformMessage clientMessage) {
		try {
			// The async header only adds an error log here; the exception response is still
			// written.
			if(request.getHeader("X-Bradato-Async") != null) {
				log.error(PlatformError.FAILED_WRITE, e, "Error encountered on async client message.");
			}
			// A null exception message becomes an empty header value, because setHeader is not
			// given null.
			response.setHeader("X-Bradato-Exception", e.getMessage() == null ? "" : e.getMessage());
			HttpTransportServlet.writeOurResponse(response, new ExceptionResponse(e), clientMessage);
		}
		catch(RuntimeException re) {
			log.warn(PlatformError.FAILED_WRITE, e, "Could not send error to client.");
		}
		catch(Exception ioe) {
			log.warn(PlatformError.FAILED_WRITE, e, "Could not send error to client.");
		}
	}
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try {
	        // A GET with no query string, or an empty one, gets only the static banner page
	        // instead of reaching the emitter.
	        if(request.getQueryString() != null && request.getQueryString().length() > 0) {
	        	if(cgiLog.isInfoEnabled()) {
		    		cgiLog.info("%s/%s", request.getContextPath(), request.getQueryString());
	        	}
	    		this.handleCgiRequest(request, response);
	    	}
	        else {
	    		Writer w = response.getWriter();
	    		w.write("<html><head><title>AIE CGI Interface</title></head><body>AIE CGI Interface</body></html>");
	    		w.flush();
	    		w.close();
	    	}
    	}
    	catch(ServletException e) {
			// Connection errors are logged with the message of the deepest cause and are not
			// rethrown to the container.
			log.warn(TransportError.SEND_ERROR, e, "Client connection error: %s", HttpTransportServlet.getRootCause(e).getMessage());
    	}
    	catch(IOException e) {
			log.warn(TransportError.SEND_ERROR, e, "Client connection error: %s", HttpTransportServlet.getRootCause(e).getMessage());
    	}
    	catch(RuntimeException e) {
			log.warn(TransportError.SEND_ERROR, e, "Client connection error: %s", HttpTransportServlet.getRootCause(e).getMessage());
    	}
    }
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try {
    		// Every PUT is treated as a CGI request, whatever its content type.
    		this.handleCgiRequest(request, response);
    	}
    	catch(ServletException e)	{
			log.warn(TransportError.SEND_ERROR, e, "Client connection error: %s", HttpTransportServlet.getRootCause(e).getMessage());
    	}
    	catch(IOException e)	{
        	log.warn(TransportError.SEND_ERROR, e, "Client connection error: %s", HttpTransportServlet.getRootCause(e).getMessage());
    	}
    	catch(RuntimeException e)	{
    		log.warn(TransportError.SEND_ERROR, e, "Client connection error: %s", HttpTransportServlet.getRootCause(e).getMessage());
    	}
    }
    /**
     * Follows getCause until none is left; for example, an IOException caused by a SocketException
     * with no cause returns that SocketException.
     */
    private static Throwable getRootCause(Throwable e) {
    	Throwable cause = e.getCause();
    	return cause == null ? e: HttpTransportServlet.getRootCause(cause);
    }
	/**
	 * Handle a cgi provided {@link CgiRequest} message.
	 * 
	 * @param request a servlet request
	 * @param response a servlet response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleCgiRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Each CGI request gets a new random UUID as its message identity.
		CgiRequest msg = new CgiRequest(UUID.randomUUID());
		log.trace("handlingCgiRequest");
		msg.getMetadata().setCgiQueryString(request.getQueryString());
		msg.getMetadata().setRequestIp(request.getRemoteAddr());
		
		msg.setMethod(request.getMethod());
		msg.setCgiParameters(request.getParameterMap());
		// The body stream is handed over unread, so for form posts the container may already have
		// used it to fill the parameter map.
		msg.setInputStream(request.getInputStream());
		msg.setHttpHeaders(new HashMap<String, String>());
		Enumeration<String> headers = request.getHeaderNames();
		while(headers.hasMoreElements()) {
			String name = headers.nextElement();
			// getHeader returns only the first value of a repeated header, so duplicate headers
			// keep one value each in the map.
			String val = request.getHeader(name);
			msg.getHttpHeaders().put(name, val);
		}
		try {
			this.handleMsgRequest(request, response, msg);
		}
		catch (TransportException te) {
			log.warn(TransportError.RECEIVE_ERROR, te, "Could not process message due to esb error.");
			sendError(request, response, te, msg);
		}
		catch(IOException e) {
			log.warn(PlatformError.FAILED_WRITE, e, "Could not process cgi request due to IO error");
			sendError(request, response, e, msg);
		}
	}
		
	protected void handleMsgRequest(HttpServletRequest request, HttpServletResponse response, PlatformMessage clientMsg) 
		throws TransportException, IOException {
		String origThreadName = Thread.currentThread().getName();
		// The message hashCode in the name separates concurrent requests in logs; the old name is
		// restored in the finally block.
		Thread.currentThread().setName("httprcv-" + clientMsg.hashCode() + "-" + this.srcUri);
		try {
			log.trace("handlingMsgRequest");
			// The second argument is true only when the request has no X-Bradato-Async header.
			PlatformMessage responseMessage = this.msgEmitter.emit(clientMsg, request.getHeader("X-Bradato-Async") == null, this.srcUri);
			// With no reply message, only the standard headers are set and the status is left at
			// the container default.
			if (responseMessage != null) HttpTransportServlet.writeOurResponse(response, responseMessage, clientMsg);
			else HttpTransportServlet.writeHeaders(response);
		} finally {
			Thread.currentThread().setName(origThreadName);
		}
	}
	public static void writeHeaders(HttpServletResponse servletResponse) {
		servletResponse.setHeader("Server", "Bradato");
		servletResponse.setHeader("Pragma", "no-cache");  
		servletResponse.setHeader("Cache-Control", "no-cache");  
		servletResponse.setIntHeader("Expires", 0);
		servletResponse.setHeader("X-Bradato-Version", Version.getOfficialVersion());
	}
	public static void writeOurResponse(HttpServletResponse servletResponse, PlatformMessage responseMessage, PlatformMessage clientMessage) throws IOException {
		// for cgi messages, the output format and xslt come from the cgi parameters
		String outputFormat = "xml";
		InputStream xslt = null;
		// Only a CgiRequest client can change the output format or ask for an XSLT; every other
		// client gets plain XML.
		if(clientMessage != null && clientMessage instanceof CgiRequest) {
    		CgiRequest req = (CgiRequest)clientMessage;
    		outputFormat = req.getCgiParameter("outputformat", outputFormat);
    		String xsltName = req.getCgiParameter("xslt", null);
    		if(xsltName != null) {
    			xslt = Resources.getResourceAsStream(xsltName);
    			if(xslt == null) {
    				// A missing stylesheet fails before any header is written, so sendError can
    				// still set its own headers.
    				throw new IOException("Could not find output xslt: " + xsltName);
    			}
    		}
    	}
        HttpTransportServlet.writeHeaders(servletResponse);
        // now, for the actual response
    	if(responseMessage == null) {
    		// 204 No Content is only reached when a caller passes a null reply, because
    		// handleMsgRequest never does.
    		servletResponse.setStatus(204);
    	}
    	else if(responseMessage instanceof com.bradato.sdk.esb.CgiResponse) {
    		CgiResponse cgiResponse = (com.bradato.sdk.esb.CgiResponse)responseMessage;
			// A CgiResponse writes its own body and headers, so outputformat and xslt are ignored
			// for it.
			cgiResponse.writeResponse(servletResponse);
    	}
    	else {
    		// "xml" is the only output format accepted; any other value throws after the standard
    		// headers are already set.
    		if(outputFormat.equals("xml")) {
		        servletResponse.setCharacterEncoding("utf-8");
		        servletResponse.setContentType("text/xml");
	    		OutputStream out = servletResponse.getOutputStream();
	    		if(xslt == null) {
	    			XML_SERIALIZER.serialize(responseMessage, out, true);
	    		}
	    		else {
	        		// The property is set before the transform so that it appears in the message
	        		// the stylesheet receives.
	        		responseMessage.setProperty("response-xslt", "response xslt applied");
	    			XMLUtils.transform(responseMessage, xslt, out);
	    		}
	    		out.flush();
    		}
    		else {
    			throw new IOException("Unknown response output format: " + outputFormat);
    		}
	    }
		// Flushing commits the status and headers even when no body was written.
		servletResponse.flushBuffer();
	}
}
