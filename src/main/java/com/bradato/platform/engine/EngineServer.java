package com.bradato.platform.engine;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.util.Closeables;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.transport.HttpClientTransport;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.springframework.beans.factory.DisposableBean;

/**
 * Provides server sockets for engine transport connections.
 */
public class EngineServer implements DisposableBean, RuntimeConfigurationAware {
  private static final BradatoLogger log = BradatoLogger.getLogger(EngineServer.class);
  private static final int MAX_BACKLOG = 64 * 1024;

  private Acceptor acceptor = null;
  private ExecutorService threads = null;
  private final AtomicLong activeThreads = new AtomicLong(0);
  private final AtomicLong totalThreads = new AtomicLong(0);
  private final AtomicLong incoming = new AtomicLong(0);
  private final AtomicLong activeRequests = new AtomicLong(0);
  private final AtomicLong getRequests = new AtomicLong(0);
  private final AtomicLong postRequests = new AtomicLong(0);
  private final AtomicLong connectRequests = new AtomicLong(0);

  private final Map<String, BradatoEngine> components = new ConcurrentHashMap<>();
  private final ContentRequestHandler contentHandler = new ContentRequestHandler();

  private final TransportThreadFactory threadFactory = new TransportThreadFactory();
  private SSLContext sslContext = null;
  private int port = 0;
  private final Date startTime = new Date();
  private ModelSecurityInfo securityInfo = null;

  private final Set<String> auth = new HashSet<>();
  private EngineProfiler profiler = null;

  /**
   * Returns the profiler.
   * @return the profiler
   */
  public EngineProfiler getProfiler() {
    return profiler;
  }

  /**
   * Sets the profiler.
   * @param value the profiler to set
   */
  public void setProfiler(EngineProfiler value) {
    profiler = value;
  }

  /**
   * @return the start time
   */
  public Date getStartTime() {
    return startTime;
  }

  /**
   * @return the uptime in milliseconds.
   */
  public long getUptime() {
    return System.currentTimeMillis() - startTime.getTime();
  }

  /**
   * @return the number of attached engines.
   */
  public int getEngineCount() {
    return components.size();
  }

  /**
   * @return the total number of sockets created since the server started
   */
  public long getTotalSockets() {
    return incoming.get();
  }

  /**
   * @return the total number of threads created
   */
  public long getTotalThreads() {
    return totalThreads.get();
  }

  /**
   * @return the number of threads currently running
   */
  public long getActiveThreads() {
    return activeThreads.get();
  }

  /**
   * @return the number of active requests
   */
  public long getActiveRequests() {
    return activeRequests.get();
  }

  /**
   * @return the number of GET requests received since startup.
   */
  public long getGetRequests() {
    return getRequests.get();
  }

  /**
   * @return the number of POST requests received since startup.
   */
  public long getPostRequests() {
    return postRequests.get();
  }

  /**
   * @return the number of CONNECT requests received since startup.
   */
  public long getConnectRequests() {
    return connectRequests.get();
  }

