package com.bradato.app.config.global;

import com.bradato.agent.model.HBaseConfiguration;
import com.bradato.agent.model.HDFSConfiguration;
import com.bradato.agent.model.YarnConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shared services under a topology: its configuration servers and the Hadoop (HDFS, HBase,
 * YARN) cluster, and whether that cluster is managed outside the platform.
 */
public class BaseCluster implements Cloneable {
    private boolean external = false;
    private ConfigServerSet configServerSet = new ConfigServerSet();
    private HDFSConfiguration hdfsConfig;
    private HBaseConfiguration hbaseConfig;
    private YarnConfiguration yarnConfig;
    private Map<String, String> hadoopProperties = new LinkedHashMap<String, String>();

    /** @return true if the cluster's services are started and managed outside the platform */
    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public ConfigServerSet getConfigServerSet() {
        return configServerSet;
    }

    public HDFSConfiguration getHdfsConfig() {
        return hdfsConfig;
    }

    public void setHdfsConfig(HDFSConfiguration hdfsConfig) {
        this.hdfsConfig = hdfsConfig;
    }

    public HBaseConfiguration getHBaseConfig() {
        return hbaseConfig;
    }

    public void setHBaseConfig(HBaseConfiguration hbaseConfig) {
        this.hbaseConfig = hbaseConfig;
    }

    public YarnConfiguration getYarnConfig() {
        return yarnConfig;
    }

    public void setYarnConfig(YarnConfiguration yarnConfig) {
        this.yarnConfig = yarnConfig;
    }

    /** @return the Hadoop client properties derived from the HDFS, YARN and HBase settings */
    public Map<String, String> getHadoopProperties() {
        return hadoopProperties;
    }

    /**
     * Rebuilds the Hadoop client properties from the HDFS, YARN and HBase settings, in that
     * order, so a later section overrides an earlier one for the same key.
     */
    public void generateHadoopProperties() {
        Map<String, String> props = new LinkedHashMap<String, String>();
        if (hdfsConfig != null) {
            // Later putAll calls overwrite earlier keys: a key set by both HDFS and HBase ends up
            // with the HBase value.
            props.putAll(hdfsConfig.getProperties());
        }
        if (yarnConfig != null) {
            props.putAll(yarnConfig.getProperties());
        }
        if (hbaseConfig != null) {
            props.putAll(hbaseConfig.getProperties());
        }
        // A new map replaces the old one, so a map obtained earlier from getHadoopProperties keeps
        // its old entries.
        hadoopProperties = props;
    }

    /**
     * Makes this a cluster of the local node alone: managed by the platform, with no
     * configuration servers and no Hadoop cluster (the local file system is used).
     */
    public void configureLocalOnly() {
        external = false;
        configServerSet = new ConfigServerSet();
        hdfsConfig = null;
        hbaseConfig = null;
        yarnConfig = null;
        // With all three settings null, this leaves an empty property map.
        generateHadoopProperties();
    }

    @Override
    public BaseCluster clone() {
        try {
            BaseCluster res = (BaseCluster) super.clone();
            // The server set and the property map are copied. The HDFS, HBase and YARN settings
            // are shared with the original.
            res.configServerSet = configServerSet.clone();
            res.hadoopProperties = new LinkedHashMap<String, String>(hadoopProperties);
            return res;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The Hadoop properties are not compared.
        if (!(obj instanceof BaseCluster)) {
            return false;
        }
        BaseCluster other = (BaseCluster) obj;
        return external == other.external && configServerSet.equals(other.configServerSet)
            && Node.eq(hdfsConfig, other.hdfsConfig) && Node.eq(hbaseConfig, other.hbaseConfig)
            && Node.eq(yarnConfig, other.yarnConfig);
    }

    @Override
    public int hashCode() {
        // Built only from fields that equals compares. For example, two config servers and not
        // external give 2 * 2 + 0 = 4.
        return configServerSet.hashCode() * 2 + (external ? 1 : 0);
    }
}
