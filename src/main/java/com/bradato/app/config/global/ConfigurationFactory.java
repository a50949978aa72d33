/*
 * Builds a Configuration from bradato XML files, property files and Spring bean files, and can
 * also turn components, workflows and services back into XML or HTML. The varargs configure splits
 * the given URIs by file name and loads property files first (environment-specific ones before
 * global ones), then configuration.xml, then topology-nodes.xml, then the rest. Each XML file is
 * resolved, checked against the already-loaded set, parsed with a per-thread validating SAXReader
 * and handed to configure(Document, ...). That method reads, in a fixed order, the project name,
 * property files, placeholders, Spring beans, imports (recursively), features, topology,
 * connectors, components, services, workflows and schemas. All results go into the shared
 * Configuration, whose loaded-file records persist across calls; the import rewriter and the
 * override flag change how later files are processed.
 */
package com.bradato.app.config.global;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.AieProject;
import com.bradato.app.config.BradatoEntityResolver;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationObject;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.InputEnabledConfigurationObject;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.app.config.modelutils.ConfigurationElementUtils;
import com.bradato.app.config.modelutils.ConnectorElement;
import com.bradato.app.config.modelutils.FeaturePersistence;
import com.bradato.app.config.modelutils.TopologyElement;
import com.bradato.app.config.modelutils.TransportElement;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.commandline.ConfigurationUtils;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.ContainerProperty;
import com.bradato.sdk.property.ListProperty;
import com.bradato.sdk.property.MapProperty;
import com.bradato.sdk.property.StringProperty;
import com.bradato.sdk.property.WorkflowMapProperty;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.schema.UserDefinedFieldDef;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLSerializer;
import com.bradato.util.XMLUtils;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.beanutils.PropertyUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

public class ConfigurationFactory {
    /**
     * Namespace URI given to the root element that getServicesConfigurationAsElement builds.
     */
    public static final String SERVICES_XSD_TYPE = "http://www.bradato.com/configuration/type/servicesType";
    
    private static final BradatoLogger log = BradatoLogger.getLogger(ConfigurationFactory.class);

    /**
     * Shared serializer that turns schema elements into Schema objects in configure(Document,
     * ...).
     */
    private static final XMLSerializer SERIALIZER = XMLSerializer.getInstance();

    /**
     * Hook applied to every import resource name and every file-properties location before it is
     * resolved; throwing BradatoException aborts the load.
     */
    public interface ImportRewriter {
        public String rewrite(String resource) throws BradatoException;
    }

    /**
     * Null means resource names and locations are resolved exactly as written.
     */
    private ImportRewriter importRewriter = null;

    /**
     * Target that every parsed element is written into; its loaded-file and loaded-property-file
     * records make a second load of the same URI through it fail or be skipped.
     */
    private final Configuration cfg;
    /**
     * When true, placeholder values in each parsed document are replaced through PsbProperties
     * before its elements are read; fixed at construction.
     */
    private final boolean replaceProperties;
    /**
     * When true, a redefined component, service or workflow replaces the earlier one instead of
     * raising an error.
     */
    private boolean automaticallyOverrideExistingComponents = false;

    public ConfigurationFactory(Configuration c) {
        // Placeholder replacement is on by default.
        this(c, true);
    }

    public ConfigurationFactory(Configuration c, boolean replaceProperties) {
        cfg = c;
        this.replaceProperties = replaceProperties;
    }

    /** Utility call to build a local-only Topology with a single local node.
     * @param includeStore whether a store server is configured
     * @return the local topology
     */
    public static final Topology configureLocalOnly(boolean includeStore) {
        // The marker subclass lets isDefaultLocalTopology recognise this topology later.
        Topology topo = new LocalTopology();
        // Store and perfmon ports are derived downward from the platform base port, e.g. base port
        // 16000 gives store 15970 and perfmon 15960.
        int bp = Platform.instance.baseport();
        Node defaultNode = new Node("local", IOUtils.localizedHost(null), bp);
        topo.addNode(defaultNode);
        topo.getBaseCluster().configureLocalOnly();
        // The store server model is only attached when requested; the perfmon model is always
        // attached.
        if(includeStore){
        	StoreStartupConfigurationModel sModel = new StoreStartupConfigurationModel();
        	sModel.setBaseport(bp-30);
        	topo.setStoreServerCfg(sModel);
        }
        PerfmonServerStartupConfigurationModel pmodel = new PerfmonServerStartupConfigurationModel();
        pmodel.setBaseport(bp-40);
        topo.setPerfmonServerCfg(pmodel);
        // Every node set holds the same single local node, so all roles run in one process
        // location.
        topo.addNodeSet(new NodeSet("admin", new Node[] {defaultNode}));
        topo.addNodeSet(new NodeSet("connectors", new Node[] {defaultNode}));
        topo.addNodeSet(new NodeSet("searchers", new Node[] {defaultNode}));
        NodeSet ingestion = new NodeSet("ingestion", new Node[] {defaultNode});
        // Only the ingestion node set gets an extra JVM argument, a garbage-collection pause
        // target.
        ingestion.getStartupCfg().setJvmArguments(ObjectUtils.newList("-XX:MaxGCPauseMillis=30000"));
        topo.addNodeSet(ingestion);
        // The defaults are looked up by name, so they must be set after the node sets are added.
        topo.setDefaultConnectorNodeSet(topo.getNodeSet("connectors"));
        topo.setDefaultIngestWorkflowNodeSet(topo.getNodeSet("ingestion"));
        topo.setDefaultQueryWorkflowNodeSet(topo.getNodeSet("searchers"));
        topo.setDefaultServiceNodeSet(topo.getNodeSet("*"));
        return topo;
    }
    
    public static final boolean isDefaultLocalTopology(Topology topo){
    	// LocalTopology is private to this class, so only a topology produced by
    	// configureLocalOnly, or a clone of one, passes this test.
    	return topo instanceof LocalTopology;
    }
    

    /**
     * Marker subclass of Topology; JAXB field access keeps it serializable, and clone narrows the
     * return type so copies keep the marker type.
     */
    @XmlType
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement
    private static final class LocalTopology extends Topology implements Cloneable{

		@Override
		public LocalTopology clone(){
			return (LocalTopology)super.clone();
		}
    	
    }

