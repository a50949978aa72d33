package com.bradato.platform.store.connectordefinition;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.List;

/**
 * The store service that keeps the connector definitions of a project, shared by all its nodes.
 */
public interface ConnectorDefinitionStore extends ExposedApi {

  /** Adds a definition, or replaces the one with the same name. */
  void add(ConnectorDefinition def) throws BradatoException;

  /** @return the named definition, or null */
  ConnectorDefinition getConnector(String name) throws BradatoException;

  /** @return the names of all definitions */
  List<String> getConnectorNames() throws BradatoException;

  /** Removes the named definition, if there is one. */
  void remove(String name) throws BradatoException;

  /** Removes every definition of a namespace. */
  void removeByNamespace(String namespace) throws BradatoException;
}
