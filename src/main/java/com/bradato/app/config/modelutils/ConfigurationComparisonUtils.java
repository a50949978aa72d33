package com.bradato.app.config.modelutils;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationObject;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.spring.SpringConfigurationElement;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.sdk.schema.Schema;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares configurations to determine where changes have occurred.
 */
public class ConfigurationComparisonUtils {

    /**
     * When true, source URI differences between matching workflows, references and components are
     * not counted as changes.
     */
    private final boolean ignoreSourceUri;

    public ConfigurationComparisonUtils(boolean ignoreSourceUri) {
        this.ignoreSourceUri = ignoreSourceUri;
    }

    /**
     * Performs all types of comparison on configurations. This method can be compared against {@link #compare(Configuration, Configuration)} and {@link #nonDynamicCompare(Configuration, Configuration)}
     * to determine if differences are dynamic.
     * @param oldCfg The previous configuration.
     * @param newCfg The new configuration.
     * @return A list of differences between newCfg and oldCfg.
     */
    public List<ConfigurationChangeSet<?>> fullCompare(Configuration oldCfg, Configuration newCfg) {
        // A null on either side yields a single whole-configuration change set instead of
        // piecewise diffs, since the per-item loops below would dereference both.
        if (oldCfg == null || newCfg == null) {
            // One of them doesn't exist so just replace the whole thing.
            List<ConfigurationChangeSet<?>> res = new ArrayList<>();
            res.add(new ConfigurationChangeSet<Configuration>(oldCfg, newCfg));
            return res;
        }

        // Topology change sets can appear from both passes: compare diffs topologies with flags
        // (true, false) and nonDynamicCompare with (false, true), and both add whole-topology adds
        // and removes.
        List<ConfigurationChangeSet<?>> res = compare(oldCfg, newCfg);
        res.addAll(nonDynamicCompare(oldCfg, newCfg));
        return res;
    }
    
    /**
     * Compares the two configurations and returns only the dynamic changes (workflows, components, topology and connectors).
     * @param oldCfg The previous configuration.
     * @param newCfg The new configuration.
     * @return A list of the differences in the configuration that are deemed to be dynamic.
     */
    public List<ConfigurationChangeSet<?>> compare(Configuration oldCfg, Configuration newCfg) {
        List<ConfigurationChangeSet<?>> list = new ArrayList<>();

        for (Workflow oldWf : oldCfg.getWorkflows()) {
            Workflow newWf = newCfg.getWorkflow(oldWf.getName());

            Map<ConfigurationObject, URI> origUris = null;
            try {
                // The new workflow's source URIs are overwritten temporarily so equals ignores
                // them; the finally block puts them back even if equals throws.
                if (ignoreSourceUri && newWf != null) {
                    origUris = mapSourceUris(newWf, oldWf);
                }

                // A workflow counts as changed when it is missing, unequal, or its defaulted
                // location differs; location is checked separately because the source URI no
                // longer reflects it.
                if ((newWf == null) ||
                        !oldWf.equals(newWf) ||
                        !oldCfg.getDefaultedWorkflowLocation(oldWf.getName()).equals(newCfg.getDefaultedWorkflowLocation(newWf.getName()))) {
                    list.add(new ConfigurationChangeSet<Workflow>(oldWf, newWf));
                }
            } finally {
                // This mirrors the guard used when the URIs were saved, so origUris is never null
                // here.
                if (ignoreSourceUri && newWf != null && oldWf != null) {
                    restoreSourceUris(newWf, origUris);
                }
            }
        }

        // Only additions are gathered here; removals and modifications were recorded in the loop
        // above.
        for (Workflow newWf : newCfg.getWorkflows()) {
            Workflow oldWf = oldCfg.getWorkflow(newWf.getName());
            if (oldWf == null) {
                list.add(new ConfigurationChangeSet<Workflow>(null, newWf));
            }
        }

        for (Component oldComp : oldCfg.getComponentPalette()) {
            Component newComp = newCfg.getTemplate(oldComp.getName());
            if (newComp != null) {
                // The template is cloned so the source URI swap below edits a copy, not the
                // component held by newCfg.
                newComp = newComp.clone();
            }

            URI origUri = null;
            // An enabled-to-disabled change is reported as a removal, with null as the new side.
            if (newComp != null && !newComp.isEnabled() && oldComp.isEnabled()) {
                // the component went from enabled to disabled, set newComp null so it intentionally doesn't match and we can flag an update for it
                newComp = null;
            }
            try {
                if ((newComp != null) && ignoreSourceUri) {
                    origUri = newComp.getSourceUri();
                    newComp.setSourceUri(oldComp.getSourceUri());
                }

                if ((newComp == null) || !oldComp.equals(newComp)) {
                    list.add(new ConfigurationChangeSet<Component>(oldComp, newComp));
                }
            } finally {
                // This restores the clone only; the component in newCfg was never modified.
                if ((newComp != null) && (oldComp != null) && ignoreSourceUri) {
                    newComp.setSourceUri(origUri);
                }
            }
        }
        // Only additions are recorded here; the clone of oldComp is used only for its null check.
        for (Component newComp : newCfg.getComponentPalette()) {
            Component oldComp = oldCfg.getTemplate(newComp.getName());
            if (oldComp != null) {
                oldComp = oldComp.clone();
            }
            if (oldComp == null) {
                list.add(new ConfigurationChangeSet<Component>(null, newComp));
            }
        }
        
        for (String envName : oldCfg.getTopologies().keySet()) {
            Topology oldTopo = oldCfg.getTopologies().get(envName);
            Topology newTopo = newCfg.getTopologies().get(envName);
            if (newTopo == null) {
                list.add(new ConfigurationChangeSet<Topology>(oldTopo, null));
            } else {
                // A topology present on both sides is compared element by element rather than as
                // one change set.
                list.addAll(TopologyElement.diff(oldTopo, newTopo, true, false));
            }
        }
        for (String envName : newCfg.getTopologies().keySet()) {
            Topology oldTopo = oldCfg.getTopology(envName);
            if (oldTopo == null) {
                list.add(new ConfigurationChangeSet<Topology>(null, newCfg.getTopology(envName)));
            }
        }

        for (String connectorName : oldCfg.getConnectorNames()) {
            ConnectorDefinition oldConn = oldCfg.getConnector(connectorName);
            ConnectorDefinition newConn = newCfg.getConnector(connectorName);
            // A removed connector yields a change set with null as the new side.
            if (newConn == null || !oldConn.equals(newConn)) {
                list.add(new ConfigurationChangeSet<>(oldConn, newConn));
            }
        }

        for (String connectorName : newCfg.getConnectorNames()) {
            ConnectorDefinition oldConn = oldCfg.getConnector(connectorName);
            ConnectorDefinition newConn = newCfg.getConnector(connectorName);
            if (oldConn == null) {
                list.add(new ConfigurationChangeSet<>(null, newConn));
            }
        }

        return list;
    }


