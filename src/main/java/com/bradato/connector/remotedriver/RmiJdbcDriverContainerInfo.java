package com.bradato.connector.remotedriver;

import com.bradato.agent.RmiContainerInfoBean;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.service.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * This class configures and supplies information about the JDBC Driver Container.
 */
public class RmiJdbcDriverContainerInfo {
  
  /**
   * name for the remote reference to the driver container
   */
  private static final String DRIVER_CONTAINER_RMI_SERVICE_NAME = "DriverManager";
  /** 
   * name for the remote reference to be used for admin by the driver container
   */
  private static final String DRIVER_CONTAINER_RMI_ADMIN_SERVICE_NAME = "DriverManagerAdmin";
  
  /**
   * The RMI port to use for the remote object server, relative to the platform base port
   */
  private static final int DRIVER_CONTAINER_RMI_PORT = Platform.instance.baseport() + DefaultEndpoints.Ports.JDBC_DRIVER_CONTAINER.getOffset();
  
  /**
   * The classname of the actual driver container to be launched
   */
  private static final String DRIVER_CONTAINER_CLASSNAME = "com.bradato.connector.remotedriver.server.DriverContainerMain";
  
  /**
   * The name of the module that has to be present inside the driver container.
   */
  private static final String DRIVER_CONTAINER_DBCONNECTOR_MODULE = "module-dbconnector";
  
  /**
   * The file to load to instruct driver container on which classes to filter out of its classpath.
   */
  private static final String DRIVER_CONTAINER_CLASSPATH_FILTER_FILE = "com/bradato/connector/remotedriver/jdbccontainerclasspath.properties";
  
  /**
   * Built once in the static initializer and shared by every caller, so any change made through
   * the returned bean is seen by all later callers.
   */
  private static RmiContainerInfoBean rmiContainerInfo;

  static {
    
    rmiContainerInfo = new RmiContainerInfoBean();

    // Only this system property is copied into the launched container's JVM; any other property
    // the driver container needs must be added to this list.
    List<String> systemPropsToPropagate = new ArrayList<String>();
    systemPropsToPropagate.add("java.security.auth.login.config");
    rmiContainerInfo.setSystemPropsToPropagate(systemPropsToPropagate);

    // The container is started with the dbconnector module added, on top of whatever it already
    // loads.
    List<String> addOnModules = new ArrayList<String>();
    addOnModules.add(DRIVER_CONTAINER_DBCONNECTOR_MODULE);
    rmiContainerInfo.setAddonModules(addOnModules);

    rmiContainerInfo.setClasspathFilterFile(DRIVER_CONTAINER_CLASSPATH_FILTER_FILE);

    rmiContainerInfo.setMainClass(DRIVER_CONTAINER_CLASSNAME);
    rmiContainerInfo.setRmiAdminServiceName(DRIVER_CONTAINER_RMI_ADMIN_SERVICE_NAME);
    // The port is worked out once at class load from the platform base port plus the endpoint
    // offset, so a base port changed after this class loads is not picked up.
    rmiContainerInfo.setRmiPort(DRIVER_CONTAINER_RMI_PORT);
    rmiContainerInfo.setRmiServiceName(DRIVER_CONTAINER_RMI_SERVICE_NAME);
    
  }
  
  /**
   * Returns the shared bean itself, not a copy.
   */
  public static RmiContainerInfoBean getRmiContainerInfoBean() {
    return rmiContainerInfo;
  }
}
