package com.bradato.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;

/**
 * Gives the Curator service discovery of the current project: services are registered under
 * <code>services</code> in the project's ZooKeeper path, with an {@link AieServiceInfo} payload.
 */
public final class ServiceDiscoveryHelper {

    /** Path, within the project, under which services are registered. */
    public static final String BASE_PATH = "/services";

    /**
     * These three are changed together under the class lock. discoveryClient and discoveryProject
     * record what the current discovery was built for.
     */
    private static ServiceDiscovery<AieServiceInfo> discovery = null;
    private static CuratorFramework discoveryClient = null;
    private static String discoveryProject = null;

    private ServiceDiscoveryHelper() {
    }

    /**
     * @return the started service discovery of the current project; it is shared, callers do not
     *         close it
     * @throws BradatoException if it can not be started
     */
    public static synchronized ServiceDiscovery<AieServiceInfo> instance() throws BradatoException {
        String project = Platform.instance.getProjectName();
        if (project == null) {
            throw new BradatoException(PlatformError.CONFIGURATION_ERROR, "No project name set for service discovery");
        }
        CuratorFramework client = CuratorHelper.getClient();
        // A discovery bound to a replaced shared client or to another project is closed and
        // rebuilt. Registrations and queries then use the current connection and project path.
        if (discovery != null && (client != discoveryClient || !project.equals(discoveryProject))) {
            close();
        }
        if (discovery == null) {
            ServiceDiscovery<AieServiceInfo> sd = ServiceDiscoveryBuilder.builder(AieServiceInfo.class)
                    .client(Platform.instance.getProjectCurator())
                    .basePath(BASE_PATH)
                    .serializer(new JsonInstanceSerializer<AieServiceInfo>(AieServiceInfo.class))
                    .build();
            // The fields are set only after a successful start, so a failed start leaves nothing
            // cached and the next call tries again.
            try {
                sd.start();
            } catch (Exception e) {
                throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e,
                        "Could not start service discovery for project %s at %s", project, CuratorHelper.getConnectionInfo());
            }
            discovery = sd;
            discoveryClient = client;
            discoveryProject = project;
        }
        return discovery;
    }

    /** Closes the shared discovery; its registrations are removed from ZooKeeper. */
    public static synchronized void close() {
        if (discovery != null) {
            try {
                discovery.close();
            } catch (Exception e) {
                // the connection may already be gone; the ephemeral registrations go with it
            }
            // The fields are cleared even when close failed, so the next instance() builds a new
            // discovery.
            discovery = null;
            discoveryClient = null;
            discoveryProject = null;
        }
    }
}
