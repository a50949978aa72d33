package com.bradato.app.config.feature.postprocessor;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.DependentModifier;
import com.bradato.app.config.feature.FeatureUtils;
import com.bradato.app.config.feature.NonModeledConfigurationModifier;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.platform.transformer.PassThru;
import com.bradato.platform.transformer.ingest.routing.AbstractDocumentRouter;
import com.bradato.platform.transformer.ingest.routing.JoinBranches;
import com.bradato.platform.transformer.query.AbstractQueryRouter;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.component.Stage;
import com.bradato.sdk.server.component.routing.DocumentRoutingComponent;
import com.bradato.sdk.server.component.routing.MessageRoutingComponent;
import com.bradato.util.ObjectUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Resolves the proper implementation for splitter stages that are valid citizens
 * in workflow stage pipelines, and ensures that all workflow stages appear as valid
 * stages. It will also insert standardized JoinBranches stages for any splitter
 * stage implemented as a workflow stage.
 */
public class ProcessWorkflows extends NonModeledConfigurationModifier implements DependentModifier {

  /**
   * Order matters: getSplitterParentClass returns the first entry the implementation is assignable
   * to.
   */
  @SuppressWarnings("unchecked")
  private static final Class<? extends Stage>[] SPLITTER_CLASSES =
      new Class[] { AbstractDocumentRouter.class,
          DocumentRoutingComponent.class,
          AbstractQueryRouter.class,
          MessageRoutingComponent.class };


  /**
   * Template name shared by every workflow that would otherwise have no stages.
   */
  private static final String PASSTHRU = "ProcessWorkflows-passthru";


  @Override
  public void modify(final Configuration cfg, final Node currentNode)
      throws BradatoException {

    // Add default passthru for workflows
    Component template = cfg.getTemplate(PASSTHRU);
    // The template is created only once, so a second run reuses it.
    if (template == null) {
      cfg.addTemplate(PASSTHRU, PassThru.class);
    }

    // If it is not using anything, add the passthru, and move on to the next thing
    for (Workflow workflow : cfg.getWorkflows()) {
      // Skip the admin workflow
      if (workflow.getName().equals("admin")) continue;
      // If there are no references in the workflow, we add the passthru and move on
      if (workflow.getReferences().size() == 0) {
        // An empty workflow, other than admin, gets the passthru stage so it still has a stage to
        // run.
        workflow.add(PASSTHRU);
      }
    }

    // This must run before resolveSplitters so that each workflow has its own copy of a shared
    // splitter. The joiner names and the expectedJoiner property are then set per copy, not
    // overwritten by the next workflow.
    deDuplicateSplitters(cfg);

    // Loop through workflows to find rejoining splitters.
    for (Workflow workflow : cfg.getWorkflows()) {
      // Skip the admin workflow
      if (workflow.getName().equals("admin")) continue;

      resolveSplitters(cfg, workflow);
    }
  }

