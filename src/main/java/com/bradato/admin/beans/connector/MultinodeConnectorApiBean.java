/*
 * Exposes connector operations while keeping connector definitions in the
 * ConnectorDefinitionStore, which is fetched from ServiceFactory on each call. Run-time actions
 * such as start, stop, pause, resume, reset and debugging are passed to the injected local
 * ConnectorApiBean. Adding a definition runs the validation engine's add checks and stamps the
 * nodeset before storing it. Updating or removing one first reads its execution record and refuses
 * if it is running and not external. After startup every stored definition goes through the
 * engine's start checks, so both setters must have run before any of these calls.
 */
package com.bradato.admin.beans.connector;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.beans.ConnectorApiBean;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.platform.store.DefaultConnectorExecutionRecord;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesList;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A wrapper around the local {@link ConnectorApiBean} that keeps the connector definitions in the store.
 */
public class MultinodeConnectorApiBean implements ConnectorApi, AieStartedBean {

  /**
   * Does the actual execution work; null until setConnectorApiBean runs.
   */
  private ConnectorApiBean localBean = null;
  private static final BradatoLogger log = BradatoLogger.getLogger(MultinodeConnectorApiBean.class);
  /**
   * Runs the add-time and startup checks on definitions; null until setValidationEngine runs.
   */
  private ConnectorValidationEngine validationEngine = null;

  

  /**
   * Fetched on every call rather than held in a field, so each method uses whatever store service
   * is registered at that moment.
   */
  private ConnectorDefinitionStore connectorDefinitionStore() throws BradatoException {
    return ServiceFactory.getService(ConnectorDefinitionStore.class);
  }

  @Override
  public void afterAieStarted() throws BradatoException{
    // Names come from the store, so only persisted definitions are checked, each re-read through
    // getDefinition.
    for (String name: connectorDefinitionStore().getConnectorNames()) {
      ConnectorDefinition cd = getDefinition(name);
      validationEngine.checkOnAieStart(cd);
    }
  }

  @Override
  public List<String> getNames() throws BradatoException {
    final ArrayList<String> res = new ArrayList<>();
    // Copied into a new ArrayList, so callers get their own modifiable list.
    connectorDefinitionStore().getConnectorNames().forEach(n -> res.add(n));
    return res;
  }

  @Override
  public UUID start(String connectorName) throws BradatoException {
    UUID clientId = null;
    try {
      clientId = localBean.start(connectorName);
    } catch (BradatoException ex) {
      // An already running connector is logged and reported as a null id rather than an error, so
      // callers must handle null; every other error code is rethrown.
      if (ex.getErrorCode() == ConnectorError.ALREADY_CRAWLING) {
        log.warn(ConnectorError.ALREADY_CRAWLING, "Connector %s is already running", connectorName);
        //Ignore this
        return null;
      }
      else
        throw ex;
    }
    return clientId;
  }


  public boolean waitForCompletion(UUID clientId, long timeout) {
    return localBean.waitForScannerToComplete(clientId, timeout);
  }

  @Override
  public void stop(String connectorName) throws BradatoException {
    // Delegates to the two-argument form with a shutdown wait timeout of -1.
    this.stop(connectorName, -1);
  }

  public void stop(String connectorName, long shutdownWaitTimeout) throws BradatoException {
    localBean.stop(connectorName, shutdownWaitTimeout);
  }

  @Override
  public void pause(String connectorName) throws BradatoException {
    localBean.pauseConnector(connectorName);
  }

  @Override
  public void resume(String connectorName) throws BradatoException {
    localBean.resumeConnector(connectorName);
  }

  public void reset(String connectorName) throws BradatoException {
    localBean.resetConnector(connectorName);
  }

  @Override
  public ConnectorExecutionRecord getExecutionInfo(String connectorName)
      throws BradatoException {
    // Tries the current record, then the latest history entry, then a new
    // DefaultConnectorExecutionRecord for the name, so the result is never null; a connector that
    // has never run gets the new default record.
    Object currentExecutionRecord = ServiceFactory.getService(ConnectorHistoryApi.class).getCurrentExecutionRecord(connectorName);
    if(currentExecutionRecord == null) {
      currentExecutionRecord = ServiceFactory.getService(ConnectorHistoryApi.class).getLatestHistory(connectorName);
      if(currentExecutionRecord == null) {
        currentExecutionRecord = new DefaultConnectorExecutionRecord(connectorName);
      }
    }
    // The variable is typed Object to hold whichever source answered, so the result is cast back
    // here.
    return (ConnectorExecutionRecord) currentExecutionRecord;
  }

