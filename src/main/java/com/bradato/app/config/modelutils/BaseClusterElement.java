/*
 * Converts a BaseCluster to and from a dom4j topology element, and lists the configuration
 * differences between two BaseCluster instances. fromElement fills an existing or new BaseCluster
 * from the configuration-server, HDFS, HBase and YARN sections. It can then regenerate the Hadoop
 * properties. toElement writes the same sections back. diff compares the default config-server
 * settings, then pairs the servers by position after sorting both lists by host and base port.
 */
package com.bradato.app.config.modelutils;

import com.bradato.agent.client.AieStartupConfiguration;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.agent.model.HBaseConfiguration;
import com.bradato.agent.model.HDFSConfiguration;
import com.bradato.agent.model.YarnConfiguration;
import com.bradato.app.config.global.BaseCluster;
import com.bradato.app.config.global.ConfigServerSet;
import com.bradato.app.config.global.ConfigServerStartupConfigurationModel;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.ObjectUtils;
import com.bradato.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;

public class BaseClusterElement {

  /**
   * Delegates with generateProperties set to true, so the Hadoop properties are regenerated after
   * loading.
   */
  public static BaseCluster fromElement(BaseCluster base, Element topoElem) throws BradatoException {
    return fromElement(base, topoElem, true);
  }