  /**
   * Returns the current number of selection keys in the transport.
   * @return the number of selection keys.
   */
  public int getSelectorKeys() {
    try {
      // Catching RuntimeException also covers a server that was never started, where acceptor is
      // null; both cases report 0.
      return acceptor.selector.keys().size();  // throws ClosedSelectorException
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /**
   * Returns the underlying thread executor.
   * @return the executor.
   */
  public ExecutorService getExecutor() {
    return threads;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateRuntimeConfiguration(Configuration value) {
    setSecurityInfo(value.getSecurityInfo());
  }

  /**
   * @return the connection security configuration
   */
  public ModelSecurityInfo getSecurityInfo() {
    return securityInfo;
  }

  /**
   * @param value the connection security configuration
   */
  public void setSecurityInfo(ModelSecurityInfo value) {
    securityInfo = value;
  }

  /**
   * Returns the listen port.
   * @return the acceptor port
   */
  public int getPort() {
    return port;
  }

  /**
   * Sets the listen port.
   * @param value the acceptor port
   */
  public void setPort(int value) {
    port = value;
  }

  /**
   * Attaches a component to the transport
   * @param component the component to attach
   * @throws BradatoException if the operation fails
   */
  public synchronized void register(BradatoEngine component) throws BradatoException {
    String path = component.getEngineDef().getEnginePath();
    // Registrations made before startServer are not logged.
    if (acceptor != null) {
      log.info("Registering engine [%s]: %s", component.getEngineDef().getQualifiedName(), component.getEngineDef().getEngineUri());
    }
    // A second engine with the same path replaces the first. The map entry is made before
    // component.register runs, so it stays even if register throws.
    components.put(path, component);
    component.register();
  }

  /**
   * Removes a component from the transport
   * @param component the component to remove
   */
  public synchronized void unregister(BradatoEngine component) {
    try {
      component.unregister();
    } finally {
      // The path is removed even if unregister throws.
      components.remove(component.getEngineDef().getEnginePath());
    }
  }

  /**
   * Updates an EngineDef with basic server information.
   * @param config the configuration to update
   */
  public void configure(EngineDef config) {
    // Needs a started server; acceptor is null before startServer and after destroy.
    config.setHost(acceptor.host);
    config.setPort(acceptor.port);
    config.setSSL(sslContext != null);
  }

  /**
   * Submits a Runnable to the thread executor for processing
   * @param task the task to run
   * @return the asynchronous task handle
   */
  public Future<?> submit(Runnable task) {
    return threads.submit(task);
  }

  /**
   * Submits a Callable to the thread executor for processing
   * @param callable the task to run
   * @return the asynchronous task handle
   */
  public <T> Future<T> submit(Callable<T> callable) {
    return threads.submit(callable);
  }

  /**
   * Sets up Basic auth credentials.
   * @param username the username
   * @param password the password
   */
  private void addAuthentication(String username, String password) {
    if (username != null && password != null) {
      auth.add(username + ":" + password);
    }
  }

  /**
   * Performs basic authentication if credentials are configured.
   * @param request the request
   */
  private void authenticate(EngineRequest request) {
    if (auth.size() != 0) {
      String authString = request.getAuthentication();
      if (authString != null && authString.startsWith("Basic ")) {
        try {
          // Strips the 6-character "Basic " prefix and decodes the rest. The decoded text must
          // equal a stored "user:pw" entry exactly, including case.
          String userpass = new String(Base64.getDecoder().decode(authString.substring(6)), StandardCharsets.UTF_8);
          request.setAuthenticated(auth.contains(userpass));
        } catch (IllegalArgumentException e) {
          request.setAuthenticated(false);
        }
      } else {
        request.setAuthenticated(false);
      }
    } else {
      // With no credentials configured, every request counts as authenticated.
      request.setAuthenticated(true);
    }
  }

  /**
   * Starts the transport server.
   * @throws BradatoException if an error occurs
   */
  public synchronized void startServer() throws BradatoException {
    if (profiler == null) {
      try {
        profiler = new EngineProfiler();
      } catch (BradatoException e) {
        log.error(e);
      }
    }

    if (acceptor == null) {
      sslContext = SecureEngineTransport.getSSLContext(securityInfo);
      // Credentials are rebuilt on every start. They are gathered only when an SSL context exists;
      // otherwise the set stays empty and authenticate accepts every request.
      auth.clear();
      // if Basic auth enabled with SSL, add both the client credentials (if any) and the admin users
      if (sslContext != null) {
        addAuthentication(HttpClientTransport.getUsername(), HttpClientTransport.getPassword());
        // Admin users are added only if client credentials were added first.
        if (auth.size() != 0 && securityInfo != null) {
          for (BradatoPrincipal admin : securityInfo.getAdminUsers()) {
            addAuthentication(admin.getPrincipalName(), admin.getPassword());
          }
        }
      }

      try {
        ServerSocketChannel channel = ServerSocketChannel.open();
        try {
          // Set before bind, because the socket option only applies to binding.
          channel.socket().setReuseAddress(true);
          // Asks for a backlog of 65536 pending connections; the operating system may cap this.
          channel.socket().bind(new InetSocketAddress(port), MAX_BACKLOG);
          acceptor = new Acceptor(IOUtils.getIpAddress(), channel);
          // Ownership passes to the acceptor. Clearing the local stops the finally block from
          // closing the channel; if the Acceptor constructor throws, the channel is still closed.
          channel = null;
        } finally {
          if (channel != null) {
            channel.close();
          }
        }
      } catch (IOException e) {
        throw new TransportException(TransportError.LIFECYCLE_START_ERROR, e, "Failed to initialize engine transport: %s", LuceneUtils.getMessage(e));
      }
    }
    if (threads == null) {
      threads = Executors.newCachedThreadPool(threadFactory);
      // The acceptor holds one pool thread for as long as it runs, so activeThreads counts it too.
      threads.submit(acceptor);
    }
  }

  /**
   * Signals that the transport should stop processing and shut down.
   */
  public synchronized void destroy() {
    try {
      for (BradatoEngine engine : components.values()) {
        engine.unregister();
      }
      components.clear();

      if (acceptor != null) {
        log.info("Closing EngineServer: incoming=%d", incoming.get());
        acceptor.shutdown();
        acceptor = null;
      }
      if (threads != null) {
        threads.shutdown();
        // Waits without limit, logging every 10 seconds, until all pool threads end.
        while (!threads.awaitTermination(10000, TimeUnit.MILLISECONDS)) {
          log.info("Waiting for %d active threads to finish...", activeThreads.get());
        }
        threads = null;
      }
    } catch (IOException e) {
      log.error(TransportError.LIFECYCLE_STOP_ERROR, e, "EngineServer shutdown failed: %s", LuceneUtils.getMessage(e));
    } catch (InterruptedException e) {
      log.error(TransportError.LIFECYCLE_STOP_ERROR, e, "EngineServer shutdown interrupted");
    }
  }

  /**
   * A socket acceptor using the new NIO library.
   */
  protected final class Acceptor implements Runnable {
    /** the selector */
    private final Selector selector;
    /** a selection request collection */
    private final List<Runnable> tasks = new ArrayList<>();
    /** a concurrent dispatcher pool */
    private final LinkedBlockingQueue<Dispatcher> pool = new LinkedBlockingQueue<>();
    /** server state */
    private volatile boolean running = true;
    /** the server channel */
    private final ServerSocketChannel channel;
    /** the host name */
    private final String host;
    /** the listen port */
    private final int port;

    /**
     * Constructs an Acceptor for an existing server socket.
     * @param host the host name
     * @param channel the ServerSocketChannel
     * @throws IOException if an error occurs
     */
    public Acceptor(String host, ServerSocketChannel channel) throws IOException {
      this.channel = channel;
      selector = Selector.open();
      this.host = host;
      // Reads the bound port, so a configured port of 0 reports the port the system actually
      // chose.
      port = channel.socket().getLocalPort();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
      try {
        if (auth.size() != 0) {
          log.info("Running Engine Server %s (authenticated)", getServerUrl(host, port));
        } else {
          log.info("Running Engine Server %s", getServerUrl(host, port));
        }

        try {
          channel.configureBlocking(false);
          channel.register(selector, SelectionKey.OP_ACCEPT, this);

          // The selected-key set is the same live set on every pass, so it is fetched once.
          Set<SelectionKey> keys = selector.selectedKeys();
          while (running) {
            //-------------------------------------------------------
            // NOTE: this is the only place new transport channels are
            // created and the only place selection keys are altered.
            // To keep things simple and fast, all selection key changes
            // are deferred until the beginning of the next select cycle.
            // Once the thread is waiting on the selector, other threads
            // can directly close existing channels but cannot do anything
            // else with the selector without raising exceptions.
            //-------------------------------------------------------

            // submit completed dispatch requests
            for (Runnable task : tasks) {
              threads.submit(task);
            }
            tasks.clear();

            // process key activations
            if (keys.size() > 0) {
              Iterator<SelectionKey> iter = keys.iterator();
              while (iter.hasNext()) {
                SelectionKey key = iter.next();
                // The selector never removes keys from its selected set by itself, so each key is
                // removed here; without this the same key would be handled again on the next pass.
                iter.remove();
                if (key.isAcceptable()) {
                  accept(key);
                } else if (key.isReadable() || key.isWritable()) {
                  dispatch(key);
                }
              }
            }

            // register new keys
            for (Dispatcher dispatcher = pool.poll(); dispatcher != null; dispatcher = pool.poll()) {
              register(dispatcher.request);
            }

            // if there are selection tasks, poll immediately instead of blocking to maximize throughput
            if (tasks.size() > 0) {
              selector.selectNow();
            } else {
              // The bounded wait means the running flag is checked at least once a second, even
              // without a wakeup.
              selector.select(1000);
            }
          }
        } finally {
          // Closes every channel still registered, client sockets and server socket alike, before
          // the selector itself is closed.
          SelectionKey[] keys = selector.keys().toArray(new SelectionKey[0]);
          for (SelectionKey key : keys) {
            closeChannel(key.channel());
          }
          Closeables.close(channel);
        }
      } catch (ClosedSelectorException e) {
        log.debug("Selector closed");
      } catch (IOException e) {
        log.error(TransportError.RECEIVE_ERROR, e, "Transport receiver died: %s", LuceneUtils.getMessage(e));
      } catch (OutOfMemoryError e) {
        log.error(TransportError.RECEIVE_ERROR, e, "Transport receiver died: %s", LuceneUtils.getMessage(e));
        // Out-of-memory errors are logged and then rethrown. Every other throwable ends the
        // acceptor after being logged.
        throw e;
      } catch (Throwable e) {
        log.error(TransportError.RECEIVE_ERROR, e, "Transport receiver died: %s", LuceneUtils.getMessage(e));  // NOSONAR
      } finally {
        // Once the selector is closed, getSelectorKeys reports 0.
        close(selector);
      }
    }

    /**
     * Accepts a new connection and adds the new socket to the selector.
     * @param key the selection key
     */
    public void accept(SelectionKey key) {
      try {
        ServerSocketChannel server = (ServerSocketChannel) key.channel();
        if (key.attachment() instanceof Acceptor) {
          Acceptor acceptor = (Acceptor) key.attachment();
          SocketChannel channel = server.accept();
          // incoming counts only sockets that were registered with the selector.
          if (channel != null && register(new EngineRequest(acceptor.host, acceptor.port, newTransport(channel)))) {
            incoming.incrementAndGet();
          }
        }
      } catch (IOException e) {
        log.warn(TransportError.RECEIVE_ERROR, e, "Accept failed: %s", LuceneUtils.getMessage(e));
      } catch (RuntimeException e) {
        log.warn(TransportError.RECEIVE_ERROR, e, "Accept failed: %s", LuceneUtils.getMessage(e));
      }
    }

    /**
     * Attaches the socket to the selector. On failure, the transport channel is closed.
     * @param request the request
     * @return true on success, false otherwise
     */
    public boolean register(EngineRequest request) {
      try {
        request.transport.register(selector, request);
        return true;
      } catch (IOException e) {
        log.warn(TransportError.RECEIVE_ERROR, e, "Failed to register socket: %s", LuceneUtils.getMessage(e));
        // A socket that cannot be registered is closed at once, so it is never left accepted but
        // unwatched.
        closeChannel(request.transport);
      } catch (RuntimeException e) {
        log.warn(TransportError.RECEIVE_ERROR, e, "Failed to register socket: %s", LuceneUtils.getMessage(e));
        closeChannel(request.transport);
      }
      return false;
    }

    /**
     * Dispatches a request for processing.
     *
     * @param key the selection key containing a request
     */
    public void dispatch(SelectionKey key) {
      try {
        if (key.attachment() instanceof EngineRequest) {
          EngineRequest request = (EngineRequest) key.attachment();
          if (request.read()) {
            // Once read reports true, the worker owns the connection, so cancelKey is called
            // before handing it off. Tasks made here are submitted only at the top of the next
            // pass, after another select call, so the selector has applied the key change before a
            // worker switches the channel to blocking mode. When read returns false the key stays
            // registered, and the next readiness event reads again.
            request.transport.cancelKey();
            tasks.add(new Dispatcher(request, this));
          }
        }
      } catch (IOException e) {
        // Closed or reset connections are routine and logged at debug level only.
        if (LuceneUtils.isConnectionError(e)) {
          log.debug("Connection closed: %s", LuceneUtils.getMessage(e));
        } else {
          log.warn(TransportError.RECEIVE_ERROR, e, "Failed to receive request: %s", LuceneUtils.getMessage(e));
        }
        // Any read failure closes the channel, which also drops its key from the selector.
        closeChannel(key.channel());
      } catch (RuntimeException e) {
        log.warn(TransportError.RECEIVE_ERROR, e, "Failed to receive request: %s", LuceneUtils.getMessage(e));
        closeChannel(key.channel());
      }
    }

    /**
     * Releases a dispatcher back to the pool for re-registration, or closes its transport if the channel is closed.
     * @param dispatcher the dispatcher to release
     */
    public void release(Dispatcher dispatcher) {
      // A closed channel is not queued again; its transport is closed instead.
      if (dispatcher.transport.channel.isOpen()) {
        pool.offer(dispatcher);
        // Wakes the blocked select so the returned connection is registered at once rather than up
        // to a second later.
        selector.wakeup();
      } else {
        closeChannel(dispatcher.transport);
      }
    }

    /**
     * Signals the acceptor to shut down
     * @throws IOException if an error occurs
     */
    public void shutdown() throws IOException {
      running = false;
      selector.wakeup();
    }

  }

  /**
   * Construct a new engine transport.  Easy override for custom implementations.
   * @param channel the accepted socket channel
   * @return new EngineTransport
   * @throws IOException if an error occurs
   */
  protected EngineTransport newTransport(SocketChannel channel) throws IOException {
    if (sslContext != null) {
      return new SecureEngineTransport(sslContext, channel);
    }
    return new EngineTransport(channel);
  }

  /**
   * Closes the selector.
   * @param selector the selector
   */
  protected void close(Selector selector) {
    try {
      selector.close();
    } catch (IOException e) {
      log.debug(e, "Failed to close selector: %s", LuceneUtils.getMessage(e));
    }
  }

  /**
   * Locates a component by path.
   * @param path the path to locate
   * @return the component, or null if it does not exist
   */
  public BradatoEngine getComponent(String path) {
    return components.get(path);
  }

  /**
   * Returns a collection of components
   * @return the components
   */
  public Collection<BradatoEngine> getComponents() {
    return components.values();
  }

  /**
   * Returns a component by URI, looked up by the uri path.
   * @param uri the component URI
   * @return the component
   * @throws BradatoException if the uri is not supported
   */
  private BradatoEngine getComponent(URI uri) throws BradatoException {
    // Components are matched on the exact URI path; query and host do not take part.
    BradatoEngine component = getComponent(uri.getPath());
    if (component != null) {
      return component;
    }
    throw new TransportException(TransportError.RECEIVE_ERROR, "URI does not support connections: %s", uri);
  }

  /**
   * Returns host and port information about the server
   * @return the server address info
   */
  public String getServerInfo() {
    // Same precondition as configure: the server must be running.
    return acceptor.host + ":" + acceptor.port;
  }

  /**
   * Returns host and port information about the server, plus the protocol
   * @return the server address info
   */
  public String getServerUrl() {
    return getServerUrl(acceptor.host, acceptor.port);
  }

  /**
   * Returns host and port information about the server, plus the protocol
   * @param host the hostname
   * @param port the port
   * @return the server address info
   */
  private String getServerUrl(String host, int port) {
    String scheme = sslContext != null ? "https" : "http";
    return String.format("%s://%s:%d", scheme, host, port);
  }

  /**
   * Performs a GET request.
   * @param request the request
   * @param uri     the request uri
   * @throws IOException if an error occurs
   */
  private void doGet(EngineRequest request, URI uri) throws IOException {
    // Responses are written through a stream, so the channel is switched to blocking mode before
    // writing.
    request.transport.configureBlocking(true);

    try {
      if (!request.isAuthenticated()) {
        request.unauthorized();
        return;
      }

      OutputStream out = request.getOutputStream();
      try {
        if ("/stackTraces".equals(uri.getPath())) {
          EngineExport.stackTraces(getServerInfo(), out);

        } else if ("/properties".equals(uri.getPath())) {
          EngineExport.systemProperties(getServerInfo(), out);

        } else if ("/export.zip".equals(uri.getPath())) {
          EngineExport.zipExport(this, out);

        } else if (uri.getPath().startsWith("/snapshots/")) {
          // The rest of the path is passed on as the snapshot name, e.g. "/snapshots/a.zip" gives
          // "a.zip".
          EngineExport.downloadSnapshot(this, out, uri.getPath().substring("/snapshots/".length()));

        } else if ("/favicon.ico".equals(uri.getPath())) {
          // nothing

        } else {
          try {
            BradatoEngine component = getComponent(uri);
            component.doGet(this, request, uri, out);
          } catch (Throwable e) {
            // Lookup and engine failures are written into the response body as a stack trace
            // rather than thrown.
            e.printStackTrace(new PrintStream(out));
          }
        }
      } finally {
        out.close();
      }
    } catch (EOFException e) {
      // ignore close errors
      closeChannel(request.transport);
    } catch (AsynchronousCloseException e) {
      // ignore broken asynchronous channel errors that can be unbound from the selector
      closeChannel(request.transport);
    }
  }

  /**
   * Performs a POST request.
   * @param request the request
   * @param uri     the request uri
   * @throws IOException if an error occurs
   */
  private void doPost(EngineRequest request, URI uri) throws IOException {
    request.transport.configureBlocking(true);

    if (!request.isAuthenticated()) {
      request.unauthorized();
      // An unauthorized POST closes the connection after the reply, so this connection serves no
      // further requests.
      closeChannel(request.transport);
      return;
    }

    Object input = request.readRequest();
    Object output = null;
    Exception error = null;

    // Lookup and engine failures are sent back to the client through sendError, not thrown to the
    // dispatcher.
    try {
      BradatoEngine component = getComponent(uri);
      output = component.doPost(request, input);
    } catch (Exception e) {
      error = e;
    }

    if (error != null) {
      request.sendError(error);
    } else {
      request.sendResponse(output);
    }
  }

  /**
   * Closes a channel, ignoring null.
   * @param channel the channel to close
   */
  private void closeChannel(Closeable channel) {
    if (channel != null) {
      Closeables.close(channel);
    }
  }

  /** The core Dispatcher dispatches requests to the engine */
  private class Dispatcher implements Runnable {
    private final Acceptor acceptor;
    private final EngineTransport transport;
    private final EngineRequest request;

    /**
     * Constructs a new Dispatcher for the request/response
     * @param request the request
     * @param acceptor the acceptor
     */
    public Dispatcher(EngineRequest request, Acceptor acceptor) {
      this.acceptor = acceptor;
      this.transport = request.transport;
      this.request = request;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
      try {
        // The request's monitor is held for the whole keep-alive loop, across every request served
        // on this connection.
        synchronized (request) {
          do {
            URI uri = request.parse();
            // Pool threads are reused, so the caller's logging component is saved here and
            // restored in the finally block below.
            String previousComponent = BradatoLogger.getComponentNameHandle().get();
            try {
              // log under the requested path while processing
              BradatoLogger.getComponentNameHandle().set(uri.getPath());
              activeRequests.incrementAndGet();
              try {
                // authenticate first
                authenticate(request);

                // then process requests
                if ("POST".equals(request.getMethod())) {
                  postRequests.incrementAndGet();
                  doPost(request, uri);

                } else if ("CONNECT".equals(request.getMethod())) {
                  connectRequests.incrementAndGet();
                  if (!request.isAuthenticated()) {
                    request.transport.configureBlocking(true);
                    request.unauthorized();
                    closeChannel(request.transport);
                  } else if ("ContentDispatch".equals(request.getProtocol())) {
                    contentHandler.handle(EngineServer.this, request);
                  } else {
                    BradatoEngine component = getComponent(uri);
                    component.doConnect(request);
                  }
                } else if ("GET".equals(request.getMethod())) {
                  getRequests.incrementAndGet();
                  doGet(request, uri);

                } else {
                  throw new UnsupportedOperationException("Unsupported Method: " + request.getMethod());
                }
              } finally {
                activeRequests.decrementAndGet();
              }
            } finally {
              // restore the previous logging context when complete
              BradatoLogger.getComponentNameHandle().set(previousComponent);
            }
          } while (transport.channel.isOpen() && request.reset());
        }

        // hand the connection back to the acceptor
        acceptor.release(this);
      } catch (URISyntaxException e) {
        log.error(TransportError.RECEIVE_ERROR, e, "URI error while processing request: %s", LuceneUtils.getMessage(e));
        closeChannel(transport);
      } catch (IOException e) {
        if (LuceneUtils.isConnectionError(e)) {
          log.debug(e, "Connection reset: %s", LuceneUtils.getMessage(e));
        } else {
          log.error(TransportError.RECEIVE_ERROR, e, "IO error while processing request: %s", LuceneUtils.getMessage(e));
        }
        closeChannel(transport);
      } catch (BradatoException e) {
        // A rejection during shutdown is expected and logged as a warning.
        if (e.getErrorCode() == TransportError.SEND_DURING_SHUTDOWN_ERROR) {
          log.warn(TransportError.SEND_DURING_SHUTDOWN_ERROR, "Rejected connection request during shutdown");
        } else {
          log.error(TransportError.RECEIVE_ERROR, e, "Error while processing request: %s", LuceneUtils.getMessage(e));
        }
        closeChannel(transport);
      } catch (RuntimeException e) {
        log.error(TransportError.RECEIVE_ERROR, e, "Error while processing request: %s", LuceneUtils.getMessage(e));
        closeChannel(transport);
      }
    }

  }

  /** Named threads with unique tracking */
  private final class TransportThreadFactory implements ThreadFactory {
    private final ThreadGroup group = new ThreadGroup("EngineServer");

    /**
     * {@inheritDoc}
     */
    @Override
    public Thread newThread(Runnable r) {
      // Each thread gets a unique name from the running count, e.g. "EngineServerThread-3" is the
      // third thread created.
      return new Thread(group, new ThreadFactoryRunnable(r), "EngineServerThread-" + totalThreads.incrementAndGet());
    }
  }
  
  /** Simple wrapper for concurrency tracking */
  private final class ThreadFactoryRunnable implements Runnable {
    private final Runnable r;

    public ThreadFactoryRunnable(Runnable r) {
      this.r = r;
    }

    @Override
    public void run() {
      // Counts only threads running a task; idle cached threads are not included.
      activeThreads.incrementAndGet();
      try {
        r.run();
      } finally {
        activeThreads.decrementAndGet();
      }
    }
  }
}
