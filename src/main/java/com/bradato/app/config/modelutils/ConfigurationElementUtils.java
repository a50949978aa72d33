/*
 * Reads the top-level settings of a configuration document into a `Configuration` through
 * `configure`. `diff` compares those same settings on two configurations, and `serialize` writes
 * them back out as a `configuration` element. `ConfigurationElement` wraps one side of that
 * comparison so a single change set can hold the old and new configurations and print the compared
 * fields. `configure` only changes a setting when its element or attribute is present, so it
 * layers document values over whatever the `Configuration` already holds.
 */
package com.bradato.app.config.modelutils;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Configuration;
import com.bradato.sdk.esb.MaxMessagesInFlight;
import com.bradato.sdk.esb.MessageDomain;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLUtils;

import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.tree.DefaultElement;

public class ConfigurationElementUtils {
  
  private static final BradatoLogger log = BradatoLogger.getLogger(ConfigurationElementUtils.class);
  
  /**
   * Holder used by `diff` as the old and new value of its change set. `toString` reads the
   * security info, message domains and base cluster topology, so it expects all three to be
   * non-null.
   */
  public static class ConfigurationElement {
    private final Configuration cfg;

    public ConfigurationElement(Configuration cfg) {
      this.cfg = cfg;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("ConfigurationElement[");
      sb.append("appName=").append("" + cfg.getApplicationName()).append(", ");
      sb.append("defaultMessageQueueSize=").append("" + cfg.getDefaultMessageQueueSize()).append(", ");
      sb.append("defaultNumIngest=").append("" + cfg.getDefaultNumIngestInstances()).append(", ");
      sb.append("defaultNumQuery=").append("" + cfg.getDefaultNumQueryInstances()).append(", ");
      sb.append("securityInfo=[").append(cfg.getSecurityInfo().toString()).append("]");
      sb.append("messageDomains=[").append(cfg.getMessageDomains().toString()).append("]");
      sb.append("externalCluster=[").append(cfg.getTopology().getBaseCluster().isExternal()).append("]");
      sb.append("]");
      return sb.toString();
    }
  }
  
  /**
   * Returns without changes when the document has no bradato/configuration element.
   */
  public static void configure(Document doc, Configuration cfg) {
    Element rootEl = XMLUtils.selectSingleNodeInNodeNamespace(doc, "/def:bradato/def:configuration");
    if (rootEl == null) {
      return;
    }

    configure(rootEl, cfg);
  }
  
