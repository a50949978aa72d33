package com.bradato.app.config.zookeeper.groups;

import com.bradato.global.GlobalStateClient;

import org.apache.zookeeper.CreateMode;

/**
 * A global variable whose value lives as long as the ZooKeeper session of the process that set
 * it first: the node <code>globals/ephemeralVariables/&lt;name&gt;</code> is ephemeral, so the
 * value goes back to null when that process goes away.
 */
public class EphemeralZooKeeperGlobalVariable extends ZooKeeperGlobalVariable {

    /**
     * The parent ends in a slash because the superclass joins parent and name with no separator.
     */
    public EphemeralZooKeeperGlobalVariable(GlobalStateClient client, String name) {
        super(client, name, "globals/ephemeralVariables/", CreateMode.EPHEMERAL);
    }
}
