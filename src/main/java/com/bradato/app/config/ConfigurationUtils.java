package com.bradato.app.config;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.Bradato;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.WorkflowDistributionScheme;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.connector.Scanner;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.component.Stage;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

public class ConfigurationUtils {
    public static final String LICENSE_PROP = "license";
    
    /**
     * Adds a new top-level connector definition for the given class.
     * 
     * @param cfg The configuration to add to.
     * @param name The name of the new connector definition.
     * @param clazz The scanner class to add.
     * 
     * @return The new connector definition.
     * 
     * @throws BradatoException Thrown if the definition could not be created.
     */
    public static ConnectorDefinition add(Configuration cfg, String name, Class<? extends Scanner> clazz) throws BradatoException {
        ConnectorDefinition def = new ConnectorDefinition();
        def.setName(name);
        def.setScannerClass(clazz.getName());
        cfg.addConnector(def);
        return def;
    }

    /**
     * Replaces the reference to the current component in the workflow with a reference to the
     * replacement component, keeping the reference type.
     * @param cfg The configuration for the application.
     * @param wf The workflow that the current component is in.
     * @param current The name of the component to replace.
     * @param replacement The name of the component to replace with.
     * @param moveInputs If true then all of the current component's inputs (and its output, if set) will be moved to the replacement.
     * 
     * @throws BradatoException Thrown if current is not in the associated workflow, or if a template
     * for either component is missing when moving inputs.
     */
    public static void replace(Configuration cfg, Workflow wf, String current, String replacement, boolean moveInputs) throws BradatoException {
        ConfigurationReference curRef = wf.get(current);
        if(curRef == null) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, "Component %s is not part of workflow %s", current, wf.getName());
        }
        if(moveInputs) {
            Component cur = cfg.getTemplate(current);
            Component rep = cfg.getTemplate(replacement);
            if(cur == null) {
              throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "No template defined for component %s", current);
            }
            if(rep == null) {
                throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "No template defined for component %s", replacement);
            }
            // Inputs are collected first and removed in a second loop, so the component's input
            // list is not changed while it is being iterated.
            List<String> toRemove = new ArrayList<String>();
            for(String uri : cur.getInputUris()) {
                rep.addInputUri(uri);
                toRemove.add(uri);
            }
            for(String uri : toRemove) {
                cur.removeInput(uri);
            }
            // A null output on the current component leaves the replacement's output unchanged.
            if(cur.getOutputUri() != null) {
                rep.setOutputUri(cur.getOutputUri());
            } 
        }
        // The replacement keeps the original reference's stage type, whatever the replacement
        // component's own class is.
        wf.replace(current, new ConfigurationReference(replacement, curRef.getType()));
    }
    
    /**
     * Adds a new transformer component to the workflow and the configuration.
     * 
     * @param cfg The configuration to add to.
     * @param wf The workflow to add the transformer to.
     * @param name The name of the transformer component.
     * @param stageType The type of transformer.
     * @param clazz The class of the transformer.
     * 
     * @return The new transformer object.
     * 
     * @throws BradatoException Thrown if the transformer cannot be added. 
     */
    private static Component addTransformer(Configuration cfg, Workflow wf, String name,  StageType stageType, Class<? extends Stage> clazz) throws BradatoException {
        // The workflow reference is added first and removed again if the template cannot be added,
        // so a failure does not leave a reference with no template.
        ConfigurationReference ref = wf.add(name, stageType);
        try {
            return cfg.addTemplate(name, clazz);
        } catch(BradatoException ae) {
            wf.remove(ref);
            throw ae;
        }
    }
    
    public static Component addStage(Configuration cfg, Workflow wf, String name, Class<? extends Stage> clazz) throws BradatoException {
        return addTransformer(cfg, wf, name, StageType.STAGE, clazz);
    }
    
    public static Component addSplitter(Configuration cfg, Workflow wf, String name, Class<? extends Stage> clazz) throws BradatoException {
        return addTransformer(cfg, wf, name, StageType.SPLITTER, clazz);
    }
    
    public static Component addDocumentTransformer(Configuration cfg, Workflow wf, String name, Class<? extends Stage> clazz) throws BradatoException {
        return addTransformer(cfg, wf, name, StageType.DOCUMENT_TRANSFORMER, clazz);
    }
    
    public static Component addQueryTransformer(Configuration cfg, Workflow wf, String name, Class<? extends Stage> clazz) throws BradatoException {
        return addTransformer(cfg, wf, name, StageType.QUERY_TRANSFORMER, clazz);
    }
    
    public static Component addResponseTransformer(Configuration cfg, Workflow wf, String name, Class<? extends Stage> clazz) throws BradatoException {
        return addTransformer(cfg, wf, name, StageType.RESPONSE_TRANSFORMER, clazz);
    }
    
    public static List<Component> getComponents(Configuration cfg, Workflow wf) {
        List<Component> list = new ArrayList<Component>();
        for(ConfigurationReference ref : wf.getReferences()) {
            // The list can hold null for references with no template, such as subflows.
            list.add(cfg.getTemplate(ref.getName()));
        }
        return list;
    }
    
    public static String prettyPrintRouting(Configuration cfg) {
        StringBuilder sb = new StringBuilder(cfg.getApplicationName());
        for(Workflow wf : cfg.getWorkflows()) {
            sb.append("\nwf:").append(wf.getName()).append(" type=").append(wf.getTypeAsString());
            for(String uri : wf.getInputUris()) {
              sb.append("\n  inputUri:").append(uri);
            }
            for(ConfigurationReference ref : wf.getReferences()) {
              sb.append("\n  ").append(ref.getType().toString().toLowerCase()).append(":").append(ref.getName());
              // Subflow references have no component template, so they are skipped to avoid a null
              // lookup.
              if(ref.getType() != StageType.SUBFLOW) {
                  Component comp = cfg.getTemplate(ref.getName());
                  for(String uri : comp.getInputUris()) {
                    sb.append("\n    inputUri:").append(uri);
                  }
              }
            }
        }
        for(WorkflowLocation wl : cfg.getTopology().getWorkflowLocations()) {
            sb.append("\nwfLoc:").append(wl.getWorkflowName()).append(" scheme=").append(wl.getSchemeName()).append(" nodeset=").append(wl.getNodeSet().toString());
        }
        return sb.toString();
    }
    
    @com.bradato.util.SuppressWarnings("NP_ALWAYS_NULL") // All the null return statements.
    public static final ReadOnlyLicense checkLicense() {
        try {
            String licenseLocation = PsbProperties.getProperty(LICENSE_PROP);
            URI licenseLocationUri = null;
            // A blank property falls back to the default license file in the config resources.
            if(StringUtils.isBlank(licenseLocation)) {
                licenseLocationUri = Resources.getConfigResourceUri("bradato.license");
            } else {
                licenseLocationUri = IOUtils.toUri(licenseLocation);
            }
            if(licenseLocationUri == null) {
                // The message names one directory when project and home are the same, and both
                // otherwise.
                if(Bradato.getProject().equals(Bradato.getHome())) {
                    throw new BradatoException(ConfigurationError.INVALID_LICENSE, "License file not found in %s%sconf", Bradato.getHome(), File.separator);
                } else {
                    throw new BradatoException(ConfigurationError.INVALID_LICENSE, "License file not found in either %s%sconf or %s%sconf", Bradato.getProject(), File.separator, Bradato.getHome(), File.separator);
                }
            }
            return LicenseUtils.parseLicense(licenseLocationUri);    
        } catch(Exception ae) {                            
          System.out.println("\n");
          System.out.println("Licensing error: " + ae.getMessage());
          System.out.println("Please contact sales@licensing.example for a new license.");
          System.out.println("\n");
        }
        return null;
    }

    /**
     * @param changes A list of changes made to a configuration.
     * @return Whether or not any of the changes would or should cause dynamic mule changes. 
     * Note that connector changes and changes to description properties alone are ignored.
     */
    public static final boolean requiresDynamicMuleChanges(List<ConfigurationChangeSet<?>> changes) {
      for(ConfigurationChangeSet<?> cs : changes) {
          // Connector changes never require dynamic changes, whatever they modify.
          if(cs.getType() == ConnectorDefinition.class || cs.getType() == ConnectorLocation.class) {
              continue;
          }
          if(cs.isModification() && (cs.getType() == Workflow.class || cs.getType() == Component.class)) {
              // Copies are compared with their descriptions cleared, so an edit that changes only
              // the description is ignored without changing the original objects.
              ConfigurationObject oldObj = ((ConfigurationObject)cs.getOld()).clone();
              ConfigurationObject newObj = ((ConfigurationObject)cs.getNew()).clone();
              oldObj.setDescription(null);
              newObj.setDescription(null);
              if(oldObj.equals(newObj)) {
                  continue; // Only description was changed ...
              }
          }
          // Any other change, including additions and removals, counts as requiring changes.
          return true;
      }
      return false;
  }

    /**
     * Convenience routine to get the WorkflowDistributionScheme for a given WorkflowLocation.
     * 
     * @param context   Application context used for Spring bean lookups.
     * @param dstLoc    The destination workflow location.
     * @return          WorkflowDistributionScheme for the distribution scheme specified in the workflow location.
     * @throws BradatoException Thrown if there is no such distribution.
     */
    public static final WorkflowDistributionScheme getWorkflowDistributionScheme(
            ApplicationContext context, WorkflowLocation dstLoc) throws BradatoException {
        WorkflowDistributionScheme retval;
        try
        {
            retval = context.getBean(dstLoc.getSchemeName(), WorkflowDistributionScheme.class);
        }
        catch (NoSuchBeanDefinitionException ex)
        {
            throw new BradatoException(ConfigurationError.UNKNOWN_DISTRIBUTION_SCHEME, 
                    "Distribution scheme '%s' for workflow %s is unknown, it must be registered as a Spring bean",
                    dstLoc.getSchemeName(), dstLoc.getWorkflowName());
        }
        return retval;
    }
    
    
    public static File getDynamicSpringDirectory() throws BradatoException {
      // The directory sits under the data directory and is created on demand; creation failures
      // are reported with its absolute path.
      File beandir = new File(Bradato.getInstance().getDataDirectory(), "dynbeans");
      try {
        FileUtils.createDirectory(beandir);
      } catch (IOException e) {
        throw new BradatoException(PlatformError.FAILED_MKDIR, e, "Could not create dynamic bean directory %s", beandir.getAbsolutePath());
      }
	  return beandir;
  }
}
