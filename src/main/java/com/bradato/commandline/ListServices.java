/*
 * Prints each service name registered in ZooKeeper for the configured project, then each
 * instance's address and port. The global state client is initialized before the discovery helper
 * is queried. Returns 1 if the names cannot be read or if any service's instances fail to load.
 */
package com.bradato.commandline;

import com.bradato.app.config.zookeeper.AbstractConfigServerTool;
import com.bradato.sdk.BradatoException;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.ServiceDiscoveryHelper;

import java.util.Collection;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Utility class to list out all of the services registered in zookeeper under a particular project name.
 *
 */
public class ListServices extends AbstractConfigServerTool {

  /* (non-Javadoc)
   * @see com.bradato.app.config.zookeeper.AbstractConfigServerTool#run()
   */
  @SuppressWarnings("resource")
  @Override
  public int run() throws BradatoException
  {
    this.initGlobalStateClient();
    System.out.printf("Project: %s%n", this.getProjectName());
    
    ServiceDiscovery<AieServiceInfo> sd = ServiceDiscoveryHelper.instance();
    Collection<String> names;
    try {
      // Any failure here is reported as no services being registered, and the run ends with 1.
      names = sd.queryForNames();
    }
    catch (Exception ex) {
      System.err.printf("No services registered under project %s at %s%n", this.getProjectName(), this.getZooKeeper());
      return 1;
    }
    int ret = 0;
    for (String name : names)
    {
      System.out.printf("%nService: %s%n", name);
      try {
        for (ServiceInstance<AieServiceInfo> instance : sd.queryForInstances(name))
        {
          System.out.printf("  instance: %s:%d%n", instance.getAddress(), instance.getPort());
        }
      }
      catch (Exception ex) {
        System.err.println("  No instances available.  Exception: ");
        ex.printStackTrace();
        // A failing service does not stop the loop. The other services are still listed, but the
        // final result becomes 1.
        ret = 1;
      }
    }
    return ret;
  }    
}
