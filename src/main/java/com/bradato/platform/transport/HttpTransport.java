/*
 * Hosts inbound HTTP endpoints on one embedded Jetty server and sends outbound traffic through the
 * inherited client transport. The first createReceiver call builds the server, with its thread
 * pool, root context, hosted-file contexts and optional basic authentication. Every receiver URI
 * then adds a connector only if none already listens on its port, and gets its own
 * ServletContextHandler in a shared ContextHandlerCollection. Each handler carries the message
 * emitter and its source URI as context attributes for the hosted servlet to read. Callers create
 * a receiver, then call prepareReceiver to start the server and handler; stopReceiver and shutdown
 * tear them down.
 */
package com.bradato.platform.transport;

import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.bus.transport.MessageEmitter;
import com.bradato.bus.transport.SelfManagedTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.ExceptionResponse;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * Http transport.  Inbound and outbound will  be originated with this transport onto the bus.
 * 
 * Each inbound configuration - such as sourceA's HTTP endpoint, or dgraph's receiver endpoint,
 *  will get their own servlet, all on the same http port.
 */
public class HttpTransport extends HttpClientTransport implements SelfManagedTransport<URI,ServletContextHandler>{
  /**
   * Context attribute keys set on each receiver context; the error messages in prepareReceiver and
   * stopReceiver read the literal "sourceUri", which must stay equal to SOURCE_URI.
   */
  static final String MESSAGE_EMITTER = "msgEmitter";
  static final String SOURCE_URI = "sourceUri";

  /**
   * Property names read by both constructors to size the pool that createServer builds.
   */
  private static final String HTTP_TRANSPORT_MAX_THREADS_PROPERTY = "httpTransport.maxThreads";
  private static final String HTTP_TRANSPORT_MIN_THREADS_PROPERTY = "httpTransport.minThreads";
  
  
  /**
   * Copied into each context when it is built, so calling setMessageEmitter after createReceiver
   * leaves existing handlers with the earlier emitter.
   */
  private MessageEmitter msgEmitter = null;
  /**
   * Null until the first createReceiver, and set back to null by shutdown so the next
   * createReceiver builds a new server.
   */
  private Server server = null;
  protected static final BradatoLogger log = BradatoLogger.getLogger(HttpTransport.class);
  
  /**
   * When non-blank, getSecurityHandler puts BASIC authentication on every receiver context and on
   * the root context.
   */
  private String adminUser = null;
  protected String getAdminUser() {
    return adminUser;
  }
  private String adminPassword = null;
  protected String getAdminPassword() {
    return adminPassword;
  }
  private int defaultMinThreads;
  private int defaultMaxThreads;
  
  /**
   * Set only by the three-argument constructor; when non-null, addIfNeeded binds each new
   * connector to this host.
   */
  private String hostInterface = null;
  private boolean supportGzipCompression = true;
  /**
   * Maps context path to resource path; setupHostedFiles adds the favicon entry into this same
   * map, and the getter returns it live.
   */
  private Map<String, String> hostedFiles = new HashMap<String, String>();
  /**
   * Maps file extension to content type, handed to each hosted-file context as an attribute.
   */
  private Map<String, String> hostedMimeTypes = ObjectUtils.newMap("xml", "text/xml; charset=utf-8",
      "ico", "image/vnd.microsoft.icon");
  /**
   * Filled only by createReceiver(URI), and read by createSender to detect a node sending to its
   * own endpoint.
   */
  private final Set<URI> hostedUris = new HashSet<>();
  /**
   * A pool supplied through setThreadPool is used as is; otherwise createServer builds one and
   * keeps it here, so a server rebuilt after shutdown reuses it.
   */
  private ThreadPool threadPool = null;
  /**
   * When set, it gets the server after the handlers and hosted files are in place, but before the
   * root error handler is set.
   */
  private HttpTranportServerPlugin serverPlugin = null;

  public HttpTransport() {
    // The host interface stays null here, so connectors do not bind to a specific host.
    this.adminUser = PsbProperties.getProperty("httpReceiverAdminUsername");
    this.adminPassword = PsbProperties.getProperty("httpReceiverAdminPassword");
    // Defaults are 16 minimum and 512 maximum pool threads; the three-argument constructor uses
    // the same properties and defaults.
    this.defaultMinThreads = PsbProperties.getProperty(HTTP_TRANSPORT_MIN_THREADS_PROPERTY, 16);
    this.defaultMaxThreads = PsbProperties.getProperty(HTTP_TRANSPORT_MAX_THREADS_PROPERTY, 512);
  }
  public HttpTransport(String username, String password, String hostInterface) {
    this.adminUser = username;
    this.adminPassword = password;
    this.hostInterface = hostInterface;
    this.defaultMinThreads = PsbProperties.getProperty(HTTP_TRANSPORT_MIN_THREADS_PROPERTY, 16);
    this.defaultMaxThreads = PsbProperties.getProperty(HTTP_TRANSPORT_MAX_THREADS_PROPERTY, 512);
  }
  
