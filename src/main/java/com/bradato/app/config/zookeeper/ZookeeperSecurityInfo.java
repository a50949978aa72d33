package com.bradato.app.config.zookeeper;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.Platform;
import com.bradato.util.XMLSerializer;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

/**
 * The security settings of the project (users, SSL, authentication), published by a node in
 * ZooKeeper, as XML under <code>security</code> in the project, for the index processes.
 */
public final class ZookeeperSecurityInfo {

    /** Path, within the project, of the published security settings. */
    public static final String PATH = "/security";

    private ZookeeperSecurityInfo() {
    }

    /** Publishes the settings; null removes them. */
    public static void publish(ModelSecurityInfo info) throws BradatoException {
        CuratorFramework client = Platform.instance.getProjectCurator();
        try {
            if (info == null) {
                // With null, only an existing node is deleted, so removing settings that were
                // never published succeeds.
                if (client.checkExists().forPath(PATH) != null) {
                    client.delete().forPath(PATH);
                }
                return;
            }
            // The settings are stored as UTF-8 XML, the same form getSecurityInfo reads.
            byte[] data = XMLSerializer.getInstance().serialize(info).getBytes(StandardCharsets.UTF_8);
            if (client.checkExists().forPath(PATH) != null) {
                client.setData().forPath(PATH, data);
            } else {
                // Parents are created so publishing works before the project's nodes exist.
                client.create().creatingParentsIfNeeded().forPath(PATH, data);
            }
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to publish the security settings of project %s",
                    Platform.instance.getProjectName());
        }
    }

    /** @return the published settings, or null if none are published */
    public static ModelSecurityInfo getSecurityInfo() throws BradatoException {
        byte[] data;
        try {
            data = Platform.instance.getProjectCurator().getData().forPath(PATH);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to read the security settings of project %s",
                    Platform.instance.getProjectName());
        }
        try {
            return (ModelSecurityInfo) XMLSerializer.getInstance().deserialize(new String(data, StandardCharsets.UTF_8));
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Invalid security settings in ZooKeeper");
        }
    }
}
