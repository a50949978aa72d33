/*
 * Keeps the startup settings of each configuration server in a list, plus optional settings shared
 * by all of them. The list field is never null: it starts empty, the setter turns null into an
 * empty list, and clone builds a new one. Cloning copies every model through its copy constructor,
 * so a cloned cluster's servers can be edited without touching the original's.
 */
package com.bradato.app.config.global;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration servers of a cluster and the settings they share.
 */
public class ConfigServerSet implements Cloneable {
    private List<ConfigServerStartupConfigurationModel> configServers = new ArrayList<ConfigServerStartupConfigurationModel>();
    private ConfigServerStartupConfigurationModel defaultStartupCfg;

    public List<ConfigServerStartupConfigurationModel> getConfigServers() {
        return configServers;
    }

    public void setConfigServers(List<ConfigServerStartupConfigurationModel> configServers) {
        // The list is copied, so later changes to the caller's list do not reach this set.
        this.configServers = configServers == null
            ? new ArrayList<ConfigServerStartupConfigurationModel>()
            : new ArrayList<ConfigServerStartupConfigurationModel>(configServers);
    }

    /** @return the settings shared by every server, or null */
    public ConfigServerStartupConfigurationModel getDefaultStartupCfg() {
        return defaultStartupCfg;
    }

    public void setDefaultStartupCfg(ConfigServerStartupConfigurationModel defaultStartupCfg) {
        this.defaultStartupCfg = defaultStartupCfg;
    }

    @Override
    public ConfigServerSet clone() {
        try {
            ConfigServerSet res = (ConfigServerSet) super.clone();
            // super.clone would leave the clone sharing this list and these models, so both are
            // rebuilt.
            res.configServers = new ArrayList<ConfigServerStartupConfigurationModel>();
            for (ConfigServerStartupConfigurationModel m : configServers) {
                res.configServers.add(new ConfigServerStartupConfigurationModel(m));
            }
            if (defaultStartupCfg != null) {
                res.defaultStartupCfg = new ConfigServerStartupConfigurationModel(defaultStartupCfg);
            }
            return res;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigServerSet)) {
            return false;
        }
        ConfigServerSet other = (ConfigServerSet) obj;
        // List equality follows order, so the same servers in another order make the sets unequal.
        return configServers.equals(other.configServers) && Node.eq(defaultStartupCfg, other.defaultStartupCfg);
    }

    @Override
    public int hashCode() {
        // Only the count is hashed; sets that are equal have lists of the same size, so they get
        // the same hash.
        return configServers.size();
    }
}