  /**
   * Creates the Jetty server that hosts the HTTP endpoints, failing if the port of the
   * specified URI is already in use.  The server is not started here.
   * 
   * @param uri The URI whose port the server is created for.
   * @throws TransportException if the port is already in use
   */
    private Server createServer(URI uri) throws TransportException
  {
    // A URI without an explicit port gives -1 here.
    int portnum = uri.getPort();
    if (IOUtils.isPortInUse(portnum, 3)) {
      throw new TransportException(PlatformError.FAILED_TO_START, "Receiver port already in use: %d", portnum);
    }
    
    Server s = new Server();
    // Builds a pool only once; later servers reuse whatever this field holds.
    if (threadPool == null) {
      QueuedThreadPool qtp = new AieQueuedThreadPool("Http Transport", defaultMaxThreads);
      qtp.setMinThreads(defaultMinThreads);
      qtp.setName("qtp-http-transport-");
      threadPool = qtp;
    }
    s.setThreadPool(threadPool);
    ContextHandlerCollection contexts = new ContextHandlerCollection();
    // Passing the collection into the constructor registers this root context with it; the
    // DefaultServlet answers paths that no receiver context claims.
    ServletContextHandler root = new ServletContextHandler(contexts, "/", ServletContextHandler.SESSIONS);
    root.addServlet(DefaultServlet.class, "/");
    
    SecurityHandler securityHandler = getSecurityHandler();    
    if(securityHandler != null){
      root.setSecurityHandler(securityHandler);
    }
    
    // The server's handler must stay this collection, since createReceiver and stopReceiver cast
    // server.getHandler() back to ContextHandlerCollection.
    s.setHandler(contexts);
  
    setupHostedFiles(s, contexts);
    
    if (serverPlugin != null)
    {
      serverPlugin.modifyServer(s);
    }
    root.setErrorHandler(new BradatoHttpErrorHandler());
    return s;
  }

  
  

  
  /**
   * Should be only way we process hosted files related functionality.
   * 
   * This code is responsible for creating our ServletContextHandlers, one for each file served over
   * HTTP.  Hosted files should be processed through here to keep it all in a central location. 
   */
  private void setupHostedFiles(Server s, ContextHandlerCollection contexts) {
    // The favicon default is added only when the caller has not mapped that path.
    if (!hostedFiles.containsKey("/favicon.ico")) {
      hostedFiles.put("/favicon.ico", "webapps/admin/favicon.ico");
    }
    for (Map.Entry<String, String> entry : hostedFiles.entrySet()) {
      // The String overload is used here, so hosted-file contexts get no gzip filter, emitter or
      // source URI attribute, and no security handler.
      ServletContextHandler handler = createServletHandler(HostedFileServlet.class, entry.getKey());
      File dest = Resources.getResource(entry.getValue());
      handler.setAttribute("hostedFile", dest);
      handler.setAttribute("hostedMimeTypes", hostedMimeTypes);
      handler.setErrorHandler(new BradatoHttpErrorHandler());
      contexts.addHandler(handler);
    }
  }
  
  
  
  
  /**
   * Should be our central servlet creation point.
   */
  private ServletContextHandler createServletHandler(Class<? extends Servlet> servletClass, URI uri) {
    ServletContextHandler context = createServletHandler(servletClass, getPathOrDefault(uri));
    // The filter compresses only the listed text, JSON and script types, only for GET and POST, on
    // every dispatcher type.
    if (supportGzipCompression) {
      //create and add gzip filter.
      GzipFilter gzipFilter = new GzipFilter();
      FilterHolder holder = new FilterHolder(gzipFilter);
      holder.setInitParameter("mimeTypes", "text/html,text/plain,text/xml,application/xhtml+xml,text/css,application/json,application/javascript");
      holder.setInitParameter("methods", "GET,POST");
      context.addFilter(holder, "/*", EnumSet.allOf(DispatcherType.class));
    }
    context.setAttribute(MESSAGE_EMITTER, msgEmitter);
    context.setAttribute(SOURCE_URI, uri);
    context.setErrorHandler(new BradatoHttpErrorHandler()); 
    return context;
  }
  