    /**
     * Applies one parsed file to cfg; level is the import depth, used for log indentation. Imports
     * are configured before this file's features, components, services and workflows, so
     * definitions here can override imported ones with override="true".
     */
    private void configure(Document doc, URI srcUri, int level) throws BradatoException {
        // first, look for a project level name:
        Attribute attr = (Attribute) doc.selectSingleNode("/bradato/configuration/@projectName");
        // The project name is read from any file type, blank values are ignored and a later file's
        // name replaces an earlier one.
        if (attr != null) {
            String appName = attr.getValue();
            if (!StringUtils.isBlank(appName)) {
                cfg.setApplicationName(appName);
            }
        }

        // A spring bean file is only registered and not read further, so the project name above is
        // the only bradato setting taken from it.
        if (doc.getRootElement().getName().equals("beans")) {
            log.trace("Adding spring bean file %s", srcUri);
            cfg.getSpringConfiguration().addSpringBeanFile(srcUri);
            return;
        } else if (!doc.getRootElement().getName().equals("bradato") && !doc.getRootElement().getNamespaceURI().startsWith("http://www.bradato.com/configuration")) {
            // Only accept bradato configuration files here.
            throw new BradatoException(ConfigurationError.GENERAL_ERROR,
                    "Configuration file %s is not an bradato or spring config file", srcUri);
        }

        // Property files must be read before placeholder replacement so that their values are
        // available to it.
        loadProperties(doc, srcUri, level + 1);

        // Replacement runs on the whole document before Spring beans, components and schemas are
        // read, so those see the substituted values.
        if (replaceProperties) {
            replacePlaceholderProperties(doc);
        }

        // old-style spring config:
        cfg.getSpringConfiguration().addBeansFromElement(srcUri, doc.selectNodes("/bradato/beans/*"));

        // new-style spring config:
        cfg.getSpringConfiguration().addBeansFromElement(srcUri,
                doc.selectNodes("/bradato/components/component/properties/container-property/*"));
        cfg.getSpringConfiguration().addBeansFromElement(srcUri,
                doc.selectNodes("/bradato/connectors/connector/scanner/properties/container-property/*"));
        cfg.getSpringConfiguration().addBeansFromElement(srcUri,
                doc.selectNodes("/bradato/connectors/connector/feeder/properties/container-property/*"));
        cfg.getSpringConfiguration().addBeansFromElement(srcUri,
                doc.selectNodes("/bradato/connectors/connector/resultListener/properties/container-property/*"));
        cfg.getSpringConfiguration().addBeansFromElement(srcUri,
                doc.selectNodes("/component/properties/container-property/*"));

        // Each import is rewritten, checked for existence, then loaded with level + 1; the
        // recursive call gets the rewritten name, which configure(URI, URI, int) resolves again
        // when relative. A file imported twice fails in configureUri.
        List<Element> imports = (List) doc.selectNodes("/bradato/imports/import");
        for (Element el : imports) {
            String res = el.attributeValue("resource");
            if (importRewriter != null) {
                res = importRewriter.rewrite(res);
            }
            URI resUri = Resources.getConfigResourceUri(res);
            if (resUri == null) {
                throw new BradatoException(ConfigurationError.GENERAL_ERROR,
                        "Resource %s referenced in %s could not be located", res, srcUri);
            }
            configure(srcUri, URI.create(res), level+1);
        }

        // Features are collected from any features element at any depth, not only under the root.
        for (Element elem : (List<Element>) (List) doc.selectNodes("//features/*")) {
			@SuppressWarnings("rawtypes")
			SystemFeatureContainer<SystemFeature> sfc = FeaturePersistence.instance.createSystemFeatureContainer(elem);
            cfg.addFeature(sfc);
            log.debug("Loaded feature: %s", sfc.getName());
        }

        // now that the bean factory is configured, configure the topology:
        TopologyElement.configureTopology(doc, srcUri, cfg);
        
        // Connectors get the override flag so they follow the same replace-or-fail rule as
        // components.
        ConnectorElement.configureConnectors(doc, cfg, automaticallyOverrideExistingComponents);
        TransportElement.configure(doc, cfg);
        ConfigurationElementUtils.configure(doc, cfg);
        
        // Components come both from the components list under bradato and from a document whose
        // root is a single component.
        List<Element> components = new ArrayList<Element>((List) doc.selectNodes("/bradato/components/component"));
        components.addAll((List) doc.selectNodes("/component"));
        for (Element el : components) {
            Component component = createComponent(el);

            // Don't implicitly overwrite an existing component unless override= is
            // specified or automaticallyOverrideExistingComponents is true
            Boolean override = Boolean.valueOf(el.attributeValue("override", "false"));
            component.setSourceUri(srcUri);
            String compName = component.getName();
            cfg.getComponentPalette().put(compName, component, override, automaticallyOverrideExistingComponents);
        }
        
		// Services are held as references in the admin workflow, which is created the first time a
		// file declares services.
		Workflow serviceWorkflow = cfg.getAdminWorkflow();
        if (serviceWorkflow == null) {
            serviceWorkflow = cfg.addWorkflow("admin");
        }
        List<Element> services = new ArrayList<Element>((List) doc.selectNodes("/bradato/services/service"));
        // Service declarations are accepted both without a namespace and in the root element's own
        // namespace.
        services.addAll(XMLUtils.selectNodesInNodeNamespace(doc, "/def:services/def:service"));
        for (Element el : services) {
        	String serviceName = el.attributeValue("name");
        	List<Element> elems = (List) el.selectNodes("*");
        	// Any child element on a service declaration is rejected as deprecated; components
        	// must be defined separately.
        	if(elems.size()>0){
        		throw new BradatoException(ConfigurationError.DEPRECATED_CONFIGURATION, "Property overriding on service declaration no longer supported, you must explicitly define a new component");
        	}
        	Boolean override = Boolean.valueOf(el.attributeValue("override", "false"));
        	// override="true" requires an earlier definition and removes it, so the existence
        	// check below then finds nothing and the service is added again.
        	if (override) {
        		ConfigurationReference existing = serviceWorkflow.get(serviceName);
        		if (existing == null) {
        			throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST,
        					"Service '%s' must be defined prior to overriding it.  "
        					+ "Remove override=\"true\" flag or re-order service definitions.",
        					serviceName);
        		}
        		log.trace("overriding existing service %s", serviceName);
        		serviceWorkflow.remove(serviceName);
        	}
        	// Without override, a second declaration of the same name fails unless automatic
        	// overriding is on, in which case the old one is removed first.
        	if (serviceWorkflow.get(serviceName) != null) {
        		if (!automaticallyOverrideExistingComponents) {
        			throw new BradatoException(ConfigurationError.COMPONENT_EXISTS,
        					"Service '%s' is already defined.  "
        					+ "You must add override=\"true\" to replace existing service.",
        					serviceName);
        		}
        		log.trace("auto overriding existing service %s", serviceName);
        		serviceWorkflow.remove(serviceName);
        	}
        	StageType type = StageType.fromXmlElement(el);
        	log.trace("  adding %s %s", type, serviceName);
        	serviceWorkflow.add(serviceName, type);
        }
        
