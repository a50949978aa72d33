package com.bradato.app.config.zookeeper;

import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * A project API that, while open, registers its process as an owner of the project: an
 * ephemeral node under <code>status/ephemeralOwners</code>, which goes away with the process's
 * ZooKeeper session. A project with owners is in use and is not deleted.
 */
public class EphemeralOwnerProjectApi extends ZookeeperProjectApiImpl {

    private final String ownerPath;

    /**
     * Registers a shared ownership: several processes of the same name may own the project.
     *
     * @param ownerPrefix the project path of the owner node, without the name, for example
     *        <code>status/ephemeralOwners/cfgMgr-</code>
     */
    public EphemeralOwnerProjectApi(GlobalStateClient client, String name, String ownerPrefix) throws BradatoException {
        this(client, name, ownerPrefix, false);
    }

    /**
     * @param unique true if only one process of this name may own the project at a time; the
     *        registration then fails while another process holds it
     */
    public EphemeralOwnerProjectApi(GlobalStateClient client, String name, String ownerPrefix, boolean unique) throws BradatoException {
        super(client);
        // A slash would put the owner node at a deeper path, and a null name would give no name at
        // all, so both are rejected.
        if (name == null || name.contains("/")) {
            throw new BradatoException(PlatformError.CONFIGURATION_ERROR, "Invalid owner name: %s", name);
        }
        String path = ownerPrefix + name;
        // The node's data is the owner name.
        byte[] data = name.getBytes(StandardCharsets.UTF_8);
        GlobalStateClient project = getClient();
        try {
            if (unique) {
                Stat stat = project.exists(path, null);
                // A node owned by this very session means this process has already registered. It
                // is reused rather than reported as a second owner.
                if (stat != null && stat.getEphemeralOwner() == project.getSessionId()) {
                    this.ownerPath = project.resolve(path);
                    return;
                }
                // A node held by another session means another process owns the project.
                if (stat != null) {
                    throw new BradatoException(PlatformError.SERVER_STARTUP_FAILURE, "%s is already running for project %s", name, getProjectName());
                }
                // Between the check and the create another process may create the node. That shows
                // up as NodeExistsException, reported below with the same message.
                this.ownerPath = project.createWithParents(path, data, CreateMode.EPHEMERAL);
            } else {
                // The sequential suffix gives each process its own node, e.g.
                // ".../cfgMgr-node1-0000000003", so any number can own the project together.
                this.ownerPath = project.createWithParents(path + "-", data, CreateMode.EPHEMERAL_SEQUENTIAL);
            }
        } catch (KeeperException.NodeExistsException e) {
            throw new BradatoException(PlatformError.SERVER_STARTUP_FAILURE, e, "%s is already running for project %s", name, getProjectName());
        } catch (KeeperException | InterruptedException e) {
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to register %s as owner of project %s", name, getProjectName());
        }
    }

    /** @return the ZooKeeper path of the owner node */
    public String getOwnerPath() {
        return ownerPath;
    }

    /** Removes the registration and releases the lock if held; the client stays open. */
    @Override
    public synchronized void close() {
        // The parent's close runs first. Any failure in the delete is swallowed, because the
        // ephemeral node disappears with its session in any case.
        super.close();
        try {
            // guaranteed() has Curator keep retrying the delete in the background while the client
            // stays open.
            getClient().getCurator().delete().guaranteed().forPath(ownerPath);
        } catch (KeeperException.NoNodeException e) {
            // already gone with its session
        } catch (Exception e) {
            // the session ends with the client, and the node with it
        }
    }
}