  /**
   * Again, should be used everywhere.
   */
  private static ServletContextHandler createServletHandler(Class<? extends Servlet> servletClass, String contextPath) {
    log.debug("Creating servlet handler for path [%s]", contextPath);
    ServletContextHandler context = new ServletContextHandler();    
    context.setContextPath(contextPath);
    context.setSessionHandler(new SessionHandler());
    context.addServlet(servletClass, "/*");
    // Lets a request for the bare context path, such as "/orders" with no trailing slash, reach
    // the servlet directly.
    context.setAllowNullPathInfo(true);
    return context;
  }
  
  
  
  /**
   * 
   * @see com.bradato.bus.transport.SelfManagedTransport#createReceiver(java.net.URI)
   */
  @Override
  public synchronized ServletContextHandler createReceiver(URI uri)
      throws TransportException {      
    // Only this overload records the URI, so endpoints created with a custom servlet class never
    // trigger the warning in createSender.
    hostedUris.add(uri);
    return createReceiver(HttpTransportServlet.class, uri);
  }
  
  /**
   * Creates an endpoint to host an arbitrary servlet on the HTTP transport.
   * 
   * @param clazz The servlet class of the servlet to host.
   * @param uri The URI to host the servlet on.
   * @throws TransportException
   */
  public synchronized ServletContextHandler createReceiver(Class<? extends HttpServlet> clazz, URI uri)
      throws TransportException
  {
    return createReceiver(clazz, uri, new HashMap<String, Object>());
  }
  
  /**
   * Builds the server on the first call, makes sure a connector serves the URI's port, then builds
   * the context. Caller attributes are applied after the emitter and source URI, so they can
   * replace either. The handler is added but not started; prepareReceiver starts it.
   */
  public synchronized ServletContextHandler createReceiver(Class<? extends HttpServlet> clazz, URI uri, Map<String,? extends Object> contextAttributes)
      throws TransportException
  {
    log.debug("Creating HTTP endpoint: %s", uri);
    
    // Only the first URI's port goes through the in-use check in createServer; ports added later
    // go straight to addIfNeeded.
    if (server == null) {
      server = createServer(uri);
    }
    addIfNeeded(server, uri, hostInterface);
  
    ContextHandlerCollection contexts = (ContextHandlerCollection) server.getHandler();
   
    ServletContextHandler handler = createServletHandler(clazz, uri);
    // A null attribute map is accepted and simply skipped.
    if(contextAttributes != null) {
      for (Map.Entry<String,? extends Object> entry : contextAttributes.entrySet()) {
        handler.setAttribute(entry.getKey(), entry.getValue());
      }
    }
    
    // getSecurityHandler builds a new instance on each call, so each context gets its own.
    SecurityHandler sh = getSecurityHandler();
    if(sh != null)
    {
      log.debug("authentication required on uri [%s]", uri.toString());
      handler.setSecurityHandler(sh);
    }
    contexts.addHandler(handler);
    return handler;
  }

  
  private synchronized void addIfNeeded(Server s, URI uri, String host) throws TransportException{
    if (!hasConnectorForUri(uri)) {
      // Create the connector
      if ((null != adminUser) && (null != adminPassword)) {
        log.info("Creating authenticated endpoints for %s@%d", uri.getScheme(), uri.getPort());
      }
      
      Connector connector = createConnector(uri);
      if (host != null) {
        connector.setHost(host);
      }      
      s.addConnector(connector);
      // A connector added to a server that is already running must be started here to begin
      // accepting requests on its port.
      if(s.isStarted()){
        try {
        connector.start();
        }catch (Exception e){
          throw new TransportException(PlatformError.FAILED_TO_START, e, "Failed to start connector: %s", uri.toString());
        }
      }
    }
  }
  

  private String getPathOrDefault(URI uri) {
    String path = uri.getPath();
    if (StringUtils.isEmpty(path)) {
      path = "/";
    }
    return path;
  }
  
  /**
   * Requires a non-null server and matches on port alone.
   */
  protected synchronized boolean hasConnectorForUri(URI uri){
    Connector[] connectors = server.getConnectors();
    if(connectors != null) {
      for (Connector con : connectors) {
        if (con.getPort() == uri.getPort()) {
          return true;
        }
      } 
    }
    return false;
  }

  
   /**
   * Creates a connector for the given URI - meant to be over-ridden by
   * subclasses.
   * 
   * @param uri The URI from which to derive connector properties in the 
   *            creation of the connector.
   * 
   * @return A configured Jetty Connector for running inbound endpoints
   */
  protected Connector createConnector(URI uri)
  {
    
    log.debug("Creating connector on port %d for uri %s", uri.getPort(), uri.toString());
    SocketConnector connector = new SocketConnector();
    connector.setPort(uri.getPort());
    // Subclasses that override this get only the host set afterwards by addIfNeeded, so they must
    // set the port themselves.
    connector.setMaxIdleTime(0);
    return connector;
  }