    // Puts back the source uris of the new workflow and its references that were saved by mapSourceUris
    private void restoreSourceUris(Workflow newWf, Map<ConfigurationObject, URI> origUris) {
        // Every key was stored by mapSourceUris, so the workflow's own URI is always restored,
        // even if it was null.
        newWf.setSourceUri(origUris.get(newWf));
        for (ConfigurationReference ref : newWf.getReferences()) {
            // Only references that matched an old reference were changed, so the rest are left as
            // they are.
            if (origUris.containsKey(ref)) {
                ref.setSourceUri(origUris.get(ref));
            }
        }
    }


    // saves the source uris of the new workflow and its matching references,
    // then copies the old source uris onto them so they don't count as differences
    private Map<ConfigurationObject, URI> mapSourceUris(Workflow newWf, Workflow oldWf) {
        Map<ConfigurationObject, URI> map = new HashMap<>();

        // set the workflow source uri to be the same; the location diff is handled separately in compare
        map.put(newWf, newWf.getSourceUri());
        newWf.setSourceUri(oldWf.getSourceUri());

        for (ConfigurationReference ref : newWf.getReferences()) {
            // References are matched by name; a reference with no old counterpart keeps its own
            // URI and can still show as a difference.
            ConfigurationReference oldref = oldWf.get(ref.getName());
            if (oldref != null) {
                map.put(ref, ref.getSourceUri());
                ref.setSourceUri(oldref.getSourceUri());
            }
        }

        return map;
    }