  public void remove(String connectorName)
      throws BradatoException {
    ConnectorExecutionRecord cstatus = this.getExecutionInfo(connectorName);
    // Refuses only when the status is something other than NOT_RUNNING and the record is not
    // external; a running external connector can still be removed.
    if (cstatus.getStatus() != ConnectorExecutionStatus.NOT_RUNNING &&
        !cstatus.isExternal()) {
      throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED,
          "Connector %s cannot be modified or removed; it is currently running", connectorName);
    }
    // The store entry goes first, so if local cleanup throws, the definition is already gone from
    // the store.
    connectorDefinitionStore().remove(connectorName);
    localBean.cleanup(connectorName);
  }

  public void remove(List<String> connectorNames)
      throws BradatoException {
    // Stops at the first failure, leaving earlier names removed and later ones untouched.
    for (String n: connectorNames) {
      this.remove(n);
    }
  }
  
  /**
   * Remove any connectors associate with the given namespace ID
   */
  public void removeByNamespaceID(String namespaceID) throws BradatoException {
    // Store-only removal: unlike remove, there is no running-state check and no local cleanup.
    connectorDefinitionStore().removeByNamespace(namespaceID);
  }

  public ConnectorDefinition getDefinition(String connector) throws BradatoException {
    return connectorDefinitionStore().getConnector(connector);
  }

  public void add(ConnectorDefinition connector, String nodeset) throws BradatoException {
    // A name already held by the store is rejected with COMPONENT_EXISTS before any validation
    // runs.
    if (this.getDefinition(connector.getName()) != null) {
      throw new BradatoException(ConfigurationError.COMPONENT_EXISTS,
          "Connector %s already exists", connector.getName());
    }

    validationEngine.checkOnAdd(connector);
    // The nodeset is written onto the caller's object after validation and just before storing.
    connector.setNodeset(nodeset);
    this.connectorDefinitionStore().add(connector);
  }

  public void update(ConnectorDefinition connector) throws BradatoException {
    final ConnectorExecutionRecord cstatus =
        this.getExecutionInfo(connector.getName());
    // Same running-state rule as remove.
    if (cstatus.getStatus() != ConnectorExecutionStatus.NOT_RUNNING &&
        !cstatus.isExternal()) {
      throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED,
          "Connector %s cannot be modified or removed; it is currently running",
          connector.getName());
    }
    // Saves through the store's add method; no validation engine check runs here, and nothing
    // checks that the name already exists.
    connectorDefinitionStore().add(connector);
  }

  public BaseTypesList<String> getLabels() throws BradatoException {
    // A set keeps each label once even when several connectors share it; the list order follows
    // the HashSet and is not fixed.
    final Set<String> set = new HashSet<>();
    for (String connectorName : getNames()) {
      final ConnectorDefinition cc = connectorDefinitionStore().getConnector(connectorName);
      set.addAll(cc.getLabels());
    }
    return new BaseTypesList<>(set);
  }

  public List<String> getConfigurableClassNames() {
    try {
      return ServiceFactory.getService(ConfigurationApi.class).getConfigurableConnectorClassNames();
    } catch (BradatoException ex) {
      // The checked exception is wrapped so this method needs no throws clause.
      throw new RuntimeException(ex);
    }
  }

  public List<IngestDocument> debugConnector(String connectorName, int numDocs) throws BradatoException {
    // Looks the definition up through the local bean, not the store, and reports a missing one as
    // CONNECTOR_DOES_NOT_EXIST.
    ConnectorDefinition def = localBean.getConnector(connectorName);
    if (def == null) {
      throw new BradatoException(ConnectorError.CONNECTOR_DOES_NOT_EXIST, "Connector %s does not exist", connectorName);
    }
    return localBean.debugDefinition(def, numDocs);
  }

  public List<IngestDocument> getDocuments(String connectorName, int numDocs, BaseTypesMap<String, Object> runtimeConfig) throws BradatoException {
    // Same local lookup as debugConnector; runtimeConfig is passed through unchanged.
    ConnectorDefinition def = localBean.getConnector(connectorName);
    if (def == null) {
      throw new BradatoException(ConnectorError.CONNECTOR_DOES_NOT_EXIST, "Connector %s does not exist", connectorName);
    }
    return localBean.getDocuments(def, numDocs, runtimeConfig);
  }

  /**
   * Works on a caller-supplied definition, which need not be stored anywhere.
   */
  public List<IngestDocument> debugDefinition(ConnectorDefinition def, int numDocs) throws BradatoException {
    return localBean.debugDefinition(def, numDocs);
  }

  @Autowired
  public void setConnectorApiBean(ConnectorApiBean b) {
    this.localBean = b;
  }

  public void setConfigurationApi(ConfigurationApi api) {
  }

  @Autowired
  public void setValidationEngine(ConnectorValidationEngine validationEngine) {
    this.validationEngine = validationEngine;
  }
}
