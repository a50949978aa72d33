/*
 * Wraps another Configuration and forwards almost every call to it, recording whether anything was
 * changed through this wrapper. Calls to addService raise serviceChanges. Every workflow handed
 * out is replaced by a ChangeTrackingWorkflow cached in wfmap under the underlying workflow, so
 * repeated lookups of the same workflow share one counter. getModifiedWorkflows reads those
 * counters and adds the admin workflow whenever a service was added, and clearChangeCounts zeroes
 * them all. Edits made directly on the underlying configuration or its workflows bypass the
 * counters and are not reported.
 */
package com.bradato.app.config;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.api.model.TransportDefinition;
import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.app.config.spring.SpringConfiguration;
import com.bradato.bus.transport.Transport;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.MessageDomain;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.server.component.Stage;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * Wraps a configuration so that we can tell whether it has been modified or not
 */
public class ChangeTrackingConfiguration extends Configuration {
    /**
     * The wrapped configuration that nearly every method delegates to; the constructor does not
     * check it, and only addWorkflow(String), addTransportClass(Class) and setApplicationName test
     * it for null.
     */
    private final Configuration cfg;
    /**
     * Maps each underlying workflow, matched by its own equals and hashCode, to the single wrapper
     * created for it; entries are added but never removed, so a wrapper and its count outlive
     * removeWorkflow.
     */
    private final Map<Workflow, ChangeTrackingWorkflow> wfmap = new HashMap<Workflow, ChangeTrackingWorkflow>();
    /**
     * Number of addService calls since construction or the last clearChangeCounts; any positive
     * value makes getModifiedWorkflows report the admin workflow.
     */
    private int serviceChanges = 0;

    @com.bradato.util.SuppressWarnings(value = "UR", justification = "NPE check is handled in methods")
    public ChangeTrackingConfiguration(Configuration cfg) {
        // The superclass is built from an empty string; the overridden accessors read cfg instead,
        // though hashCode and equals still mix in the superclass state.
        super("");
        this.cfg = cfg;
    }

    @Override
    public int getDefaultMessageQueueSize() {
        return this.cfg.getDefaultMessageQueueSize();
    }

    @Override
    public void setDefaultMessageQueueSize(int value) {
        this.cfg.setDefaultMessageQueueSize(value);
    }

    @Override
    public int getDefaultNumIngestInstances() {
        return this.cfg.getDefaultNumIngestInstances();
    }

    @Override
    public void setDefaultNumIngestInstances(int defaultNumInstances) {
        this.cfg.setDefaultNumIngestInstances(defaultNumInstances);
    }

    @Override
    public int getDefaultNumQueryInstances() {
        return this.cfg.getDefaultNumQueryInstances();
    }

    @Override
    public void setDefaultNumQueryInstances(int defaultNumInstances) {
        this.cfg.setDefaultNumQueryInstances(defaultNumInstances);
    }

    @Override
    public void addFeature(SystemFeature feature) throws BradatoException {
        this.cfg.addFeature(feature);
    }

    @Override
    public void addBean(String name, Object bean) {
        this.cfg.addBean(name, bean);
    }

    @Override
    public Map<String, Object> getBeans() {
        return this.cfg.getBeans();
    }

    /**
     * Returns the cached wrapper for toWrap, or creates and caches one on first sight, so two
     * lookups of an equal workflow yield the same object with one shared count. A null toWrap is
     * accepted, because HashMap allows a null key, and yields a wrapper around null.
     */
    private Workflow createChangeTrackingWorkflow(Workflow toWrap) {
        if (wfmap.containsKey(toWrap)) {
            return wfmap.get(toWrap);
        }

        ChangeTrackingWorkflow wf = new ChangeTrackingWorkflow(toWrap);
        wfmap.put(toWrap, wf);
        return wf;
    }

    @Override
    public ArrayList<Workflow> getWorkflows() {
        // The source list is read through a wildcard type; each element is wrapped and placed in a
        // new list, so adding to or removing from the returned list does not change the list held
        // by cfg.
        ArrayList<? extends Workflow> wfs = this.cfg.getWorkflows();
        ArrayList<Workflow> res = new ArrayList<Workflow>(wfs.size());
        for (Workflow wf : wfs) {
            res.add(createChangeTrackingWorkflow(wf));
        }
        return res;
    }

    @Override
    public Workflow getAdminWorkflow() {
        // Looks the admin workflow up by the name "admin" on the underlying configuration, then
        // wraps it.
        return createChangeTrackingWorkflow(this.cfg.getWorkflow("admin"));
    }