    /**
     * Compares the two configurations and returns only the non-dynamic changes (such as system features, spring configurations, schemas, topologies, and transports).
     * @param oldCfg The previous configuration.
     * @param newCfg The new configuration.
     * @return A list of the differences in the configuration that are deemed to be non-dynamic.
     */
    public List<ConfigurationChangeSet<?>> nonDynamicCompare(Configuration oldCfg, Configuration newCfg) {
        List<ConfigurationChangeSet<?>> res = new ArrayList<>();
        // A null result means the top-level settings are equal, so no entry is added.
        ConfigurationChangeSet<ConfigurationElementUtils.ConfigurationElement> diff = ConfigurationElementUtils.diff(oldCfg, newCfg);
        if (diff != null) {
            res.add(diff);
        }

        for (String schemaName : oldCfg.getSchemaNames()) {
            Schema schema = oldCfg.getSchema(schemaName);
            Schema newSchema = newCfg.getSchema(schemaName);
            // A removed schema yields a change set with null as the new schema.
            if (newSchema == null || !schema.equals(newSchema)) {
                res.add(new ConfigurationChangeSet<>(schema, newSchema));
            }
        }
        for (String schemaName : newCfg.getSchemaNames()) {
            Schema newSchema = newCfg.getSchema(schemaName);
            Schema schema = oldCfg.getSchema(schemaName);
            if (schema == null) {
                res.add(new ConfigurationChangeSet<Schema>(null, newSchema));
            }
        }

        res.addAll(TransportElement.diff(oldCfg, newCfg));

        Set<String> oldEnvs = oldCfg.getTopologies().keySet();
        Set<String> newEnvs = newCfg.getTopologies().keySet();

        for (String env : newEnvs) {
            if (!oldEnvs.contains(env)) {
                res.add(new ConfigurationChangeSet<Topology>(null, newCfg.getTopology(env)));
            }
        }
        for (String env : oldEnvs) {
            if (!newEnvs.contains(env)) {
                res.add(new ConfigurationChangeSet<Topology>(oldCfg.getTopology(env), null));
            }
        }
        // Environments present in both are diffed element by element, in the non-dynamic mode.
        for (String env : newEnvs) {
            if (oldEnvs.contains(env)) {
                res.addAll(TopologyElement.diff(oldCfg.getTopology(env), newCfg.getTopology(env), false, true));
            }
        }

        res.addAll(BeanElement.diff(oldCfg.getApplicationContext(), newCfg.getApplicationContext()));

        List<ConfigurationChangeSet<SpringConfigurationElement.SpringElement>> seDiffs = SpringConfigurationElement.diff(oldCfg.getSpringConfiguration(), newCfg.getSpringConfiguration());

        // go through and remove any existing bean UIDs that are also components
        Iterator<ConfigurationChangeSet<SpringConfigurationElement.SpringElement>> iter = seDiffs.iterator();
        // Counter suffixes are stripped from bean names so they can be matched against the
        // stripped element ids below.
        Set<String> oldBeanNames = new HashSet<>();
        if (oldCfg.getApplicationContext() != null) {
            for (String nm : oldCfg.getApplicationContext().getBeanDefinitionNames()) {
                oldBeanNames.add(SpringConfigurationElement.stripClassNamedCounter(nm));
            }
        }
        Set<String> newBeanNames = new HashSet<>();
        if (newCfg.getApplicationContext() != null) {
            for (String nm : newCfg.getApplicationContext().getBeanDefinitionNames()) {
                newBeanNames.add(SpringConfigurationElement.stripClassNamedCounter(nm));
            }
        }

        while (iter.hasNext()) {
            ConfigurationChangeSet<SpringConfigurationElement.SpringElement> cs = iter.next();
            String oldId = cs.getOld() != null ? SpringConfigurationElement.elementId(cs.getOld().getElement()) : null;
            String newId = cs.getNew() != null ? SpringConfigurationElement.elementId(cs.getNew().getElement()) : null;
            oldId = SpringConfigurationElement.stripClassNamedCounter(oldId);
            newId = SpringConfigurationElement.stripClassNamedCounter(newId);
            // A spring element whose id also names an application-context bean is dropped, so it
            // is not reported a second time alongside the bean diff.
            if (oldBeanNames.contains(oldId) || newBeanNames.contains(newId)) {
                iter.remove();  // this has a component so skip it.
            }
        }
        res.addAll(seDiffs);

        for (SystemFeatureContainer<? extends SystemFeature> oldContainer : oldCfg.getFeatures()) {
            SystemFeatureContainer<? extends SystemFeature> newContainer = newCfg.getFeatureContainer(oldContainer.getName());
            // A removed feature container yields a change set with null as the new side.
            if (newContainer == null || !oldContainer.equals(newContainer)) {
                res.add(new ConfigurationChangeSet<>(oldContainer, newContainer));
            }
        }
        for (SystemFeatureContainer<? extends SystemFeature> newContainer : newCfg.getFeatures()) {
            SystemFeatureContainer<? extends SystemFeature> oldContainer = oldCfg.getFeatureContainer(newContainer.getName());
            if (oldContainer == null) {
                res.add(new ConfigurationChangeSet<>(null, newContainer));
            }
        }

        return res;
    }
}
