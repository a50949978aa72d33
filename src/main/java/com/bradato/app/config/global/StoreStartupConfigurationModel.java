/*
 * Startup settings for the store server, built by layering other settings models over it.
 * updateIfSet overrides each scalar setting only where the other model has one, and adds to the
 * argument list and the property and environment maps rather than replacing them. Applying several
 * models in turn lets later ones win.
 */
package com.bradato.app.config.global;

import com.bradato.agent.client.AieStartupConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Startup settings of the store server process.
 */
public class StoreStartupConfigurationModel extends AieStartupConfiguration {

    public StoreStartupConfigurationModel() {
    }

    public StoreStartupConfigurationModel(StoreStartupConfigurationModel other) {
        super(other);
    }

    /**
     * Copies every setting that is set on the other model over this one; settings the other
     * model leaves unset keep their value here. Lists and maps are merged.
     */
    public void updateIfSet(AieStartupConfiguration other) {
        // A null in the other model means "not given", so this model's value survives; e.g. only a
        // host set there changes only the host here.
        if (other.getHost() != null) {
            setHost(other.getHost());
        }
        if (other.getBaseport() != null) {
            setBaseport(other.getBaseport());
        }
        if (other.getDebugPort() != null) {
            setDebugPort(other.getDebugPort());
        }
        if (other.getDebugSuspendOnStartup() != null) {
            setDebugSuspendOnStartup(other.getDebugSuspendOnStartup());
        }
        // The gc type is read through storedGcType(), not getGcType(), unlike the other settings.
        if (other.storedGcType() != null) {
            setGcType(other.storedGcType());
        }
        if (other.getDataDirectory() != null) {
            setDataDirectory(other.getDataDirectory());
        }
        if (other.getProjectDirectory() != null) {
            setProjectDirectory(other.getProjectDirectory());
        }
        if (other.getLogDirectory() != null) {
            setLogDirectory(other.getLogDirectory());
        }
        if (other.getMaxMemory() != null) {
            setMaxMemory(other.getMaxMemory());
        }
        // An empty list is created first so there is a list to append to when this model has none;
        // the other model's arguments go after this model's own.
        if (other.getJvmArguments() != null) {
            if (getJvmArguments() == null) {
                setJvmArguments(new ArrayList<String>());
            }
            getJvmArguments().addAll(other.getJvmArguments());
        }
        // putAll lets the other model win on a shared key: this "a"="1" and other "a"="2" leave
        // "a"="2".
        if (other.getProperties() != null) {
            if (getProperties() == null) {
                setProperties(new HashMap<String, String>());
            }
            getProperties().putAll(other.getProperties());
        }
        if (other.getEnvironmentVariables() != null) {
            if (getEnvironmentVariables() == null) {
                setEnvironmentVariables(new HashMap<String, String>());
            }
            getEnvironmentVariables().putAll(other.getEnvironmentVariables());
        }
    }
}