  /**
   * Each block below is independent and optional, so an element with no children leaves `cfg`
   * untouched apart from lists that only grow. `Integer.parseInt` on `size` or `perComponent`
   * throws `NumberFormatException` for non-numeric text.
   */
  public static void configure(Element rootEl, Configuration cfg) {
    String val = rootEl.attributeValue("projectName");
    if (val != null) {
      cfg.setApplicationName(val);
    }

    String externalClusterStr = rootEl.attributeValue("externalCluster");
    if (externalClusterStr != null) {
      // `false` is passed as the fallback, so the external flag is set even when the attribute
      // text cannot be read as a boolean.
      cfg.getTopology().getBaseCluster()
          .setExternal(ObjectUtils.toBooleanValue(externalClusterStr, false));
    }
    
    Element messageQueueEl = XMLUtils.selectSingleNodeInNodeNamespace(rootEl, "def:message-queue");
    if (messageQueueEl != null) {
      val = messageQueueEl.attributeValue("size");
      if (val != null) {
        cfg.setDefaultMessageQueueSize(Integer.parseInt(val));
      }
    }
    
    Element haftElem = XMLUtils.selectSingleNodeInNodeNamespace(rootEl, "def:haft");
    if (haftElem != null) {
      // Tests that the attribute exists rather than its value, so an empty `faultTolerant`
      // attribute is still applied.
      if (haftElem.attribute("faultTolerant") != null) {
        cfg.setFaultTolerant(haftElem.attributeValue("faultTolerant"));
      }
    }

    List<Element> loadedModuleElems = XMLUtils.selectNodesInNodeNamespace(rootEl, "def:modules/def:module");
    for (Element el : loadedModuleElems) {
      // Only modules marked active are recorded; inactive entries are skipped. A module without a
      // `name` attribute adds a null name.
      if (ObjectUtils.parseBoolean(el.attributeValue("active"))) {
        String name = el.attributeValue("name");
        cfg.addActivatedModule(name);
      }
    }
    
    Element perfEl = XMLUtils.selectSingleNodeInNodeNamespace(rootEl, "def:default-performance");
    if (perfEl != null) {
      // The older `maxInstances` is read first with -1 as the fallback, and it only sets the
      // ingest count. The `maxIngestInstances` read then falls back to the count just stored, so
      // it overrides. Example: `maxInstances="4"` alone gives ingest 4 and leaves query unchanged,
      // while adding `maxIngestInstances="2"` ends with ingest 2. Values below 1 are ignored.
      int numInstances = ObjectUtils.toIntValue(perfEl.attributeValue("maxInstances"), -1);
      if (numInstances >= 1) {
        log.info("Using deprecated maxInstances option instead of maxQueryInstances and maxIngestInstances");
        log.debug("Setting num ingest instances = %d", numInstances);
        cfg.setDefaultNumIngestInstances(numInstances);
      }
      numInstances = ObjectUtils.toIntValue(perfEl.attributeValue("maxIngestInstances"), cfg.getDefaultNumIngestInstances());
      if (numInstances >= 1) {
        log.debug("Setting num ingest instances = %d", numInstances);
        cfg.setDefaultNumIngestInstances(numInstances);
      }
      numInstances = ObjectUtils.toIntValue(perfEl.attributeValue("maxQueryInstances"), cfg.getDefaultNumQueryInstances());
      if (numInstances >= 1) {
        log.debug("Setting num query instances = %d", numInstances);
        cfg.setDefaultNumQueryInstances(numInstances);
      }
    }

    // Security settings; missing attributes fall back to the original security info values.
    Element securityElem = XMLUtils.selectSingleNodeInNodeNamespace(rootEl, "def:security");
    if (securityElem != null) {
      ModelSecurityInfo securityInfo = cfg.getSecurityInfo();

      // The two-argument `attributeValue` returns the fallback when the attribute is absent, so a
      // missing attribute resets the field to the `getOrig()` value rather than keeping the
      // current one.
      securityInfo.setKeyPassword(securityElem.attributeValue("keyPassword", securityInfo.getOrig().getKeyPassword()));
      securityInfo.setKeyStoreFileName(securityElem.attributeValue("keyStoreFileName", securityInfo.getOrig().getKeyStoreFileName()));
      securityInfo.setStorePassword(securityElem.attributeValue("storePassword", securityInfo.getOrig().getStorePassword()));
      securityInfo.setTrustPassword(securityElem.attributeValue("trustPassword", securityInfo.getOrig().getTrustPassword()));
      securityInfo.setTrustStoreFileName(securityElem.attributeValue("trustStoreFileName", securityInfo.getOrig().getTrustStoreFileName()));
      securityInfo.setUseSSL(securityElem.attributeValue("useSSL", securityInfo.getOrig().getUseSSL()));

      Element authProviderElem = XMLUtils.selectSingleNodeInNodeNamespace(securityElem, "def:default-authentication-provider");
      if (authProviderElem != null) {
        String authRef = authProviderElem.attributeValue("authentication-provider-ref");
        if (authRef != null) {
          securityInfo.setDefaultAuthenticationProviderRef(authRef);
        }
      }
      Element administratorsElem = XMLUtils.selectSingleNodeInNodeNamespace(securityElem, "def:administrators");
      if (administratorsElem !=null) {
        List<Element> principalsElem = XMLUtils.selectNodesInNodeNamespace(administratorsElem, "def:principal");
        if (principalsElem != null) {
          for (Element el : principalsElem) {
            String realm = el.attributeValue("realm");
            String principalid = el.attributeValue("principal");
            String name = el.attributeValue("name");
            String type = el.attributeValue("type");
            String password = el.attributeValue("password");
            // `Enum.valueOf` throws `IllegalArgumentException` for an unknown `type` and
            // `NullPointerException` when the attribute is missing, which aborts the rest of
            // `configure`.
            BradatoPrincipal principal = new BradatoPrincipal(realm, principalid, name, BradatoPrincipal.PrincipalType.valueOf(type));
            // Empty or missing passwords are not set, and `serialize` likewise omits a null
            // password.
            if (StringUtils.isNotEmpty(password)) {
              principal.setPassword(password);
            }
            // Admins are added to the existing set, so configuring twice from documents with the
            // same principals relies on the set to hold duplicates once.
            securityInfo.addAdminUser(principal);
          }
        }
      }
    }

    Element domainElem = XMLUtils.selectSingleNodeInNodeNamespace(rootEl, "def:messageDomains");
    if (domainElem != null) {
      List<Element> domainsElem = XMLUtils.selectNodesInNodeNamespace(domainElem, "def:messageDomain");
      for (Element el : domainsElem) {
        MessageDomain md = new MessageDomain();
        md.setName(el.attributeValue("name"));
        Element maxFlightEl = XMLUtils.selectSingleNodeInNodeNamespace(el, "def:maxMessagesInFlight");
        if (maxFlightEl != null) {
          MaxMessagesInFlight mm = new MaxMessagesInFlight();
          // A `maxMessagesInFlight` element without `perComponent` stores -1. A domain without
          // that element gets no `MaxMessagesInFlight` object at all.
          mm.setPerComponent(Integer.parseInt(maxFlightEl.attributeValue("perComponent", "-1")));
          md.setMaxMessagesInFlight(mm);
        }
        // Appends to the configuration's existing domain list rather than replacing it.
        cfg.getMessageDomains().add(md);
      }
    }
  }
  