  /**
   * When base is given, values are merged into it rather than replacing it. Its existing HDFS,
   * HBase and YARN configs are passed as the starting point to their own fromElement calls, and
   * config-server entries are added to its current list.
   */
  static BaseCluster fromElement(BaseCluster base, Element topoElem, boolean generateProperties) throws BradatoException {
    if (base == null) {
      base = new BaseCluster();
    }

    // The absolute path is evaluated against the document, not relative to topoElem. The external
    // flag changes only when the attribute is present.
    Element cfgEl = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "/def:bradato/def:configuration");
    if (cfgEl != null) {
      String externalClusterStr = cfgEl.attributeValue("externalCluster");
      if (externalClusterStr != null) {
        base.setExternal(ObjectUtils.toBooleanValue(externalClusterStr, false));
      }
    }
    // A single zookeeper element is checked before configserver. Whichever is found replaces the
    // whole server list with one entry. When it yields no values, an empty model is stored so the
    // server still counts.
    Element singleConfigElem = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "def:zookeeper");
    if (singleConfigElem == null) {
      singleConfigElem = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "def:configserver");
    }
    if (singleConfigElem != null) {
      ConfigServerStartupConfigurationModel model = configureConfigServerStartupConfiguration(singleConfigElem);
      base.getConfigServerSet().setConfigServers(
              ObjectUtils.newList(model != null ? model : new ConfigServerStartupConfigurationModel()));
    }
    // Entries in the container are appended after any single-element entry or entries already in
    // base. All zookeeper children are added first, then all configserver children.
    Element configServersElem = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "def:zookeepers");
    if (configServersElem == null) {
      configServersElem = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "def:configservers");
    }
    if (configServersElem != null) {
      for (Element configServerElem : XMLUtils.selectNodesInNodeNamespace(configServersElem, "def:zookeeper")) {
        ConfigServerStartupConfigurationModel model = configureConfigServerStartupConfiguration(configServerElem);
        if (model == null) {
          model = new ConfigServerStartupConfigurationModel();
        }
        base.getConfigServerSet().getConfigServers().add(model);
      }
      for (Element configServerElem : XMLUtils.selectNodesInNodeNamespace(configServersElem, "def:configserver")) {
        ConfigServerStartupConfigurationModel model = configureConfigServerStartupConfiguration(configServerElem);
        if (model == null) {
          model = new ConfigServerStartupConfigurationModel();
        }
        base.getConfigServerSet().getConfigServers().add(model);
      }
      // Attributes and sub-elements placed on the container itself become the default startup
      // configuration for the set.
      ConfigServerStartupConfigurationModel defModel = configureConfigServerStartupConfiguration(configServersElem);
      if (defModel != null) {
        base.getConfigServerSet().setDefaultStartupCfg(defModel);
      }
      // The check covers the whole list, including entries set earlier, and runs only when a
      // container element exists. For example, one single entry plus two container entries gives 3
      // and passes. Two entries, or zero, throw.
      if (base.getConfigServerSet().getConfigServers().size() % 2 == 0) {
        throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION_SERVER_COUNT,
                "There must be an odd number of configuration servers defined.  %d were specified",
                base.getConfigServerSet().getConfigServers().size());
      }
    }

    Element hdfsElem = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "def:hdfs");
    if (hdfsElem != null) {
      base.setHdfsConfig(HDFSConfiguration.fromElement(hdfsElem, base.getHdfsConfig()));
    }

    Element hbaseElem = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "def:hbase");
    if (hbaseElem != null) {
      base.setHBaseConfig(HBaseConfiguration.fromElement(hbaseElem, base.getHBaseConfig()));
    }

    Element yarnElem = XMLUtils.selectSingleNodeInNodeNamespace(topoElem, "def:yarn");
    if (yarnElem != null) {
      base.setYarnConfig(YarnConfiguration.fromElement(yarnElem, base.getYarnConfig()));
    }

    if (generateProperties) {
      // Regenerate the Hadoop Properties after the new configuration file is loaded.
      base.generateHadoopProperties();
    }
    return base;
  }

  /**
   * Always writes the zookeepers and zookeeper element names, whatever names were read. Defaults
   * are written as attributes on the container, and only when at least one server exists. A null
   * base writes nothing.
   */
  public static void toElement(Element topoElem, BaseCluster base) {
    if (base == null) {
      return;
    }

    if (base.getConfigServerSet().getConfigServers().size() > 0) {
      Element cfgservers = topoElem.addElement("zookeepers");
      for (ConfigServerStartupConfigurationModel server : base.getConfigServerSet().getConfigServers()) {
        Element cfgserver = cfgservers.addElement("zookeeper");
        addConfigServerStartupConfigAttributes(cfgserver, server);
        TopologyElement.addStartupConfigSubElements(cfgserver, server);
      }
      addConfigServerStartupConfigAttributes(cfgservers, base.getConfigServerSet().getDefaultStartupCfg());
      TopologyElement.addStartupConfigSubElements(cfgservers, base.getConfigServerSet().getDefaultStartupCfg());
    }

    if (base.getHdfsConfig() != null) {
      Element hdfsEl = topoElem.addElement("hdfs");
      base.getHdfsConfig().addToElement(hdfsEl);
    }

    if (base.getHBaseConfig() != null) {
      Element hbaseEl = topoElem.addElement("hbase");
      base.getHBaseConfig().addToElement(hbaseEl);
    }

    if (base.getYarnConfig() != null) {
      Element yarnEl = topoElem.addElement("yarn");
      base.getYarnConfig().addToElement(yarnEl);
    }
  }

  /**
   * Orders by host, then numerically by base port. A null host sorts as "localhost". For example,
   * a null host compared with "alpha" compares "localhost" to "alpha", so "alpha" comes first.
   */
  private static class HostBaseportComparator implements Comparator<AieStartupConfiguration>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(AieStartupConfiguration o1, AieStartupConfiguration o2) {
      String host1 = o1.getHost() == null ? "localhost" : o1.getHost();
      String host2 = o2.getHost() == null ? "localhost" : o2.getHost();
      int hdiff = host1.compareTo(host2);
      if (hdiff != 0) {
        return hdiff;
      }
      return Integer.compare(o1.getBaseport(), o2.getBaseport());
    }
  }

  /**
   * Returns null only when the generic startup parsing found nothing and none of the three
   * attributes below is present, which lets callers tell an empty element from a configured one. A
   * non-integer value in either numeric attribute makes Integer.parseInt throw
   * NumberFormatException.
   */
  private static ConfigServerStartupConfigurationModel configureConfigServerStartupConfiguration(Element elem)
          throws BradatoException {
    boolean hasBaseValues = false;
    boolean foundSomething = false;

    ConfigServerStartupConfigurationModel res = TopologyElement.configureStartupConfiguration(elem, null,
            ConfigServerStartupConfigurationModel.class);
    if (res == null) {
      res = new ConfigServerStartupConfigurationModel();
    } else {
      hasBaseValues = true;
    }

    String autoPurgeInterval = elem.attributeValue("autoPurgeIntervalMs");
    if (autoPurgeInterval != null) {
      res.setAutoPurgeInterval(Integer.parseInt(autoPurgeInterval));
      foundSomething = true;
    }

    String autoPurgeSnapRetainCount = elem.attributeValue("autoPurgeSnapRetainCount");
    if (autoPurgeSnapRetainCount != null) {
      res.setAutoPurgeSnapRetainCount(Integer.parseInt(autoPurgeSnapRetainCount));
      foundSomething = true;
    }

    String clientPortAddr = elem.attributeValue("clientPortAddr");
    if (clientPortAddr != null) {
      res.setClientPortAddress(clientPortAddr);
      foundSomething = true;
    }

    if (!hasBaseValues && !foundSomething) {
      return null;
    }

    return res;
  }

  /**
   * A null model adds nothing, and each attribute is written only when its value is non-null. The
   * shared startup attributes are added last.
   */
  private static void addConfigServerStartupConfigAttributes(Element node, ConfigServerStartupConfigurationModel nodeCfg) {
    if (nodeCfg == null) {
      return;
    }
    if (nodeCfg.getAutoPurgeInterval() != null) {
      node.addAttribute("autoPurgeIntervalMs", "" + nodeCfg.getAutoPurgeInterval());
    }
    if (nodeCfg.getAutoPurgeSnapRetainCount() != null) {
      node.addAttribute("autoPurgeSnapRetainCount", "" + nodeCfg.getAutoPurgeSnapRetainCount());
    }
    if (nodeCfg.getClientPortAddress() != null) {
      node.addAttribute("clientPortAddr", nodeCfg.getClientPortAddress());
    }
    TopologyElement.addStartupConfigAttributes(node, nodeCfg);
  }

  /**
   * Produces one change set per difference, with null standing for the side where the item is
   * absent. When only one cluster has a config-server set, the whole set is reported as one
   * change.
   */
  public static Collection<? extends ConfigurationChangeSet<?>> diff(BaseCluster base1, BaseCluster base2) {
    ArrayList<ConfigurationChangeSet<?>> res = new ArrayList<>();
    ConfigServerSet css1 = base1.getConfigServerSet();
    ConfigServerSet css2 = base2.getConfigServerSet();
    if (css1 == null || css2 == null) {
      if (css1 != null || css2 != null) {
        res.add(new ConfigurationChangeSet<>(css1, css2));
      }
    } else {
      // Defaults are wrapped in ConfigServerDefaults so they are reported separately from
      // individual servers. Null-to-value and value-to-null cases are handled first, so the equals
      // call in the else branch always has a non-null receiver.
      ConfigServerStartupConfigurationModel defaultModel1 = css1.getDefaultStartupCfg();
      ConfigServerStartupConfigurationModel defaultModel2 = css2.getDefaultStartupCfg();
      if ((defaultModel1 == null && defaultModel2 != null) || (defaultModel1 != null && defaultModel2 == null)) {
        res.add(new ConfigurationChangeSet<>(
                defaultModel1 == null ? null : new TopologyElement.ConfigServerDefaults(defaultModel1),
                defaultModel2 == null ? null : new TopologyElement.ConfigServerDefaults(defaultModel2)));
      } else if (defaultModel1 != null && !defaultModel1.equals(defaultModel2)) {
        res.add(new ConfigurationChangeSet<>(
                new TopologyElement.ConfigServerDefaults(defaultModel1),
                new TopologyElement.ConfigServerDefaults(defaultModel2)));
      }
      List<ConfigServerStartupConfigurationModel> servers1 = css1.getConfigServers();
      List<ConfigServerStartupConfigurationModel> servers2 = css2.getConfigServers();
      // Collections.sort reorders the very lists returned by getConfigServers. Sorting makes the
      // positional pairing below match servers by host and base port rather than by file order.
      Collections.sort(servers1, new HostBaseportComparator());
      Collections.sort(servers2, new HostBaseportComparator());
      // Pairs servers at equal indexes. For example, servers1 [a:1, b:1] and servers2 [a:1, b:2,
      // c:1] give one change (b:1 to b:2) for index 1. Then c:1 is reported as added with a null
      // old side. Because pairing is by index, an inserted server shifts every later pair.
      int len = Math.min(servers1.size(), servers2.size());
      for (int i = 0; i < len; i++) {
        if (!servers1.get(i).equals(servers2.get(i))) {
          res.add(new ConfigurationChangeSet<>(servers1.get(i), servers2.get(i)));
        }
      }
      if (servers1.size() > servers2.size()) {
        for (int i = servers2.size(); i < servers1.size(); i++) {
          res.add(new ConfigurationChangeSet<>(servers1.get(i), null));
        }
      } else if (servers2.size() > servers1.size()) {
        for (int i = servers1.size(); i < servers2.size(); i++) {
          res.add(new ConfigurationChangeSet<>(null, servers2.get(i)));
        }
      }
    }
    return res;
  }
}