        List<Element> flows = new ArrayList<Element>((List) doc.selectNodes("/bradato/workflows/workflow"));
        flows.addAll((List) doc.selectNodes("/workflow"));
        for (Element el : flows) {
        	// The workflow is built, and its errors raised, even when it is disabled.
        	Workflow wf = createWorkflow(el, srcUri);
        	boolean enabled = ObjectUtils.parseBoolean(el.attributeValue("enabled", "true"));
        	// enabled="false" removes any earlier workflow of that name and adds nothing, so a
        	// later file can switch off an imported workflow.
        	if (!enabled) {
        		cfg.removeWorkflow(wf.getName());
        	} else {
	        	Workflow existing = cfg.getWorkflow(wf.getName());
	            Boolean override = Boolean.valueOf(el.attributeValue("override", "false"));
	            // As with services, override="true" requires an existing workflow and removes it
	            // before the new one is added.
	            if (override) {
	            	if (existing == null) {
	    				throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST,
	    						"Workflow '%s' must be defined prior to overriding it.  "
	    						+ "Remove override=\"true\" flag or re-order workflow definition.",
	    						wf.getName());
	    			}
	            	log.trace("overriding existing workflow %s", wf.getName());
	            	cfg.removeWorkflow(wf.getName());
	            } else if (existing != null && automaticallyOverrideExistingComponents) {
	                // remove the old workflow if we're automatically overriding
	                cfg.removeWorkflow(wf.getName());
	            }
	        	cfg.addWorkflow(wf);
	        }
        }
        
        // Schemas come from schema elements under bradato or from a document whose root is a
        // schema.
        final List<Element> schemasElem = new ArrayList<Element>((List) doc.selectNodes("/bradato/schema"));
        schemasElem.addAll((List) doc.selectNodes("/schema"));
        for (Element el : schemasElem) {
            try {
                final Schema schema = (Schema) SERIALIZER.deserialize(el);
                boolean merge = ObjectUtils.parseBoolean(el.attributeValue("merge", "false"));
            	Schema curSchema = cfg.getSchema(schema.getName());
            	
            	// merge="true" needs an earlier schema of the same name and folds this one into
            	// it; otherwise the new schema replaces any existing one with a warning.
            	if (merge) {
            		if (curSchema == null) {
            			throw new BradatoException(ConfigurationError.SCHEMA_DOES_NOT_EXIST, "Merge is true but no existing schema with name %s was found", schema.getName());
            		}
            		mergeSchema(schema, curSchema, srcUri);
                	log.debug("Merged schema %s", schema.getName());
            	} else {
            		if (curSchema != null) {
            			log.warn(ConfigurationError.SCHEMA_EXISTS, "Replacing existing schema named %s, use merge=\"true\" to merge with existing", schema.getName());
            		}
            		cfg.addSchema(schema);
            	}
            	
                log.debug("Loaded schema %s", schema.getName());
            } catch (ClassNotFoundException cnfe) {
                // ignore
                log.ignoreException(cnfe);
            }
        }
    }

    /**
     * @return True if existing definitions for components will be silently overridden.
     */
    public boolean isAutomaticallyOverrideExistingComponents() {
		return automaticallyOverrideExistingComponents;
	}

    /**
     * Set this to true if you want existing components to be silently overridden.
     * @param automaticallyOverrideExistingComponents true to override existing definitions silently
     */
	public void setAutomaticallyOverrideExistingComponents(boolean automaticallyOverrideExistingComponents) {
		this.automaticallyOverrideExistingComponents = automaticallyOverrideExistingComponents;
	}

	/**
	 * Loads each file-properties entry under environment-properties; any other child element stops
	 * loading with a RuntimeException.
	 */
	private void loadProperties(Document doc, URI srcUri, int level) throws BradatoException {
        List<Element> filePropElements = (List) doc.selectNodes("/bradato/configuration/environment-properties/*");

        for (Element el : filePropElements) {
            // Look up the property file:
            URI location = null;
            if(el.getName().equals("file-properties")){
	            // A null location means the file was already loaded, so it is neither recorded
	            // again nor re-read.
	            location = loadPropertyFromElementLocation(srcUri, el);
	            if(location==null){
	            	continue;
	            }   
	            // The loaded-property-file map records the resolved URI against the location text
	            // as written.
	            cfg.getLoadedPropertyFiles().put(location, el.attributeValue("location"));
	            log.info("%s importing properties %s", getImportPrefix(srcUri, level), location);

	            // replace properties based on the loaded files:
	            if(replaceProperties){
	            	replacePlaceholderProperties((Element) doc.selectSingleNode("/bradato/configuration/environment-properties"));
	            }
            }else{
            	throw new RuntimeException("Unknown data type: "+el.getName());
            }
        }
    }
    /**
     * Returns the resolved URI of the element's location, or null when that file was already
     * loaded; a missing location attribute raises an error.
     */
    private URI loadPropertyFromElementLocation(URI srcUri, Element el)
			throws BradatoException {

		String location = el.attributeValue("location");
		if (importRewriter != null) {
			location = importRewriter.rewrite(location);
		}
		
		if (location == null) {
			throw new BradatoException(ConfigurationError.GENERAL_ERROR,
					"The 'location' attribute is required on the file-properties element in %s",
					srcUri);
		}

		return loadPropertyFile(location);
	}

    private URI loadPropertyFile(String file) throws BradatoException{
        // The name is resolved through Resources; an unresolvable name becomes null and makes the
        // overload below throw.
        return loadPropertyFile(Resources.getConfigResourceUri(file));
    }

    private URI loadPropertyFile(URI propertyFileUri) throws BradatoException{
        // Only file URIs are checked for existence on disk; other schemes are assumed readable
        // until PsbProperties reads them.
        if (propertyFileUri == null || (propertyFileUri.getScheme().equals("file") &&
                                        !new File(propertyFileUri.getPath()).exists())) {
            throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, "Property file %s could not be found",
                    propertyFileUri);
        }
        // Returning null tells callers to skip recording, which keeps a file referenced from
        // several places from being read twice.
        if (cfg.getLoadedPropertyFiles().containsKey(propertyFileUri)) {
            log.trace("Ignoring extra reference to already loaded property file %s", propertyFileUri);
            return null;
        }
        
        // A file tied to another environment is not read but its URI is still returned, so callers
        // record it as loaded and later references skip it too. For example, a file for
        // environment dev is skipped while the project environment is prod.
        String env = AieProject.getEnvironmentFromPath(propertyFileUri);
        if(env!=null && !Platform.instance.getProjectEnvironment().equals(env)){
        	log.info("Skipping property file %s because it is not for the current environment %s", propertyFileUri, Platform.instance.getProjectEnvironment());
        	return propertyFileUri;
        }
        
        // now we read in the property file.
        try {
            log.info("reading in properties from property file %s", propertyFileUri);
            // Any failure while reading is wrapped as a configuration error naming the file.
            PsbProperties.readProperties(propertyFileUri);
        } catch (Exception e) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR,
                                         e, "Error reading property file %s", propertyFileUri);
        }

        return propertyFileUri;
    }
	
	/**
	 * This utility method replaces all found placeholder properties with
	 * their corresponding values.
	 * @param doc The document to work on.
	 */
	public static void replacePlaceholderProperties(final Document doc) throws BradatoException {
		// Starts at the root element, so the skip rules in the element version apply to the whole
		// tree.
		replacePlaceholderProperties(doc.getRootElement());
	}

    /**
     * Replaces placeholders in an element's text and attributes and recurses into its children,
     * except where the rules below cut the walk short.
     */
    private static void replacePlaceholderProperties(final Element el) throws BradatoException {
        // Values inside workflows and connectors are left untouched
        if (el.getName().equals("workflows") || el.getName().equals("connectors")) {
            return;
        }
        // Inside components only input elements are processed: component/input below a components
        // element and input below a single component; all other component content keeps its raw
        // values.
        if (el.getName().equals("components") || el.getName().equals("component")) {
            List<Element> tmpEls = (List) el.selectNodes("component/input");
            for (Element tmp : tmpEls) {
                replacePlaceholderProperties(tmp);
            }
            tmpEls = (List) el.selectNodes("input");
            for (Element tmp : tmpEls) {
                replacePlaceholderProperties(tmp);
            }
            return;
        }
        // Text is replaced only when processing gives a non-empty result, so text that resolves to
        // an empty string keeps its original value.
        if (el.getText() != null) {
            String processed = PsbProperties.processValue(el.getText());
            if (processed != null && !processed.equals("")) {
                el.setText(PsbProperties.processValue(el.getText()));
            }
        }
        
        // Attributes are always replaced, even when the processed value is empty.
        for (final Attribute attr: el.attributes()) {
            attr.setValue(PsbProperties.processValue(attr.getValue()));
        }
        for (final Element childEl : el.elements()) {
            replacePlaceholderProperties(childEl);
        }
    } // replacePlaceholderProperties

    /**
     * Indents by two spaces per level above 1 before the URI, e.g. level 3 gives four spaces; a
     * null URI gives just the indent.
     */
    private static String getImportPrefix(URI srcUri, int level) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 1; i < level; ++i) {
            sb.append("  ");
        }
        if (srcUri != null) {
            sb.append(srcUri.toString());
        }
        return sb.toString();
    }

    /**
     * The URI is recorded as given before relative ones are resolved by path through Resources.
     */
    private void configure(URI parentFilename, URI srcUri, int level) throws BradatoException {
    	cfg.getOriginalconfigFiles().add(srcUri);
        URI configUri = srcUri.isAbsolute() ? srcUri : Resources.getConfigResourceUriSafely(srcUri.getPath());
        configureUri(parentFilename, configUri, level);
    }

    /**
     * Marks the URI as loaded before parsing, so an import cycle or a file listed twice fails here
     * instead of recursing without end.
     */
    public void configureUri(URI parentFilename, URI configUri, int level) throws BradatoException {
        if (cfg.getLoadedFiles().contains(configUri)) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR,
                    "Configuration file '%s' appears more than once in the configuration list.",
                    configUri);
        }
        cfg.getLoadedFiles().add(configUri);

        if (level == 1) {
            log.info("Loading configuration %s", configUri);
        } else {
            log.info("%s importing configuration %s", getImportPrefix(parentFilename, level), configUri);
        }

        // InputStreamReader without a charset decodes with the platform default; I/O and bad-path
        // errors become file-access errors.
        try (Reader reader = new InputStreamReader(configUri.toURL().openStream())) {
            configure(reader, configUri, level);
        } catch (IOException nfe) {
            throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, nfe,
                    "Configuration file %s not found.", configUri);
        } catch (IllegalArgumentException nfe) {
            throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, nfe,
                    "Configuration file %s not found, path invalid.", configUri);
        } finally {
            log.debug("Loaded configuration from %s", configUri);
        }
    }

	private static final String MAX_INSTANCES = "maxInstances";
	
    private static final String NUM_INSTANCES = "numInstances";

    public static final String COMPONENT_XSD_TYPE = "http://www.bradato.com/configuration/type/componentType";
    
    /**
     * Each thread gets its own reader, so parsing on several threads never shares one SAXReader;
     * each starts with the bradato entity resolver and schema validation on.
     */
    private static final ThreadLocal<SAXReader> saxReader = new ThreadLocal<SAXReader>(){

		@Override
		protected SAXReader initialValue() {
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(new BradatoEntityResolver());
            setSchemaValidation(reader, true);
			return reader;
		}
    	
    };
    
    /**
     * Turns both DTD-style validation and Xerces schema validation on or off, and maps the
     * configuration namespace to its schema.
     */
    private static void setSchemaValidation(SAXReader reader, boolean val) {
    	reader.setValidation(val);
    	try{
	    	reader.setFeature("http://apache.org/xml/features/validation/schema", val);
	    	// A root in the configuration namespace (dynamic.xml, ConfigurationUpgrade's output) is
	    	// checked by the schema declaring it there, whichever bradato-config.xsd its
	    	// xsi:schemaLocation names; a root in no namespace by bradato-config.xsd.
	    	reader.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
	    			BradatoEntityResolver.xsdUriPrefix + " " + BradatoEntityResolver.xsdUriPrefix + "/bradato-config-ns.xsd");
	    }catch(SAXException e){
	    	// A reader that rejects the feature or property fails with an unchecked exception.
	    	throw new RuntimeException(e);
	    }
    }
    
    /**
     * Use this method to disable or re-enable XML schema validation when using the ConfigurationFactory
     * @param val true to validate against the schema
     */
    public static void setSchemaValidation(boolean val){
    	setSchemaValidation(saxReader.get(), val);
    }
    
    /**
     * Parses and applies one file. Every exception except a parse error is wrapped again here, so
     * an error in a nested import carries one wrapper per import level.
     */
    private void configure(Reader reader, URI uri, int level) throws BradatoException {
        log.debug("Configuring from %s", uri);
        try {
            Document document = null;
            log.trace("Preparing to load configuration %s", uri);
            
			document = saxReader.get().read(reader);
			
			
			configure(document, uri, level);

        } catch (DocumentException dex) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, dex,
                                         "Configuration file %s not valid: %s", uri, dex.getMessage());
        } catch (Exception ex) {
            throw new BradatoException(ConfigurationError.GENERAL_ERROR, ex,
                                         "Attempting to parse bradato configuration %s", uri);
        }
    }

    /**
     * Configure the framework from the given files: property files first, then
     * configuration.xml, topology-nodes.xml and the remaining configuration files.
     * @param uris the configuration files
     */
    public void configure( URI... uris) throws BradatoException {
    	
    	// Files are grouped by file name; only one configuration.xml is kept, the last one seen.
    	ConfigurationFilesByType filesByType = separateFilesByType(uris);

    	if (filesByType.hasPropertiesFiles()) {
    		List<URI> sortedPropertyFiles = sortPropertyFiles(filesByType.getPropertiesFiles());
    		
    		for (URI uri : sortedPropertyFiles) {
    			// A null result means the file was already loaded; a skipped file for another
    			// environment is still recorded.
    			URI u = loadPropertyFile(uri);
    			if (u != null) {
    				cfg.getLoadedPropertyFiles().put(u, uri.getPath());
    			}
    		}
    	}

    	// process configuration.xml before the other configuration files
    	if (filesByType.hasConfigurationDotXml()) {
    		// A null parent URI with level 1 marks a top-level load in the log output.
    		configure((URI) null, filesByType.getConfigurationDotXml(), 1);
    	}

    	for (URI uri : filesByType.getTopologyNodesFiles()) {
    		configure((URI) null, uri, 1);
    	}

    	for (URI uri : filesByType.getOtherConfigurationFiles()) {
    		configure((URI) null, uri, 1);
    	}
    }
    
    /**
     * Puts environment-specific property files before global ones, keeping the given order within
     * each group. For example, [global.properties, env.properties] where only the second maps to
     * an environment becomes [env.properties, global.properties]. Null or empty input is returned
     * as is.
     */
    protected static List<URI> sortPropertyFiles(List<URI> files) {
    	if (files == null || files.size() == 0) {
    		return files;
    	}
    	List<URI> globalList = new ArrayList<>();
    	List<URI> envList = new ArrayList<>();
    	for (URI uri : files) {
    		String uriEnv = AieProject.getEnvironmentFromPath(uri);
			if (uriEnv == null) {
				globalList.add(uri);
			} else {
				envList.add(uri);
			}
			
		}
    	List<URI> list = new ArrayList<>();
    	list.addAll(envList);
    	list.addAll(globalList);
    	return list;
    }

    /**
     * Builds a Workflow from a workflow element without adding it to cfg; description, input and
     * stage-reference children are read in document order.
     */
    private Workflow createWorkflow(Element el, URI sourceUri) throws BradatoException {
    	String workflowName = el.attributeValue("name");
    	Workflow flow = new Workflow(workflowName);
    	flow.setSourceUri(sourceUri);
    	flow.setGenerated(false);
    	log.trace("adding workflow %s", workflowName);
    	String workflowType = el.attributeValue("type");
    	// The type is matched case-insensitively against WorkflowUse; an unknown value becomes an
    	// invalid-workflow-type error.
    	if (workflowType != null) {
    		try{
    			flow.setWorkflowUse(Workflow.WorkflowUse.valueOf(workflowType.toUpperCase()));
    		}catch(IllegalArgumentException iae){
    			throw new BradatoException(ConfigurationError.INVALID_WORKFLOW_TYPE, 
        				"The type '%s' for workflow '%s' is invalid.  Value must be 'query', 'response', or 'ingest'",
        				workflowType, flow.getName());
    		}
        }
    	String defaultNumInstances = el.attributeValue("defaultNumInstances");
    	if (defaultNumInstances != null) {
    		// A non-numeric defaultNumInstances throws NumberFormatException from parseInt.
    		flow.setDefaultNumInstances(Integer.parseInt(defaultNumInstances));
    	}
    	List<Element> transEls = (List) el.selectNodes("*");
    	for (Element transEl : transEls) {
    		String name = transEl.attributeValue("name");
    		String qualifiedName = transEl.getQualifiedName();
    		
    		if ("description".equals(qualifiedName)) {
    			flow.setDescription(transEl.getText());
    		} else if ("input".equals(qualifiedName)) {
    			parseInput(flow, transEl);
    		} else {
	    		StageType componentType = StageType.fromXmlElement(transEl);
	    		
	    		// disallow multiple uses of a component in a workflow with overriding props.
	    		if (transEl.hasContent() && componentType == StageType.SPLITTER) {
	    			List<String> usage = getComponentDefinitionUsage(cfg, name);
	
	    			// usage has one entry per reference, so a workflow being redefined may appear
	    			// several times; each of its entries is removed before the check.
	    			while (usage.contains(workflowName)) {
	    				usage.remove(workflowName);
	    			}
	    			
	    			if (usage.size() > 0 || flow.get(name) != null) {
	    				throw new BradatoException(ConfigurationError.DEPRECATED_CONFIGURATION,
	    						"Multiple uses of the same component with workflow property overrides is not supported.  "
	    						+ "Error found while checking component [%s].  Component used in %s.", name, usage.size() > 0 ? StringUtils.join(usage, ", ") : "this workflow multiple times");
	    			}
	    		}
	    		
	    		// References are enabled unless enabled="false", and a disabled subflow is
	    		// rejected after it is added.
	    		ConfigurationReference ref = flow.add(name, componentType);
	            log.trace("  adding component %s", name);
	            ref.setGenerated(false);
	            ref.setEnabled(Boolean.valueOf(transEl.attributeValue("enabled", "true")));
	            ref.setSourceUri(sourceUri);
	            if (ref.getType() == StageType.SUBFLOW && !ref.isEnabled()) {
    				throw new BradatoException(ConfigurationError.DEPRECATED_CONFIGURATION,
    						"Disabled subflows are not supported.");
	            }
    		}
    	}
    	return flow;
    }
    
    /**
     * Returns the names of the workflows that reference the named component,
     * skipping subflow references.
     * 
     * @param cfg the configuration to scan
     * @param componentName the component to look for
     * @return the names of the referencing workflows, empty for a blank name
     */
	public static final List<String> getComponentDefinitionUsage(Configuration cfg, String componentName) {
		// Returns one workflow name per matching reference, so a workflow using the component
		// twice appears twice.
		ArrayList<String> res = new ArrayList<String>();
		if (StringUtils.isBlank(componentName)) {
			return res;
		}
		for (Workflow wf : cfg.getWorkflows()) {
			for (ConfigurationReference ref : wf.getReferences()) {
				if (ref.getType() == StageType.SUBFLOW) {
					continue;
				}

				if (componentName.equals(ref.getName())) {
					res.add(wf.getName());
				}
			}
		}
		return res;
	}

	private void parseInput(InputEnabledConfigurationObject cc, Element input) {
        // The address is added as given, including null when the attribute is missing.
        cc.addInputUri(input.attributeValue("address"));
    }

    /**
     * Builds a Component from a component element without adding it to any palette; child elements
     * are matched by local name, so namespaced documents work too.
     */
    private Component createComponent(Element el) throws BradatoException {
        Component cc = new Component();
        cc.setEnabled(Boolean.valueOf(el.attributeValue("enabled", "true")));
        cc.setGenerated(false);
        cc.setName(el.attributeValue("name"));
        cc.setImplementingClassName(el.attributeValue("class"));
        Element descriptionElement = el.element("description");
        if (descriptionElement != null) {
            cc.setDescription(descriptionElement.getText());
        }
        List<Element> inputEls = (List) el.selectNodes("*[local-name()=\"input\"]");
        for (Element input : inputEls) {
            parseInput(cc, input);
        }
        
        // Only the first performance element is read; numInstances is kept as text and
        // maxInstances is parsed as an integer.
        List<Element> performance = (List) el.selectNodes("*[local-name()=\"performance\"]");
        if (performance != null && performance.size() > 0) {
            Element perfEl = performance.get(0);
            if (perfEl.attribute("numInstances") != null) {
            		cc.setNumInstances(perfEl.attributeValue("numInstances"));
            }
            if (perfEl.attribute("maxInstances") != null) {
                cc.setMaxInstances(Integer.parseInt(perfEl.attributeValue("maxInstances")));
            }
        }
        // Properties from every properties element are merged, and a name repeated anywhere on the
        // component raises a duplicate-name error.
        for (Element subel : (List<Element>) (List) el.selectNodes("*[local-name()=\"properties\"]")) {
        	List<AbstractProperty<?>> props = parsePropertyElement(cfg, subel, null, null);
        	for(AbstractProperty<?> prop : props){
	            String propName = prop.getName();
	            if (cc.getProperty(propName) != null) {
	                throw new BradatoException(ConfigurationError.DUPLICATE_NAME, "property [%s] declared more than once on component %s", propName, cc.getName());
	            }
	            cc.addProperty(prop);
        	}
        }
        return cc;
    }

    /** Make sure the properties specified in the XML exist and are writable on the class.
     * Single-valued property elements given for List properties are rewritten as lists.
     * @param clazz The bean class we're configuring
     * @param propertiesElements The &lt;property name=...&gt; elements from the xml file
     * @param name The name of the configured object, used in messages
     */
    @SuppressWarnings("unchecked")
    public static void validateComponentProperties(Class<?> clazz, List<Element> propertiesElements, String name) throws BradatoException {
        // Each named element must match a writable bean property of clazz; elements without a name
        // still add null to the list passed to the required-option check.
        if (propertiesElements == null) {
            return;
        }

        List<String> propNames = new ArrayList<String>();
        for (Element elem : propertiesElements) {
        	String propName = elem.attributeValue("name");
        	propNames.add(propName);
            if (propName == null) {
                // assume this is a container element (i.e. <properties>)
                continue;
            }
            boolean found = false;

            // Every descriptor is scanned for each element, so the write method of a matching
            // property is what decides writability and list handling.
            for (PropertyDescriptor d : PropertyUtils.getPropertyDescriptors(clazz)) {
                if (d.getName().equals(propName)) {
                    if (d.getWriteMethod() == null) {
                        throw new BradatoException(ConfigurationError.INVALID_PROPERTY_NAME, "[%s] is not a writable property for object %s of type %s", propName, name, clazz.getName());
                    }
                    found = true;
                    // Warn when the setter is deprecated
                    if (d.getWriteMethod().isAnnotationPresent(Deprecated.class)) {
                        log.warn(ConfigurationError.DEPRECATED_CONFIGURATION,
                                "The component %s of type %s is using a deprecated property %s.",
                                name, clazz.getName(), d.getName());
                    }
                    
                    // Migrate a single-valued property element to a list with one entry
                    if (List.class.isAssignableFrom(d.getWriteMethod().getParameterTypes()[0])) {
                    	// <property name="test" value="test" /> (old style)
                    	// <list name="test">  (new style)
                    	//   <entry value="test" />
                    	// </list>
                    	if (elem.getName().equals("property")) {
                    		// The element is rewritten in place, so later readers of the same XML
                    		// see the list form.
                    		elem.setName("list");
                    		Attribute attr = elem.attribute("value");
                    		// The value attribute is used when given; otherwise the element text.
                    		String value = attr != null ? attr.getValue() : null;
                    		if (attr != null) {
                    			elem.remove(attr);
                    		}
                    		if (StringUtils.isBlank(value)) {
                    			value = elem.getText();
                    		}
                    		// Clearing the text before adding the entry keeps the old text out of
                    		// the list element.
                    		elem.setText("");
                    		elem.addElement("entry").addAttribute("value", value);
                    		log.warn(ConfigurationError.DEPRECATED_CONFIGURATION,
                                    "The configuration for component [%s] of type %s is using a String instead of a List for property [%s].",
                                    name, clazz.getName(), d.getName());
                    	}
                    }
                }
            }
            if (!found) {
                throw new BradatoException(ConfigurationError.INVALID_PROPERTY_NAME, "[%s] is not a valid property for object %s of type %s", propName, name, clazz.getName());
            }
        }
        
        // check and make sure that all required options were set
        ConfigurationUtils.checkForRequiredOptions(clazz, propNames, true);
    }

    /**
     * Serializes a workflow's name, use, description, default instance count and references;
     * properties of the referenced components are not included.
     */
    public static final Element getWorkflowConfigurationAsElement(Workflow wf, Namespace namespace) {
        Element wfel = new DefaultElement("workflow", namespace);

        if (!wf.isMessageResultsEnabled()) {
            wfel.addComment("Generated: Message results are disabled");
        }

        wfel.addAttribute("name", wf.getName());
        wfel.addAttribute("type", wf.getWorkflowUse().toString().toLowerCase());
        if (StringUtils.isNotBlank(wf.getDescription())) {
        	wfel.addElement("description").setText(wf.getDescription());
        }
        // A default instance count of -1 is left out of the output.
        if (wf.getDefaultNumInstances() != -1) {
        	wfel.addAttribute("defaultNumInstances", Integer.toString(wf.getDefaultNumInstances()));
        }
        
        for (ConfigurationReference ref : wf.getReferences()) {
        	String type;
        	// Known stage types map to their element names; every other type is written as a stage
        	// element.
        	switch (ref.getType()) {
        	case SUBFLOW:
        		type = "subflow";
        		break;
        	case DOCUMENT_TRANSFORMER :
        		type = "documentTransformer";
        		break;
        	case RESPONSE_TRANSFORMER :
        		type = "responseTransformer";
        		break;
        	case QUERY_TRANSFORMER:
        		type = "queryTransformer";
        		break;
        	case SPLITTER:
        		type = "splitter";
        		break;
        	default:
            	type = "stage";
            	break;
        	}
        	Element sel = wfel.addElement(type);
        	sel.addAttribute("name", ref.getName());
        }

        return wfel;
    }

    /**
     * Return a string composed of properly escaped html that contains the XML
     * configuration of the given component.
     *
     * @return A string, or an empty string for subflow references
     */
    public static String getConfigurationAsHTML(Configuration cfg, ConfigurationReference ref) {
        // Subflow references have no component template, so they produce an empty string.
        if (ref.getType() == StageType.SUBFLOW) {
            return "";
        }
        Component cc = cfg.getTemplate(ref.getName());
        return getConfigurationAsHTML(cc);
    }

    public static String getConfigurationAsHTML(ConfigurationObject cc) {
        String html;
        // Any object that is not a Workflow is cast to Component, so another type raises
        // ClassCastException.
        if (cc instanceof Workflow) {
            html = getConfigurationAsString((Workflow) cc);
        } else {
            html = getConfigurationAsString((Component) cc);
        }

        // Escapes greater-than, less-than and double quotes so the XML can be shown as text in a
        // page.
        return html.replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
    }

    public static String getConfigurationAsString(Workflow wf) {
    	return XMLUtils.prettyPrint(getWorkflowConfigurationAsElement(wf, null));
    }

    public static String getConfigurationAsString(Component cc) {
        return XMLUtils.prettyPrint(getConfigurationAsElement(cc));
    }

    /**
     * Any object that is not a Component is treated as a Workflow.
     */
    public static Element getConfigurationAsElement(ConfigurationObject co) {
        if (co instanceof Component) {
            return getConfigurationAsElement((Component) co, null);
        }

        return getWorkflowConfigurationAsElement((Workflow) co, null);
    }

    /**
     * Writes the inverse of createComponent: name, class, description, performance, inputs, output
     * and properties.
     */
    public static Element getConfigurationAsElement(Component cc, Namespace namespace) {
        Element mainel = new DefaultElement("component", namespace);
        mainel.addAttribute("name", cc.getName());
        mainel.addAttribute("class", cc.getImplementingClassName());

        if (cc.getDescription() != null) {
            Element descElem = mainel.addElement("description");
            descElem.setText(cc.getDescription());
        }

        Element perfElem = mainel.addElement("performance");
        // numInstances is stored as text; it is written unless it is null or parses to 0, and
        // non-numeric text throws NumberFormatException.
        if (cc.getNumInstances() != null && Integer.parseInt(cc.getNumInstances()) != 0) {
            perfElem.addAttribute("numInstances", String.valueOf(cc.getNumInstances()));
        }

        if (cc.getMaxInstances() != Component.MAX_POSSIBLE_INSTANCES) {
            perfElem.addAttribute("maxInstances", String.valueOf(cc.getMaxInstances()));
        }

        // The performance element is dropped when neither count was written, e.g. numInstances "0"
        // with the maximum instance count at its limit.
        if (perfElem.attributeCount() == 0) {
            perfElem.detach();
        }
        for (String uri : cc.getInputUris()) {
            Element el = mainel.addElement("input");
            el.addAttribute("address", uri);
        }
        if (cc.getOutputUri() != null) {
            Element el = mainel.addElement("output");
            el.addAttribute("address", cc.getOutputUri());
        }
        if (cc.getProperties() != null && !cc.getProperties().isEmpty()) {
            Element propsEl = mainel.addElement("properties");
            for (AbstractProperty<?> prop : cc.getProperties().values()) {
                prop.toXml(propsEl);
            }
        }

        return mainel;
    }
    
    @SuppressWarnings("unchecked")
	private static void parsedPropertyAdd(List<AbstractProperty<?>> mainList, Map<String, AbstractProperty<?>> map, List<AbstractProperty<?>> sublist, AbstractProperty<?> prop) throws BradatoException  {
		if(map!=null){
			String propName = prop.getName();
			if (map.get(propName) != null) {
				throw new BradatoException(ConfigurationError.DUPLICATE_NAME, "property [%s] declared more than once", propName);
			}
			map.put(propName, prop);
		}else if(sublist!=null){
			sublist.add(prop);
		}else{
			mainList.add(prop);
		}
	}

	/**
	 * Parses one property element by its name and returns the top-level properties it produced.
	 * Nested calls pass the parent map or list, so their results land in that container and the
	 * returned list is empty; for example, a map named m holding a property a with value 1 yields
	 * one MapProperty m containing a.
	 */
	public static List<AbstractProperty<?>> parsePropertyElement(Configuration cfg, Element el, Map<String, AbstractProperty<?>> map, List<AbstractProperty<?>> inList) throws BradatoException {
		if (el == null) {
            return null;
        }
        ArrayList<AbstractProperty<?>> res = new ArrayList<>();
        // For scanner, feeder and resultListener, a class attribute becomes a String property such
        // as scannerClass, and child elements become a map such as defaultScannerProperties; both
        // go straight into the result.
        if(el.getName().equals("scanner") || el.getName().equals("feeder") || el.getName().equals("resultListener")){
        	// becomes a <name>Class property and a default<Name>Properties map
        	
        	if(el.attributeValue("class")!=null){
        		res.add(new StringProperty(el.getName()+"Class", el.attributeValue("class")));
        	}
        	if(el.elements().size()>0){
        		// manual bean
        		MapProperty<AbstractProperty<?>> mp = new MapProperty<>("default"+StringUtils.capitalize(el.getName())+"Properties");
        		for(Element subel : el.elements()){
        			parsePropertyElement(cfg, subel, mp.getValue(), null);
        		}
        		res.add(mp);
        	}
        }else if (el.getName().equals("container-property")) {
            // Inner bean definitions are registered with the Spring configuration;
            // the property itself only keeps the reference.
            String name = el.attributeValue("name");
            String refName = el.attributeValue("reference");
            try {
                // Inner bean definitions are registered with no source URI, so a Configuration
                // must be available to receive them.
                if (el.elements().size() > 0) {
                    // assume that we have an inner bean anyway
                    if (cfg == null) {
                        throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "container-property with an inner bean definition defined in a context where the Configuration was not available");
                    }
                    cfg.getSpringConfiguration().addBeansFromElement((URI) null, el.elements());
                }
                if (refName == null) {
                    refName = el.attributeValue("reference");
                }

                parsedPropertyAdd(res, map, inList, new ContainerProperty(name, refName));
                
            } catch (IllegalArgumentException ie) {
                throw new IllegalArgumentException("Error setting property " + name +
                        " with reference " + refName, ie);
            }
        } else if (el.getName().equals("workflowQueueMap")) {
            WorkflowMapProperty app = new WorkflowMapProperty(el.attributeValue("name"));
			app.setValue(parseWorkflowQueueMap(el));
			parsedPropertyAdd(res, map, inList, app);
        } else if (el.getName().equals("map")) {
        	String name = el.attributeValue("name");
        	MapProperty<AbstractProperty<?>> mp = new MapProperty<>(name);
        	for (Element subel : el.elements()) {
        		parsePropertyElement(cfg, subel, mp.getValue(), null);
        	}
        	parsedPropertyAdd(res, map, inList, mp);
        } else if (el.getName().equals("list")) {
        	String name = el.attributeValue("name");
        	ListProperty<AbstractProperty<?>> lp = new ListProperty<>(name, new ArrayList<>());
        	for (Element subel : el.elements()) {
        		parsePropertyElement(cfg, subel, null, lp.getValue());
        	}
        	parsedPropertyAdd(res, map, inList, lp);
        } else if (el.getName().equals("entry")) {
        	// Entries have no name; the value attribute is used unless blank, in which case the
        	// element text is used.
        	String val = el.attributeValue("value");
            if (StringUtils.isBlank(val)) {
                val = el.getText();
            }
            parsedPropertyAdd(res, map, inList, new StringProperty(null, val));
		} else if (el.getName().equals("property")) {
            // As with entries, a blank value attribute falls back to the element text.
            String name = el.attributeValue("name");

            String value = el.attributeValue("value");
            if (StringUtils.isBlank(value)) {
                value = el.getText();
            }
            
            parsedPropertyAdd(res, map, inList, new StringProperty(name, value));
        } else if(el.getName().equals("properties")){
        	// A properties wrapper passes the same map and list down and collects its children's
        	// results.
        	for (Element subel : el.elements()) {
        		res.addAll(parsePropertyElement(cfg, subel, map, inList));
	        }
        }else{
        	// Any unknown element name stops parsing with an unchecked exception.
        	throw new UnsupportedOperationException(String.format("Property element type of %s not supported", el.getName()));
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    private static com.bradato.platform.transformer.WorkflowQueueMap parseWorkflowQueueMap(Element el) throws BradatoException {
        WorkflowQueueMap res = new WorkflowQueueMap();
       
        if (el == null) {
            return res;
        }

        List<Element> wfElems = (List) el.selectNodes("./*[local-name()=\"if\"]");
        for (Element wfElem : wfElems) {
            String val = wfElem.attributeValue("value");
            // The queue is parsed before the value check, so a bad destination is reported ahead
            // of a missing value.
            WorkflowQueue queue = parseQueue(wfElem);
            if (val == null) {
            	throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "You must specify a value to match on: " + wfElem.asXML());
            }
            res.put(val, queue);
        }

        Element elseElem = (Element) el.selectSingleNode("././*[local-name()=\"else\"]");

        if (elseElem != null) {
            String elseWorkflow = elseElem.attributeValue("workflow");
            // The else element must carry a workflow attribute even though name children are also
            // read into its queue.
            if (elseWorkflow == null) {
            	throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "You must specify the 'workflow' attribute on: " + elseElem.asXML());
            }
            res.setDefaultWorkflowQueue(parseQueue(elseElem));
        }

		return res;
    }
    
    /**
     * Builds a queue whose destinations are the trimmed name children followed by the
     * comma-separated workflow attribute.
     */
    private static WorkflowQueue parseQueue(Element elem) {
        WorkflowQueue queue = new WorkflowQueue();
        
        if (elem == null) {
            return queue;
        }
        
        // Routing is immediate unless routeImmediately="false"; remote defaults to false.
        queue.setRouteImmediately(Boolean.valueOf(elem.attributeValue("routeImmediately", String.valueOf(true))));
        queue.setRemote(Boolean.valueOf(elem.attributeValue("remote", String.valueOf(false))));
        List<Element> wfElems = (List) elem.selectNodes("././*[local-name()=\"name\"]");
        for (Element wfElem : wfElems) {
            String destination = wfElem.getTextTrim();
            // A dot would address a component inside a workflow, which queue destinations may not
            // do.
            if (destination.contains(".")) {
                throw new IllegalArgumentException("WorkflowQueueMap entires can not " +
                        "directly to a component inside a workflow: " + destination);
            }
            queue.append(destination);
        }
        
        // Empty segments are skipped, so "a,,b" gives a and b; segments are not trimmed, so "a, b"
        // keeps the leading space on the second.
        for (String destination : elem.attributeValue("workflow", "").split(",")) {
            if (destination.length() > 0) {
                if (destination.contains(".")) {
                    throw new IllegalArgumentException("WorkflowQueueMap entires can not " +
                            "directly reference a component inside a workflow: " + destination);
                }
                queue.append(destination);
            }
        }
        return queue;
    }
    
    /**
     * Returns the value of the first WorkflowMapProperty in the component's property iteration
     * order, or null when there is none.
     */
    public static WorkflowQueueMap findWorkflowQueueMap(Configuration cfg, Component cc) throws BradatoException {
        if (cc.getProperties() == null) {
            return null;
        }
        
        for (AbstractProperty<?> prop : cc.getProperties().values()) {
            if (prop instanceof WorkflowMapProperty) {
                return (WorkflowQueueMap) ((WorkflowMapProperty)prop).getValue();
            }
        }
        return null;
    }

    public void setImportRewriter(ImportRewriter importRewriter) {
        this.importRewriter = importRewriter;
    }

    public ImportRewriter getImportRewriter() {
        return importRewriter;
    }

    /**
     * Each static entry point builds a new factory with placeholder replacement on, no import
     * rewriter and automatic overriding off.
     */
    public static void configure(Configuration configuration, URI ... bradatoCfgUris) throws BradatoException {
        ConfigurationFactory fac = new ConfigurationFactory(configuration);
        fac.configure(bradatoCfgUris);
    }

    public static void configure(Configuration configuration, Reader reader, URI uri, int level) throws BradatoException {
        ConfigurationFactory fac = new ConfigurationFactory(configuration);
        fac.configure(reader, uri, level);
    }

    public static void configure(Configuration configuration, Document doc, URI srcUri, int level) throws BradatoException {
        ConfigurationFactory fac = new ConfigurationFactory(configuration);
        fac.configure(doc, srcUri, level);
    }

    public static Component configureComponent(Element el) throws BradatoException {
        // The throwaway configuration absorbs any inner bean definitions from container
        // properties, so they are not kept anywhere else.
        ConfigurationFactory fac = new ConfigurationFactory(new Configuration("tmp"));
        return fac.createComponent(el);
    }

    public static Workflow configureWorkflow(Configuration sourceCfg, Element rootElement, URI srcUri) throws BradatoException {
        // sourceCfg is only consulted for the splitter-usage check; the workflow is returned
        // without being added.
        ConfigurationFactory fac = new ConfigurationFactory(sourceCfg);
        return fac.createWorkflow(rootElement, srcUri);
    }

    /**
     * Folds src into dest: its fields replace same-named ones with a log message, its user-defined
     * fields and properties are added, and its default search field wins only when non-blank.
     */
    public static void mergeSchema(final Schema src, final Schema dest, URI srcUri) {
        for (final SchemaField field : src) {
            if (dest.containsField(field.getName())) {
                log.info("Field [%s] in schema [%s] is being replaced by a schema from a later configuration resource: %s",
                        field.getName(), src.getName(), srcUri);
            }
            dest.addField(field);
        }

        for (UserDefinedFieldDef udf : src.getUserDefinedFields()) {
            dest.addUserDefinedField(udf);
        }
        
        dest.getProperties().putAll(src.getProperties());

        if (!StringUtils.isBlank(src.getDefaultSearchField())) {
            dest.setDefaultSearchField(src.getDefaultSearchField());
        }
    }

	
	/**
	 * Lists each component name in the admin workflow as a service element.
	 */
	public static Element getServicesConfigurationAsElement(Configuration cfg) {
		Element el = new DefaultElement(new QName("services", new Namespace("", SERVICES_XSD_TYPE)));
		for (String n : cfg.getAdminWorkflow().getComponentNames()) {
			Element svcEl = el.addElement("service");
			svcEl.addAttribute("name", n);
		}
		return el;
	}

    /**
     * Utility class to separate the given URIs by type into the following groups:
     * <ul>
     *   <li>configuration.xml</li>
     *   <li>properties files</li>
     *   <li>topology-nodes.xml</li>
     *   <li>other xml configuration files</li>
     * </ul>
     *
     * @param uris the files to separate
     */
	public static ConfigurationFilesByType separateFilesByType(URI[] uris) {
		return new ConfigurationFilesByType(uris);
	}

	/**
	 * This class maintains lists of the uris in different categories.  There is also direct getter access for
	 * configuration.xml, since only one is kept.
	 */
	public static class ConfigurationFilesByType{
    	
    	/**
    	 * Holds only the last configuration.xml passed in.
    	 */
    	private URI configurationDotXml;
    	private final List<URI> propertiesFiles = new ArrayList<>();
    	private final List<URI> topologyNodesFiles = new ArrayList<>();
    	private final List<URI> otherConfigurationFiles = new ArrayList<>();
    	
    	public ConfigurationFilesByType(URI[] files) {
    		for (URI file : files) {
    			// Opaque URIs have no path, so their scheme-specific part is used; backslashes are
    			// normalized so Windows-style paths split on the last separator.
    			String path = file.getPath() != null ? file.getPath() : file.getSchemeSpecificPart();
    			String normalizedPath = path.replace('\\', '/');
    			String fileName = StringUtils.substringAfterLast(normalizedPath, "/");
    			// Categories are tested in this order: configuration.xml, any .properties file,
    			// topology-nodes.xml, then everything else.
    			if ("configuration.xml".equals(fileName)) {
    				configurationDotXml = file;
    			} else if (fileName != null && fileName.endsWith(".properties")) {
    				propertiesFiles.add(file);
    			} else if ("topology-nodes.xml".equals(fileName)) {
    				topologyNodesFiles.add(file);
    			} else {
    				otherConfigurationFiles.add(file);
    			}
    		}
    	}

		public boolean hasConfigurationDotXml() {
			return configurationDotXml != null;
		}

		public URI getConfigurationDotXml() {
			return configurationDotXml;
		}

		public boolean hasPropertiesFiles() {
			return propertiesFiles.size() > 0;
		}

		public List<URI> getPropertiesFiles() {
			return propertiesFiles;
		}
		
		public List<URI> getOtherConfigurationFiles(){
			return otherConfigurationFiles;
		}

		public List<URI> getTopologyNodesFiles() {
			return topologyNodesFiles;
		}

	}

}