  /**
   * 
   * @see com.bradato.bus.transport.SelfManagedTransport#prepareReceiver(java.lang.Object)
   */
  @Override
  public synchronized void prepareReceiver(ServletContextHandler handle) throws TransportException {
    // Requires an earlier createReceiver, because server is null until then; the server is started
    // before the handler.
    try {
      server.start();
      handle.start();
    } catch (Exception ex) {
      throw new TransportException(PlatformError.UNHANDLED_EXCEPTION, ex, "Could not start http endpoint: %s", handle.getAttribute("sourceUri"));
    }
      
  }
    
  /**
   * 
   * @see com.bradato.bus.transport.SelfManagedTransport#stopReceiver(java.lang.Object)
   */
  @Override
  public synchronized void stopReceiver(ServletContextHandler handler) throws TransportException {
    try {
      // The handler is stopped before it leaves the collection; connectors and the server keep
      // running even when no receiver is left.
      handler.stop();
      // Remove the handler from the server's contexts.
      ContextHandlerCollection contexts = (ContextHandlerCollection) server.getHandler();   
      contexts.removeHandler(handler);
    } catch (Exception ex) {
      throw new TransportException(PlatformError.UNHANDLED_EXCEPTION, ex, "Could not stop http endpoint: %s", handler.getAttribute("sourceUri"));
    }
  }
  
  /**
   * Sets the {@code MessageEmitter} that the transport will use when sending
   * a message received via one of the HTTP endpoints into the messaging system.
   * 
   * @param manager The message emitter to use.
   */
  public synchronized void setMessageEmitter(MessageEmitter manager) {
    msgEmitter = manager;
  }
  
  /**
   * Synchronized so the status methods read the current server without holding the lock while they
   * query it.
   */
  private synchronized Server getServer() {
    return server;
  }
  
  /**
   * These status methods report false before the first createReceiver and after shutdown.
   */
  public boolean isStarted(){
    Server s = getServer();
    return s != null ? s.isStarted() : false;
  }
  
  public boolean isStarting(){
    Server s = getServer();
    return s != null ? s.isStarting() : false;
  }
  
  public boolean isRunning(){
    Server s = getServer();
    return s != null ? s.isRunning() : false;
  }
  
  public boolean isFailed(){
    Server s = getServer();
    return s != null ? s.isFailed() : false;
  }
  
  /**
   * Returns at once when no server exists.
   */
  public void join() throws InterruptedException{
    Server s = getServer();
    if (s != null)
    {
      s.join();
    }
  }
  