    @Override
    public void addService(String name) throws BradatoException {
        // The count is raised before delegating, so a call that throws still counts as a service
        // change.
        this.serviceChanges++;
        this.cfg.addService(name);
    }

    @Override
    public Component addService(String name, Class<? extends Stage> clazz) throws BradatoException {
        this.serviceChanges++;
        return this.cfg.addService(name, clazz);
    }

    @Override
    public Component getService(String serviceName) {
        return this.cfg.getService(serviceName);
    }

    @Override
    public Workflow getWorkflow(String name) {
        Workflow wf = this.cfg.getWorkflow(name);
        // Checking for null first keeps a missing workflow from being wrapped and cached; the
        // lookup then runs a second time on cfg to get the value that is wrapped.
        if (wf == null) {
            return null;
        } else {
            return createChangeTrackingWorkflow(this.cfg.getWorkflow(name));
        }
    }

    @Override
    @com.bradato.util.SuppressWarnings(value = "UR", justification = "NPE check is handled in methods")
    public Workflow addWorkflow(String name) throws BradatoException {
        // With no wrapped configuration this returns null instead of throwing.
        if (cfg == null) {
            return null;
        } else {
            return createChangeTrackingWorkflow(this.cfg.addWorkflow(name));
        }
    }

    @Override
    public Workflow addWorkflow(String name, Workflow.WorkflowUse workflowUse) throws BradatoException {
        return createChangeTrackingWorkflow(this.cfg.addWorkflow(name, workflowUse));
    }

    @Override
    public Workflow removeWorkflow(String name) {
        // Removal itself raises no counter; the removed workflow keeps its wfmap entry, so changes
        // made later through the returned wrapper still show up in getModifiedWorkflows.
        return createChangeTrackingWorkflow(this.cfg.removeWorkflow(name));
    }

    @Override
    public Component getComponent(String name) throws BradatoException {
        return this.cfg.getComponent(name);
    }

    @Override
    public ComponentPalette getComponentPalette() {
        return cfg.getComponentPalette();
    }

    @Override
    public Schema getSchema(String name) {
        return cfg.getSchema(name);
    }

    @Override
    public void removeSchema(String name) {
        cfg.removeSchema(name);
    }

    @Override
    public Element getSchemaConfiguration(String name) {
        return cfg.getSchemaConfiguration(name);
    }

    @Override
    public Set<String> getSchemaNames() {
        return cfg.getSchemaNames();
    }

    @Override
    public Schema addSchema(Schema schema) {
        return cfg.addSchema(schema);
    }

    @Override
    public Class<? extends MessagingExceptionStrategy> getExceptionStrategy() {
        return cfg.getExceptionStrategy();
    }

    @Override
    public void setExceptionStrategy(Class<? extends MessagingExceptionStrategy> exceptionStrategy) {
        cfg.setExceptionStrategy(exceptionStrategy);
    }

    @Override
    public List<URI> getOriginalconfigFiles() {
        return cfg.getOriginalconfigFiles();
    }

    @Override
    public String getApplicationName() {
        return cfg.getApplicationName();
    }

    @Override
    public boolean isRemoteJmxEnabled() {
        return cfg.isRemoteJmxEnabled();
    }

    @Override
    public void setRemoteJmxEnabled(boolean remoteJmxEnabled) {
        cfg.setRemoteJmxEnabled(remoteJmxEnabled);
    }

    @Override
    public String getMx4jAuthenticationUsername() {
        return cfg.getMx4jAuthenticationUsername();
    }

    @Override
    public void setMx4jAuthenticationUsername(String mx4jAuthenticationUsername) {
        cfg.setMx4jAuthenticationUsername(mx4jAuthenticationUsername);
    }

    @Override
    public String getMx4jAuthenticationPassword() {
        return cfg.getMx4jAuthenticationPassword();
    }

    @Override
    public void setMx4jAuthenticationPassword(String mx4jAuthenticationPassword) {
        cfg.setMx4jAuthenticationPassword(mx4jAuthenticationPassword);
    }

    @Override
    public String getJmxAuthenticationProviderBeanName() {
        return cfg.getJmxAuthenticationProviderBeanName();
    }

    @Override
    public void setJmxAuthenticationProviderBeanName(String jxAuthenticationProviderBeanName) {
        cfg.setJmxAuthenticationProviderBeanName(jxAuthenticationProviderBeanName);
    }

    @Override
    public boolean isJmxSslEnabled() {
        return cfg.isJmxSslEnabled();
    }

