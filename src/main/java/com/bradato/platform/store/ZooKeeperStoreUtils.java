package com.bradato.platform.store;

import com.bradato.platform.store.audit.ZooKeeperAuditStore;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.platform.store.connectordefinition.ZooKeeperConnectorDefinitionStore;
import com.bradato.platform.store.event.ZooKeeperEventStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Reads and writes the stores that all nodes of a project share, kept in ZooKeeper under the
 * project's path ({@link Platform#getProjectCurator()}). Values are Java-serialized.
 */
public final class ZooKeeperStoreUtils {

  private ZooKeeperStoreUtils() {
  }

  public static CuratorFramework curator() {
    return Platform.instance.getProjectCurator();
  }

  /** @return the text as one path element: no slash, never "." or ".." */
  public static String encode(String name) {
    try {
      // URLEncoder turns "/" into "%2F" but leaves "." as it is. Escaping the dot as well keeps
      // out "." and "..", which ZooKeeper rejects as path elements. Example: "a.b/c" becomes
      // "a%2Eb%2Fc", and a space becomes "+".
      return URLEncoder.encode(name, "UTF-8").replace(".", "%2E");
    } catch (UnsupportedEncodingException e) {
      // Every JVM must support UTF-8, so this is not reached.
      throw new IllegalStateException(e);
    }
  }

  public static String decode(String element) {
    try {
      // Reverses encode: "%2E" and "%2F" come back as "." and "/", and "+" as a space.
      return URLDecoder.decode(element, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** @return the value at the path, or null if there is none */
  @SuppressWarnings("unchecked")
  public static <T> T get(String path) throws BradatoException {
    try {
      byte[] data = curator().getData().forPath(path);
      // An empty node reads as null, the same as a missing one. The cast is unchecked, so a value
      // of the wrong type fails with ClassCastException in the caller, not here.
      return data == null || data.length == 0 ? null : (T) SerializationUtils.deserialize(data);
    } catch (KeeperException.NoNodeException e) {
      return null;
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to read %s", path);
    }
  }

  /** Writes the value at the path, making the path if needed. */
  public static void put(String path, Serializable value) throws BradatoException {
    // Serialized outside the try. A value that cannot be serialized fails with the library's
    // unchecked SerializationException, not a BradatoException, and before ZooKeeper is touched.
    byte[] data = SerializationUtils.serialize(value);
    try {
      try {
        // Update first and create only when the node is missing. If another writer creates it in
        // between, the create fails with NodeExists and the value is set over it. No version is
        // checked, so the last writer wins.
        curator().setData().forPath(path, data);
      } catch (KeeperException.NoNodeException e) {
        try {
          curator().create().creatingParentsIfNeeded().forPath(path, data);
        } catch (KeeperException.NodeExistsException e2) {
          curator().setData().forPath(path, data);
        }
      }
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to write %s", path);
    }
  }

  /** Adds the value as a new sequential child of the path, after the children made before it. */
  public static void append(String parent, String prefix, Serializable value) throws BradatoException {
    try {
      // ZooKeeper appends a zero-padded ten-digit counter to the prefix, so the children's names
      // sort in the order they were made.
      curator().create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT_SEQUENTIAL)
          .forPath(parent + "/" + prefix, SerializationUtils.serialize(value));
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to write below %s", parent);
    }
  }

  /** @return the names of the children of the path, sorted; none if the path does not exist */
  public static List<String> children(String path) throws BradatoException {
    try {
      List<String> res = new ArrayList<String>(curator().getChildren().forPath(path));
      // ZooKeeper returns children in no set order. Sorting by name gives numeric order only for
      // names padded to one width.
      Collections.sort(res);
      return res;
    } catch (KeeperException.NoNodeException e) {
      return new ArrayList<String>();
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to list %s", path);
    }
  }

  /** Removes the path and everything below it; a missing path is ignored. */
  public static void delete(String path) throws BradatoException {
    try {
      // ZooKeeper deletes only empty nodes, so the children go first.
      curator().delete().deletingChildrenIfNeeded().forPath(path);
    } catch (KeeperException.NoNodeException e) {
      // already gone
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to delete %s", path);
    }
  }

  /**
   * Offers the project's connector definition, event and audit stores as services of this process,
   * for a process that is no node (a project tool, an index message sender): they keep their data
   * in the project's ZooKeeper path, so the process serves them itself, as a node does.
   *
   * @return the registrations, for {@link #unregisterStores(List)}
   */
  public static List<ServiceInstance<AieServiceInfo>> registerStores() throws BradatoException {
    List<ServiceInstance<AieServiceInfo>> stores = new ArrayList<ServiceInstance<AieServiceInfo>>();
    stores.add(registerStore(ConnectorDefinitionStore.class, ZooKeeperConnectorDefinitionStore.class));
    stores.add(registerStore(EventStoreApi.class, ZooKeeperEventStore.class));
    stores.add(registerStore(AuditReaderApi.class, ZooKeeperAuditStore.class));
    return stores;
  }

  private static ServiceInstance<AieServiceInfo> registerStore(Class<?> api, Class<?> store) throws BradatoException {
    AieServiceInfo info = ServiceFactory.prepareServiceInfo(api.getSimpleName(), null, null);
    info.setLocalClass(store);
    ServiceInstance<AieServiceInfo> service = ServiceFactory.prepareServiceInstanceBuilder(api.getName(), info, 0).build();
    ServiceFactory.registerService(service, false);
    return service;
  }

  public static void unregisterStores(List<ServiceInstance<AieServiceInfo>> stores) throws BradatoException {
    for (ServiceInstance<AieServiceInfo> store : stores) {
      // An exception from one unregistration stops the loop, and the stores after it stay
      // registered.
      ServiceFactory.unregisterService(store);
    }
  }
}