  /**
   * Returns null for a blank user name, leaving endpoints open. Otherwise every path requires the
   * "administrator" role in the "bradatoRealm" realm, with the configured user holding that role.
   */
  protected SecurityHandler getSecurityHandler(){
    
    if(StringUtils.isNotBlank(adminUser)){
      ConstraintMapping adminCm = new ConstraintMapping();
      
      Constraint constraint = new Constraint();
      constraint.setName("BASIC");
      constraint.setRoles(new String[] {
        "administrator"
      });
      constraint.setAuthenticate(true);
      
      adminCm.setConstraint(constraint);
      adminCm.setPathSpec("/*");
      
      ConstraintSecurityHandler sh = new ConstraintSecurityHandler();
      sh.setAuthMethod("BASIC");
      HashLoginService hls = new HashLoginService("bradatoRealm");
      hls.putUser(adminUser, new Password(adminPassword), new String[] { "administrator" });
      sh.setLoginService(hls);
      
      // Add these mappings to our set.
      sh.setConstraintMappings(new ConstraintMapping[] { adminCm });
      return sh;
    }
    return null;
  }
  
  
  /**
   * Replaces Jetty's error page with an ExceptionResponse written through
   * HttpTransportServlet.writeOurResponse.
   */
  public static class BradatoHttpErrorHandler extends ErrorHandler
  {
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
      // Assumes Jetty's own Response object is passed in, since it reads the status and reason
      // from it.
      Response jettyResponse = (Response) response;
      // A 401 gets a fixed credentials message and is not logged.
      if(jettyResponse.getStatus() == 401)
      {
        BradatoException ae = new BradatoException(KernelError.NETWORK_ERROR, "Invalid or missing username/password");
        HttpTransportServlet.writeOurResponse(response, new ExceptionResponse(ae), null);
      }
      else
      {
        try
        {

          String msg = String.format("Error status (%d) for receiver %s://%s:%d/%s -> %s", 
              jettyResponse.getStatus(), request.getScheme(), request.getLocalAddr(), request.getLocalPort(), request.getRequestURI(), jettyResponse.getReason());
          // create the ExceptionResponse to be sent back to the caller of this HttpTransport
          BradatoException ae = new BradatoException(KernelError.NETWORK_ERROR, new ConnectException(msg), msg);
          log.warn(KernelError.NETWORK_ERROR, msg);
          HttpTransportServlet.writeOurResponse(response, new ExceptionResponse(ae), null);
        }
        catch (IOException io)
        {
          log.error(KernelError.NETWORK_ERROR, io, "could not write http error response");
          throw io;
        }
        catch (Exception re)
        {
          // Other failures are wrapped because this method may throw only IOException.
          log.error(KernelError.NETWORK_ERROR, re, "could not write http error response");
          throw new IOException(re);
        }
      }
    }
  }
  
  /**
   * Answers every request method with 404, which the context's error handler then renders.
   */
  public static class NotFoundServlet extends HttpServlet {
    private static final long serialVersionUID = -2619986769301958171L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
  
  /**
   * Each connector is closed and stopped in its own try, so one failure is logged and the rest
   * still stop before the server does.
   */
  public synchronized void shutdown() throws TransportException{
    if (server != null){        
      try {
        final Connector[] connectors = server.getConnectors();
        if(connectors != null) {
          for (Connector c : connectors) {
            try {
              c.close();
              c.stop();
            } catch (Throwable e) {
              log.error(TransportError.LIFECYCLE_STOP_ERROR, "Failed to close http connector: %s", c);
            }
          }
        }
        server.stop();
      } catch (Exception e) {
        throw new TransportException(TransportError.LIFECYCLE_STOP_ERROR, e,"Error stopping http transport");
      }
      // Reached only when server.stop succeeds; if it throws, the field keeps the old server.
      server = null;
    }
  }
  
  /**
   * Changes to this map reach only servers created afterwards, since setupHostedFiles runs inside
   * createServer.
   */
  public Map<String, String> getHostedFiles() {
    return hostedFiles;
  }
  
  public void setHostedFiles(Map<String, String> hostedFiles) {
    this.hostedFiles = hostedFiles;
  }
  
  
  
  /**
   * Used as a concurrent set so each self-addressed URI is warned about once.
   */
  private final Map<URI,URI> warned = new ConcurrentHashMap<>();
  @Override
  public URI createSender(URI uri, boolean synchronous) throws TransportException {
    if(hostedUris.contains(uri) && !warned.containsKey(uri)){
      try{
        // Thrown and caught at once only to attach the caller's stack trace to the warning.
        throw new IllegalStateException();
      }catch(IllegalStateException e){
        log.warn(TransportError.DANGEROUS_ENDPOINT_CONFIGURATION, e,
            "This node is trying to talk to itself over HTTP on uri %s.", uri);
        warned.put(uri, uri);
      } 
    }
    // The warning never blocks sending; the sender is still created.
    return super.createSender(uri, synchronous);
  }
  /**
   * The size is ignored.
   */
  public void setDefaultQueueSize(int size) {
    // Not Used.
  }
  
  public ThreadPool getThreadPool() {
    return threadPool;
  }
  
  /**
   * Takes effect for the next server that createServer builds.
   */
  public void setThreadPool(ThreadPool threadPool) {
    this.threadPool = threadPool;
  }
  public HttpTranportServerPlugin getServerPlugin() {
    return serverPlugin;
  }
  
  /**
   * Applied only when a server is created.
   */
  public void setServerPlugin(HttpTranportServerPlugin serverPlugin) {
    this.serverPlugin = serverPlugin;
  }

  public Map<String, String> getHostedMimeTypes() {
    return hostedMimeTypes;
  }

  /**
   * Existing hosted-file contexts keep the map they were given at setup.
   */
  public void setHostedMimeTypes(Map<String, String> hostedMimeTypes) {
    this.hostedMimeTypes = hostedMimeTypes;
  }
  
  public boolean isSupportGzipCompression() {
    return supportGzipCompression;
  }
  
  /**
   * Read when each receiver context is built, so a change affects only contexts created
   * afterwards.
   */
  public void setSupportGzipCompression(boolean supportGzipCompression) {
    this.supportGzipCompression = supportGzipCompression;
  }
}