    @Override
    public void setJmxSslEnabled(boolean jmxSslEnabled) {
        cfg.setJmxSslEnabled(jmxSslEnabled);
    }

    @Override
    public ModelSecurityInfo getSecurityInfo() {
        return cfg.getSecurityInfo();
    }

    @Override
    public Map<Class<? extends Transport<?, ?>>, TransportDefinition> getTransportClasses() {
        return cfg.getTransportClasses();
    }

    public void addTransportClass(Class<? extends Transport<?, ?>> transportClass) {
        // Does nothing when there is no wrapped configuration; otherwise builds a definition with
        // an empty list and forwards it through the overriding addTransportClass below.
        if (cfg == null) {
            return;
        }
        this.addTransportClass(new TransportDefinition(transportClass, new ArrayList<>()));
    }

    @Override
    public void addTransportClass(TransportDefinition tdef) {
        cfg.addTransportClass(tdef);
    }

    @Override
    public Schema getDefaultSchema() {
        return cfg.getDefaultSchema();
    }

    @Override
    public boolean isFaultTolerant() {
        return cfg.isFaultTolerant();
    }

    @Override
    public void setFaultTolerant(String faultTolerant) {
        cfg.setFaultTolerant(faultTolerant);
    }

    @Override
    public List<URI> getSpringBeanFiles() {
        return cfg.getSpringBeanFiles();
    }

    @Override
    public HashSet<URI> getLoadedFiles() {
        return cfg.getLoadedFiles();
    }

    @Override
    public Topology getTopology() {
        return cfg.getTopology();
    }

    @Override
    public void setTopology(Topology topology) {
        cfg.setTopology(topology);
    }

    @Override
    public PsbApplicationContext getApplicationContext() {
        return cfg.getApplicationContext();
    }

    @Override
    public boolean isServiceOnNode(Node node, String serviceName) {
        return cfg.isServiceOnNode(node, serviceName);
    }

    @Override
    public boolean isWorkflowOnNode(Node node, String workflowName) {
        return cfg.isWorkflowOnNode(node, workflowName);
    }

    @Override
    public boolean isComponentOnNode(Node node, String workflowName, String componentName) {
        return cfg.isComponentOnNode(node, workflowName, componentName);
    }

    @Override
    public Map<URI, String> getLoadedPropertyFiles() {
        return cfg.getLoadedPropertyFiles();
    }

    @Override
    public SpringConfiguration getSpringConfiguration() {
        return cfg.getSpringConfiguration();
    }

    @Override
    public String getSinkUri() {
        return cfg.getSinkUri();
    }

    @Override
    public void setSinkUri(String sinkUri) {
        cfg.setSinkUri(sinkUri);
    }

    /**
     * Get a collection of workflows that have been modified
     */
    public ArrayList<Workflow> getModifiedWorkflows() {
        // Collects the underlying workflows, not their wrappers, whose counters are positive; the
        // order follows HashMap iteration and is not fixed. For example, with wrapped A at 2, B at
        // 0 and serviceChanges at 1, the result is A followed by the admin workflow.
        ArrayList<Workflow> mods = new ArrayList<Workflow>();
        for (Map.Entry<Workflow, ChangeTrackingWorkflow> entry : wfmap.entrySet()) {
            if (entry.getValue().getChangeCount() > 0) {
                mods.add(entry.getKey());
            }
        }

        if (serviceChanges > 0) {
            // The contains check uses Workflow equality and stops the admin workflow from being
            // listed twice when its own counter is also positive.
            if (!mods.contains(cfg.getAdminWorkflow())) {
                mods.add(cfg.getAdminWorkflow());
            }
        }
        return mods;
    }

    /**
     * Clear out all the change counts.
     */
    public void clearChangeCounts() {
        // Both kinds of counter are zeroed, but wfmap keeps its entries, so later lookups still
        // return the same wrappers.
        serviceChanges = 0;
        for (Map.Entry<Workflow, ChangeTrackingWorkflow> entry : wfmap.entrySet()) {
            entry.getValue().clearChangeCount();
        }
    }

    @Override
    public Workflow addWorkflow(Workflow workflow) throws BradatoException {
        // Like the other addWorkflow variants, the result is wrapped and cached, but adding a
        // workflow raises no counter.
        return createChangeTrackingWorkflow(this.cfg.addWorkflow(workflow));
    }

    @Override
    public Component getTemplate(String name) {
        return this.cfg.getTemplate(name);
    }

    @Override
    public Component addTemplate(String name, Class<? extends Stage> clazz) throws BradatoException {
        return this.cfg.addTemplate(name, clazz);
    }