  /**
   * Finds rejoining splitters and adds a joiner after each of them
   * @param cfg configuration
   * @param wf workflow to process
   */
  public void resolveSplitters(Configuration cfg, Workflow wf) throws BradatoException {
    ArrayList<Component> splitters = new ArrayList<Component>();
    // A workflow stage marked as a splitter.  Collect those that need a joiner.
    for(ConfigurationReference splitterRef: wf.getReferences()) {
      // Disabled splitters and non-splitter stages never get a joiner.
      if (splitterRef.getType() != StageType.SPLITTER || !splitterRef.isEnabled()) {
        continue;
      }
      Component splitter = cfg.getTemplate(splitterRef.getName());
      Class<? extends Stage> splitterParent = getSplitterParentClass(splitter);
      // A splitter whose class derives from none of SPLITTER_CLASSES fails the whole
      // configuration.
      if (splitterParent == null) {
        // The component class has to inherit from a class we understand
        throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION,
            "Class %s is of type %s which is not a valid routing type",
            splitter.getName(), splitter.getImplementingClassName());
      }
      // This loop has no effect on the configuration.
      if (splitter.getProperties() != null) {
        for (String propname : splitter.getProperties().keySet()) {
          if (propname.equals("expectedJoiner")) {
            // This should be it. We'll assume the config is looking right for now.
          }
        }
      }
      // Rejoining document routers in ingest workflows, and any DocumentRoutingComponent
      if ((ObjectUtils.parseBoolean(splitter.getProperty("rejoin", "true"))
          && wf.getWorkflowUse() == Workflow.WorkflowUse.INGEST
          && splitterParent == AbstractDocumentRouter.class)
          || splitterParent == DocumentRoutingComponent.class) {
        splitters.add(splitter);
      }
    }
    // Joiners are added after the scan so that wf's references are not changed while they are
    // being iterated.
    for (Component splitter : splitters) {
      // If a join is not already in place, this will add a join and set the
      // properties to make sure that it is in use
      addJoiner(cfg, wf, splitter, JoinBranches.class);
    }
  }

  /**
   * De-duplicates rejoining splitters that are in multiple workflows
   *
   * @param cfg The current configuration
   * @throws BradatoException
   */
  @SuppressWarnings("serial")
  private void deDuplicateSplitters(final Configuration cfg)
      throws BradatoException {
    // This maps each splitter reference that gets a joiner to every workflow that uses it. A
    // workflow listing the same reference twice appears twice.
    ArrayListMultimap<ConfigurationReference, Workflow> multimap =
        ArrayListMultimap.create();
    for (Workflow wf: cfg.getWorkflows()) {
      if (wf.getName().equals("admin")) continue;
      for (ConfigurationReference splitterRef: wf.getReferences()) {
        if (splitterRef.getType() != StageType.SPLITTER || !splitterRef.isEnabled()) {
          continue;
        }
        Component splitter = cfg.getTemplate(splitterRef.getName());
        if (getSplitterParentClass(splitter) == DocumentRoutingComponent.class) {
          // a DocumentRoutingComponent always gets a joiner in any workflow
          multimap.put(splitterRef, wf);
          continue;
        }
        // Splitters with rejoin=false can be shared freely because no joiner is tied to them.
        if (ObjectUtils.parseBoolean(splitter.getProperty("rejoin", "true"))) {
          // At this point every splitter is either rejoin=true by default or set
          // to rejoin=true
          if (wf.getWorkflowUse() == Workflow.WorkflowUse.INGEST) {
            // only splitters in ingest workflows are handled
            Class<?> splitterParent = getSplitterParentClass(splitter);
            if (splitterParent == AbstractDocumentRouter.class) {
              // only a document router counts here as a rejoining splitter
              multimap.put(splitterRef, wf);
            }
          }
        }
      }
    }
    Map<ConfigurationReference, Collection<Workflow>> dupsMap =
        Maps.filterValues(multimap.asMap(), new Predicate<Collection>() {

          @Override
          public boolean apply(final Collection input) {
            // A reference used in only one workflow is not a duplicate and keeps its name.
            return input.size() > 1;
          }

        });

    if (!dupsMap.isEmpty()) {
      log.warn(ConfigurationError.REJOINING_SPLITTER_REUSED_IN_WORKFLOWS,
          "Rejoining splitters detected in multiple workflows: %s", dupsMap);
    }

    for (Map.Entry<ConfigurationReference, Collection<Workflow>> mEntry: dupsMap.entrySet()) {
      ConfigurationReference splitterRef = mEntry.getKey();
      // Every workflow sharing the splitter gets a clone, including the first one. For splitter
      // "s" in workflow "w" the clone is named "s-deduplicated-for-w".
      for (Workflow wf : mEntry.getValue()) {
        Component splitterNew =
            cfg.getTemplate(splitterRef.getName()).clone();
        final String splitterNewName =
            splitterNew.getName() + "-deduplicated-for-" + wf.getName();
        cfg.getComponentPalette().put(splitterNewName, splitterNew, false);
        wf.replace(splitterRef, new ConfigurationReference(splitterNewName,
            StageType.SPLITTER));
        log.info("Splitter replaced: %s in %s", splitterNewName, wf.getName());
      }
    }
  }

  /**
   * Add a joiner component
   *
   * @param cfg The current configuration
   * @param wf the workflow chain to which the component is to be added
   * @param splitter The splitter component
   * @param clazz the joiner component class
   * @return the newly added component
   */
  private Component addJoiner(final Configuration cfg, final Workflow wf,
      final Component splitter, final Class<? extends JoinBranches> clazz)
          throws BradatoException {
    ConfigurationReference ref = wf.get(splitter.getName());
    if (ref.getType() != StageType.SPLITTER) {
      throw new BradatoException(ConfigurationError.INVALID_COMPONENT_STAGE_TYPE,
          "Component %s must be declared using a <splitter> element; a <%s> element was used.",
          splitter.getName(), ref.getType());
    }

    // Add a joiner component.
    String joinerName = wf.getName() + "-" + splitter.getName() + "-joiner";
    Component joiner = cfg.addTemplate(joinerName, clazz);

    // Add a reference to the joiner component near where the splitter component is referenced.
    ConfigurationReference joinerRef = new ConfigurationReference(joinerName, StageType.DOCUMENT_TRANSFORMER);
    // The joiner sits directly after the splitter, so the split branches rejoin before the next
    // stage.
    wf.insertAfter(ref, joinerRef);

    String uri = String.format("node://%s", wf.getQualifiedName(joinerRef));
    joiner.addInputUri(uri);

    // Set the 'expectedJoiner' property on each component.
    splitter.setProperty("expectedJoiner", uri);
    joiner.setProperty("expectedJoiner", uri);

    return joiner;
  }


  /**
   * Determine which routing class the splitter's implementation derives from
   *
   * @param splitter
   * @return the super class, or null if none matches
   */
  private Class<? extends Stage> getSplitterParentClass(final Component splitter) {
    // null means the implementation derives from none of the routing classes.
    Class<? extends Stage> splitterParent = null;
    for (Class<? extends Stage> tmp : SPLITTER_CLASSES) {
      try {
        // forName is used only as a type check; any exception is taken to mean the class does not
        // derive from tmp.
        ReflectionUtils.forName(
            splitter.getImplementingClassName(), tmp);
        splitterParent = tmp;
        break;
      } catch (Exception e) {
        // must not be this type.  Loop again.
      }
    }
    return splitterParent;
  }


  // ---------------- dependencies ----------------

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public List getDependencies() {
    // Both of these modifiers must run first, so workflow maps and proxy workflows already exist
    // when splitters are resolved.
    return FeatureUtils.getDependencyList(WorkflowQueueMapReplacingFeature.class, ConvertRoutingMapToWorkflowMap.class);
  }

  @Override
  public void setRealizedDependencies(final SystemFeature model, final List realizedDeps) {
    // do nothing
  }
}