  /**
   * Builds the change set up front and returns it at the first differing setting, or null when
   * every checked setting matches. That null is what the caller tests before adding it. Loaded
   * modules are not compared. The application names, fault tolerant values, security info and
   * message domains of `cfg1` are dereferenced, so they must be non-null.
   */
  public static ConfigurationChangeSet<ConfigurationElement> diff(Configuration cfg1, Configuration cfg2) {
    ConfigurationChangeSet<ConfigurationElement> diff = new ConfigurationChangeSet<>(new ConfigurationElement(cfg1), new ConfigurationElement(cfg2));

    if (!cfg1.getApplicationName().equals(cfg2.getApplicationName())) {
      return diff;
    }
    if (cfg1.getDefaultMessageQueueSize() != cfg2.getDefaultMessageQueueSize()) {
      return diff;
    }
    if (cfg1.getDefaultNumIngestInstances() != cfg2.getDefaultNumIngestInstances()) {
      return diff;
    }
    if (cfg1.getDefaultNumQueryInstances() != cfg2.getDefaultNumQueryInstances()) {
      return diff;
    }
    if (!cfg1.getSecurityInfo().equals(cfg2.getSecurityInfo())) {
      return diff;
    }
    if (!cfg1.getMessageDomains().equals(cfg2.getMessageDomains())) {
      return diff;
    }
    if(!cfg1.getFaultTolerant().equals(cfg2.getFaultTolerant())) {
      return diff;
    }
    // A non-zero result means exactly one of the two base clusters is external.
    if (Boolean.compare(cfg1.getTopology().getBaseCluster().isExternal(), cfg2.getTopology().getBaseCluster().isExternal()) != 0) {
      return diff;
    }
    return null;
  }