    @Override
    public ConnectorDefinition getConnector(String name) {
        return this.cfg.getConnector(name);
    }

    @Override
    public ConnectorDefinition addConnector(ConnectorDefinition def) {
        return this.cfg.addConnector(def);
    }

    @Override
    public ConnectorDefinition removeConnector(String name) {
        return this.cfg.removeConnector(name);
    }

    @Override
    public List<String> getConnectorNames() {
        return this.cfg.getConnectorNames();
    }

    /**
     * @return the cfg
     */
    public Configuration getUnderlyingConfiguration() {
        // Changes made on the object returned here bypass all counting.
        return cfg;
    }



    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixing in serviceChanges means the hash changes after every addService and
        // clearChangeCounts, so an instance stored in a hash-based collection may no longer be
        // found after such a call. The wfmap hash uses the wrappers' hashCode, which delegates to
        // the wrapped workflow, so workflow counters do not affect it.
        result = prime * result + ((cfg == null) ? 0 : cfg.hashCode());
        result = prime * result + serviceChanges;
        result = prime * result + ((wfmap == null) ? 0 : wfmap.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass equality is checked first, then an exact runtime class match, so objects of
        // different runtime classes are never equal.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ChangeTrackingConfiguration other = (ChangeTrackingConfiguration) obj;
        if (cfg == null) {
            if (other.cfg != null) {
                return false;
            }
        } else if (!cfg.equals(other.cfg)) {
            return false;
        }
        // Two wrappers of equal configurations differ when their service counts differ, while the
        // wfmap comparison goes through wrapper equals and so ignores workflow counters.
        if (serviceChanges != other.serviceChanges) {
            return false;
        }
        if (wfmap == null) {
            if (other.wfmap != null) {
                return false;
            }
        } else if (!wfmap.equals(other.wfmap)) {
            return false;
        }
        return true;
    }

    @Override
    @com.bradato.util.SuppressWarnings(value = "UR", justification = "NPE check is handled in methods")
    public void setApplicationName(String name) {
        // Silently ignores the name when there is no wrapped configuration.
        if (cfg != null) {
            cfg.setApplicationName(name);
        }
    }

    @Override
    public boolean isConnectorOnNode(Node node, String connectorName) {
        return this.cfg.isConnectorOnNode(node, connectorName);
    }

    @Override
    public ConnectorLocation getDefaultedConnectorLocation(String connectorName) {
        return cfg.getDefaultedConnectorLocation(connectorName);
    }

    @Override
    public ServiceLocation getDefaultedServiceLocation(String serviceName) {
        return cfg.getDefaultedServiceLocation(serviceName);
    }

    @Override
    public WorkflowLocation getDefaultedWorkflowLocation(String workflowName) {
        return cfg.getDefaultedWorkflowLocation(workflowName);
    }

    @Override
    public WorkflowLocation getDefaultedWorkflowLocation(String workflowName, Workflow.WorkflowUse use) {
        return cfg.getDefaultedWorkflowLocation(workflowName, use);
    }

    @Override
    public List<String> getLoadedModules() {
        return cfg.getLoadedModules();
    }

    @Override
    public void addActivatedModule(String name) {
        cfg.addActivatedModule(name);
    }

    @Override
    public boolean isModuleLoaded(String key) {
        return cfg.isModuleLoaded(key);
    }

    @Override
    public boolean hasModulesSpecified() {
        return cfg.hasModulesSpecified();
    }

    @Override
    public void setApplicationContext(PsbApplicationContext ctx) {
        cfg.setApplicationContext(ctx);
    }

    @Override
    public int getMaxConcurrentRunningConnectors() {
        return cfg.getMaxConcurrentRunningConnectors();
    }

    @Override
    public void setMaxConcurrentRunningConnectors(int maxConcurrentConnectors) {
        cfg.setMaxConcurrentRunningConnectors(maxConcurrentConnectors);
    }

    @Override
    public Iterable<SystemFeatureContainer<? extends SystemFeature>> getFeatures() {
        return cfg.getFeatures();
    }

    @Override
    public SystemFeatureContainer<?> getFeatureContainer(String name) {
        return cfg.getFeatureContainer(name);
    }

    @Override
    public <T extends SystemFeature> Map<String, SystemFeatureContainer<T>> getFeatureContainers(Class<T> clazz) {
    	return this.cfg.getFeatureContainers(clazz);
    }

    @Override
    public List<MessageDomain> getMessageDomains() {
        return this.cfg.getMessageDomains();
    }

}
