/*
 * Keeps connector definitions as ZooKeeper nodes, one per definition, whose node name is the
 * encoded definition name; all reads and writes go through the shared store utilities. Listing
 * decodes the child node names back into definition names. Removing by namespace builds on the
 * other methods: it lists every name, reads each definition and deletes the ones whose labels
 * contain the namespace.
 */
package com.bradato.platform.store.connectordefinition;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each connector definition of the project in ZooKeeper, at
 * <code>stores/connectors/definitions/&lt;name&gt;</code> below the project's path. A definition
 * belongs to the namespaces named among its labels.
 */
public class ZooKeeperConnectorDefinitionStore implements ConnectorDefinitionStore {

  static final String PATH = "/stores/connectors/definitions";

  /**
   * The name is encoded before it becomes a node name, and getConnectorNames applies the matching
   * decode to child names.
   */
  private static String path(String name) {
    return PATH + "/" + ZooKeeperStoreUtils.encode(name);
  }

  @Override
  public void add(ConnectorDefinition def) throws BradatoException {
    // The path comes from the definition's own name, so getConnector and remove find it again
    // under that name.
    ZooKeeperStoreUtils.put(path(def.getName()), def);
  }

  @Override
  public ConnectorDefinition getConnector(String name) throws BradatoException {
    return ZooKeeperStoreUtils.get(path(name));
  }

  @Override
  public List<String> getConnectorNames() throws BradatoException {
    List<String> names = new ArrayList<String>();
    for (String element : ZooKeeperStoreUtils.children(PATH)) {
      names.add(ZooKeeperStoreUtils.decode(element));
    }
    return names;
  }

  @Override
  public void remove(String name) throws BradatoException {
    ZooKeeperStoreUtils.delete(path(name));
  }

  @Override
  public void removeByNamespace(String namespace) throws BradatoException {
    // Each definition is read separately, so the cost grows with the number of definitions, not
    // with the number removed.
    for (String name : getConnectorNames()) {
      ConnectorDefinition def = getConnector(name);
      // Definitions read back as null or without labels are skipped; the namespace must equal a
      // label exactly.
      if (def != null && def.getLabels() != null && def.getLabels().contains(namespace)) {
        remove(name);
      }
    }
  }
}