  /**
   * Writes `maxIngestInstances` and `maxQueryInstances` but never the older `maxInstances`, so a
   * document read and reserialized drops that attribute in favour of the explicit counts.
   */
  public static Element serialize(Configuration cfg) {
    Element configElem = new DefaultElement(new QName("configuration", new Namespace("","http://www.bradato.com/configuration/config")));
    configElem.addAttribute("projectName", cfg.getApplicationName());
    configElem.addAttribute("externalCluster", Boolean.toString(cfg.getTopology().getBaseCluster().isExternal()));

    Element haft = configElem.addElement("haft");
    haft.addAttribute("faultTolerant", cfg.getFaultTolerant());

    Element mq = configElem.addElement("message-queue");
    mq.addAttribute("size", "" + cfg.getDefaultMessageQueueSize());

    Element perf = configElem.addElement("default-performance");
    perf.addAttribute("maxIngestInstances", "" + cfg.getDefaultNumIngestInstances());
    perf.addAttribute("maxQueryInstances", "" + cfg.getDefaultNumQueryInstances());

    ModelSecurityInfo sinfo = cfg.getSecurityInfo();
    if (sinfo != null) {
      // Serializes the `getOrig()` values, the same values `configure` falls back to, rather than
      // the working copy. The default authentication provider and admin users below are also read
      // from that original.
      sinfo = sinfo.getOrig();
      Element security = configElem.addElement("security");
      security.addAttribute("keyStoreFileName", sinfo.getKeyStoreFileName());
      security.addAttribute("trustStoreFileName", sinfo.getTrustStoreFileName());
      security.addAttribute("keyPassword", sinfo.getKeyPassword());
      security.addAttribute("storePassword", sinfo.getStorePassword());
      security.addAttribute("trustPassword", sinfo.getTrustPassword());
      security.addAttribute("useSSL", sinfo.getUseSSL());

      if (sinfo.hasDefaultAuthenticationProvider()) {
        Element defAuthProviderEl = security.addElement("default-authentication-provider");
        defAuthProviderEl.addAttribute("authentication-provider-ref", sinfo.getDefaultAuthenticationProviderRef());
      }

      Set<BradatoPrincipal> admins = sinfo.getAdminUsers();
      // The `administrators` element is written only when there is at least one admin.
      if (admins != null && admins.size() > 0) {
        Element adminEl = security.addElement("administrators");
        for (BradatoPrincipal prin : admins) {
          Element principalEl = adminEl.addElement("principal");
          principalEl.addAttribute("realm", prin.getRealmId());
          principalEl.addAttribute("principal", prin.getPrincipalId());
          principalEl.addAttribute("name", prin.getName());
          principalEl.addAttribute("type", prin.getPrincipalType().name());
          if (prin.getPassword() != null) {
            principalEl.addAttribute("password", prin.getPassword());
          }
        }
      }
    }

    List<String> loadedModules = cfg.getLoadedModules();
    if (loadedModules != null && loadedModules.size() > 0) {
      Element modulesElem = configElem.addElement("modules");
      Element mElem = null;
      // `core-app` is always written first as active, and the loop skips it so it appears once.
      // Example: loaded modules `[a, core-app]` produce `core-app` then `a`. Every written module
      // is marked active, so a reread through `configure` activates all of them.
      mElem = modulesElem.addElement("module");
      mElem.addAttribute("name", "core-app");
      mElem.addAttribute("active", "true");
      for (String moduleName : loadedModules) {
        if ("core-app".equals(moduleName)) {
          continue;
        }
        mElem = modulesElem.addElement("module");
        mElem.addAttribute("name", moduleName);
        mElem.addAttribute("active", "true");
      }
    }


    List<MessageDomain> domains = cfg.getMessageDomains();
    if(domains != null && domains.size() > 0) {
      Element dEl = configElem.addElement("messageDomains");
      for(MessageDomain md : domains) {
        Element mdEl = dEl.addElement("messageDomain");
        mdEl.addAttribute("name", md.getName());
        // Each domain always gets a `maxMessagesInFlight` child, so reading the output back
        // through `configure` gives every domain a `MaxMessagesInFlight` with the written
        // `perComponent`.
        Element flightEl = mdEl.addElement("maxMessagesInFlight");
        flightEl.addAttribute("perComponent", md.getMaxMessagesInFlight().getPerComponent() + "");
      }
    }

    return configElem;
  }
}
