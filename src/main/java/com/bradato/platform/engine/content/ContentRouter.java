package com.bradato.platform.engine.content;

import com.bradato.lucene.index.ZoneRouting;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.util.BradatoLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for message dispatchers.
 */
public abstract class ContentRouter implements PathChildrenCacheListener, PlatformComponent.SupportsSafeShutdown {
  protected final BradatoLogger log = BradatoLogger.getLogger(this.getClass());
  
  /**
   * Volatile because shutdownSafely may be called from another thread while retry loops read it.
   */
  private volatile boolean running = false;
  
  private boolean waitOnTransportErrors = true;
  
  protected long connectTimeout = 60000L;
  
  protected ZoneRouting zoneRouting = null;
  
  private String dispatcherName = null;
  
  @Autowired
  protected EngineClient client;

  @Autowired(required = false)
  protected BradatoEngine[] engines = BradatoEngine.EMPTY_ARRAY;

  protected final Map<String,BradatoEngine> engineMap = new HashMap<String, BradatoEngine>();
  
  /**
   * Set the engine client.
   * 
   * @param value
   */
  public void setClient(EngineClient value) {
    this.client = value;
  }
  
  /**
   * Set all local engines.
   * 
   * @param value Local engines.
   */
  public void setEngines(BradatoEngine[] value) {
    this.engines = (value != null) ? value : BradatoEngine.EMPTY_ARRAY;
  }
  
  public String getDispatcherName()
  {
    return this.dispatcherName;
  }
  
  /**
   * Indicate the router is shutting down.
   */
  @Override
  public void shutdownSafely() {
    this.running = false;
  }

  /**
   * @return the zoning router.
   */
  public ZoneRouting getZoneRouting() {
    return this.zoneRouting;
  }
  
  /**
   * @param value Set the zone router.
   */
  public void setZoneRouting(ZoneRouting value) {
    this.zoneRouting = value;
  }
  
  /**
   * @return true if waiting on transport errors.
   */
  public boolean isWaitOnTransportErrors() {
    return this.waitOnTransportErrors;
  }
  
  /**
   * @param value true to wait on transport errors.
   */
  public void setWaitOnTransportErrors(boolean value) {
    this.waitOnTransportErrors = value;
  }

  /**
   * @return the connectTimeout
   */
  public long getConnectTimeout() {
    return this.connectTimeout;
  }

  /**
   * @param value the connectTimeout to set
   */
  public void setConnectTimeout(long value) {
    this.connectTimeout = value;
  }

  protected long getRetryWait() {
    return 250;
  }

  protected long getRetryWait(long currentWait) {
    // Exponential backoff capped at 32 s; e.g. 20000 becomes 32000, not 40000.
    return Math.min(32000, 2 * currentWait);
  }

  protected boolean canRetry() {
    // Retrying stops on shutdown even if waiting on transport errors is enabled.
    return this.waitOnTransportErrors && this.running;
  }
  
  /**
   * Start the dispatcher.
   * 
   * @throws BradatoException
   */
  public void start(String dispatcherName) throws BradatoException {
    this.running = true;
    this.dispatcherName = dispatcherName;
    // Rebuilt on each start so the map only holds the current engines, keyed by component name.
    this.engineMap.clear();
    for (BradatoEngine engine: this.engines) {
      this.engineMap.put(engine.getComponentName(), engine);
    }
  }

  /**
   * @param e
   * 
   * @return true if the exception is a transport exception.
   */
  protected boolean canRetry(BradatoException e) {
    // Only send, offline, not-open and not-receiving errors count as retryable.
    return isWaitOnTransportErrors() && ((e.getErrorCode() == TransportError.SEND_ERROR) || 
                                         (e.getErrorCode() == IndexEngineError.OFFLINE_ERROR) ||
                                         (e.getErrorCode() == IndexEngineError.NOT_OPEN) ||
                                         (e.getErrorCode() == IndexEngineError.NOT_RECEIVING));
  }

  /**
   * Route message.
   * 
   * @param context Dispatcher context.
   * @param message Message to route.
   * 
   * @throws BradatoException
   */
  public final void route(ContentRouterContext context, IndexMessage message) throws BradatoException {
    if (message instanceof DocumentList) {
      this.routeDocuments(context, (DocumentList)message);
    } else {
      this.routeMessage(context, message);
    }
  }
  
  /**
   * Route non document list message.
   * 
   * @param context Dispatcher context.
   * @param message Message to route.
   * 
   * @throws BradatoException
   */
  public abstract void routeMessage(ContentRouterContext context, IndexMessage message) throws BradatoException;
  
  /**
   * Add new document batch.
   * 
   * @param context Routing context used to record routing decisions.
   * @param message Message to add.
   * 
   * @throws BradatoException
   */
  public abstract void routeDocuments(ContentRouterContext context, DocumentList message) throws BradatoException;

  protected static String getFieldValue(IngestDocument doc, String name, String defaultValue) {
    // A null name or ".id" selects the document id instead of a field.
    if ((name == null) || (name.equals(".id"))) {
      return doc.getId();
    }
    IngestField field = doc.getField(name);
    // Multi-valued or empty fields fall back to the default; e.g. a field with values a and b
    // returns defaultValue.
    if ((field != null) && (field.size() == 1)) {
      Object value = field.getFirstValue();
      if (value != null) {
        return value.toString();
      }
    }
    return defaultValue;
  }

  public static URI toURI(String uri) {
    try {
      return new URI(uri);
    } catch (URISyntaxException e) {
      // Wrapped as unchecked, so a malformed URI string fails at the caller as a RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
