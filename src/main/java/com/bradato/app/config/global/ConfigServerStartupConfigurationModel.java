/*
 * Adds three settings to the inherited startup configuration: the purge interval, how many
 * snapshots to keep, and the client address. The copy constructor copies the inherited state and
 * then these three fields. ConfigServerSet.clone depends on that copy. Two models are equal only
 * when the inherited part is equal and all three fields match.
 */
package com.bradato.app.config.global;

import com.bradato.agent.client.AieStartupConfiguration;

/**
 * Startup settings of one configuration (ZooKeeper) server, with its purge and client address
 * settings.
 */
public class ConfigServerStartupConfigurationModel extends AieStartupConfiguration {
    private Integer autoPurgeInterval;
    private Integer autoPurgeSnapRetainCount;
    private String clientPortAddress;

    public ConfigServerStartupConfigurationModel() {
    }

    /**
     * other must not be null, because reading its fields would throw.
     */
    public ConfigServerStartupConfigurationModel(ConfigServerStartupConfigurationModel other) {
        super(other);
        this.autoPurgeInterval = other.autoPurgeInterval;
        this.autoPurgeSnapRetainCount = other.autoPurgeSnapRetainCount;
        this.clientPortAddress = other.clientPortAddress;
    }

    /** @return the interval between purges of old snapshots, in milliseconds */
    public Integer getAutoPurgeInterval() {
        return autoPurgeInterval;
    }

    public void setAutoPurgeInterval(Integer autoPurgeInterval) {
        this.autoPurgeInterval = autoPurgeInterval;
    }

    public Integer getAutoPurgeSnapRetainCount() {
        return autoPurgeSnapRetainCount;
    }

    public void setAutoPurgeSnapRetainCount(Integer autoPurgeSnapRetainCount) {
        this.autoPurgeSnapRetainCount = autoPurgeSnapRetainCount;
    }

    public String getClientPortAddress() {
        return clientPortAddress;
    }

    public void setClientPortAddress(String clientPortAddress) {
        this.clientPortAddress = clientPortAddress;
    }

    @Override
    public boolean equals(Object obj) {
        // The type check runs first, so super.equals is only called once obj is known to be a
        // model.
        if (!(obj instanceof ConfigServerStartupConfigurationModel) || !super.equals(obj)) {
            return false;
        }
        ConfigServerStartupConfigurationModel other = (ConfigServerStartupConfigurationModel) obj;
        return Node.eq(autoPurgeInterval, other.autoPurgeInterval)
            && Node.eq(autoPurgeSnapRetainCount, other.autoPurgeSnapRetainCount)
            && Node.eq(clientPortAddress, other.clientPortAddress);
    }

    @Override
    public int hashCode() {
        // The purge settings are left out of the hash, which stays consistent with equals. For
        // example, an inherited hash of 5 and a null address give 5 * 31 + 0 = 155.
        return super.hashCode() * 31 + (clientPortAddress == null ? 0 : clientPortAddress.hashCode());
    }
}
