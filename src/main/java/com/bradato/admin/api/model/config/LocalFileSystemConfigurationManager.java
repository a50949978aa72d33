/*
 * Loads a Configuration from the given resources, optionally starting from a local-only topology,
 * and layers a dynamic.xml file on top when that file exists. Change sets passed to save are
 * turned by buildDocument into one XML document, routed by their type into components, workflows,
 * topology layout and connectors sections, and written over the dynamic file. The constructor
 * passes null to the superclass, so load must run before the inherited configuration accessors
 * return anything. A standalone performance monitor is created with the manager, started when the
 * root context is requested and closed on shutdown.
 */
package com.bradato.admin.api.model.config;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationObject;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.app.config.modelutils.ConnectorElement;
import com.bradato.app.config.modelutils.TopologyElement;
import com.bradato.platform.perfmon.integration.StandalonePerformanceMonitor;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.Collection;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.springframework.context.support.GenericApplicationContext;

/**
 * {@link ConfigurationManager} implementation that performs all
 * configured operations locally and persists the changes to a config server
 * compatible dynamic.xml file
 *
 */
public class LocalFileSystemConfigurationManager extends NonDynamicConfigurationManager {
	
	private static final BradatoLogger log = BradatoLogger.getLogger(LocalFileSystemConfigurationManager.class);

	/**
	 * File that save overwrites and load reads back; it may not exist yet, and then load uses only
	 * the given resources.
	 */
	private final File dynamicXmlLocation;
	/**
	 * Performance monitor owned by this manager: its data directory is set here, it is started in
	 * getRootContext and closed in shutdown.
	 */
	private final StandalonePerformanceMonitor spm;

    /**
     * Creates a new config manager, using &lt;project&gt;/conf/dynamic.xml as the location of the dynamic config cache.
	 * @throws BradatoException if an error occurs while configuring
	 */
	public LocalFileSystemConfigurationManager() throws BradatoException {
		this(new File(Bradato.getProject(), "/conf/dynamic.xml"));
	}

    /**
     * Creates a new config manager that persists configuration to a given file.
	 * @param location the dynamic config file
	 * @throws BradatoException if an error occurs while configuring
	 */
	public LocalFileSystemConfigurationManager(File location) throws BradatoException {
		// There is no configuration yet, so cfg and baseConfiguration stay null until load assigns
		// them.
		super(null);
		this.dynamicXmlLocation = location;
        spm = new StandalonePerformanceMonitor();
        spm.setDataDirectory(new File(Bradato.getInstance().getDataDirectory(), "data-perfmon").getAbsolutePath());
	}


	@Override
	public void load(URI... locations) throws BradatoException {
		// The plain load always adds the default local-only topology.
		load(true, locations);
	}

	@Override
    public synchronized GenericApplicationContext getRootContext(Map<String, Object> beans) {
	    // The monitor is started before the root context is built or returned; getRootContext
	    // cannot throw the checked BradatoException, so a start failure surfaces as a
	    // RuntimeException.
	    try {
	        spm.start();
        } catch (BradatoException ae) {
            throw new RuntimeException(ae);
        }
	    return super.getRootContext(beans);
	}
	
    /**
     * Load config resource(s) 
     * @param addDefaultTopology if true, will add a default Bradato topology
     * @param locations the config resources to load
     * @throws BradatoException if configuring fails
     */
	@SuppressWarnings("unchecked")
	public void load(boolean addDefaultTopology, URI... locations) throws BradatoException {
		
		// Each load starts from a fresh Configuration and discards whatever an earlier load built.
		cfg = new Configuration("default");
		
		ConfigurationFactory fac = new ConfigurationFactory(cfg);

		// configure a default local-only topology
		if (addDefaultTopology) {
    		// The topology is set before the resources are configured, so it is already in place
    		// when they are applied.
    		cfg.setTopology(ConfigurationFactory.configureLocalOnly(false));
		}
		fac.configure(locations);

		// The snapshot is taken before dynamic.xml is applied, so the base configuration holds
		// only what the given resources produced.
		baseConfiguration = cfg.clone();
		
		// A missing dynamic file is normal, for example before the first save; the configuration
		// then comes from the resources alone.
		if (dynamicXmlLocation.exists()) {
			fac.configure(dynamicXmlLocation.toURI());
		}
		
        ConnectorDefinitionStore store = ServiceFactory.getService(ConnectorDefinitionStore.class);
		// A configured connector is added only when the store has none under its name, so entries
		// already in the store are kept as they are.
		for (String nm : cfg.getConnectorNames()) {
		    if (store.getConnector(nm) == null) {
		        store.add(cfg.getConnector(nm));
		    }
		}
	}

    @Override
    public void save(Collection<ConfigurationChangeSet<? extends Object>> diffs) throws BradatoException {
		
		// The raw Collection cast lets the change sets reach buildDocument, whose parameter
		// differs only in its wildcard type.
		try {
			// build the dynamic doc
			Document dynDoc = buildDocument((Collection) diffs);
			
			// serialize it out
			FileOutputStream fos = null;
			try {
				// FileOutputStream truncates any existing file, so the new document fully replaces
				// the previous dynamic configuration rather than being appended.
				fos = new FileOutputStream(dynamicXmlLocation);
				OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");

				XMLUtils.prettyPrint(out, dynDoc, true);
			} finally {
				// Closing the stream in finally releases the file even when pretty printing fails.
				IOUtils.close(fos);
			}
			
			log.info("Persisted new dynamic configuration to %s", dynamicXmlLocation.getAbsolutePath());
		} catch (IOException ioe) {
			// Any I/O failure while writing is reported as an BradatoException wrapping the cause.
			throw new BradatoException(PlatformError.FAILED_READ, ioe, "Failed to persist existing dynamic config");
		}
		
	}
    
    /**
     * Builds a document whose root lies in the configuration namespace and declares the xsi, util,
     * p and spring namespaces plus a schema location. Each change set is routed by exact type
     * equality, not subclassing, and any other type throws IllegalArgumentException before a
     * document is returned. For example, one Workflow addition and one ServiceLocation removal
     * yield a workflows element and a topology/layout entry with delete set, while the empty
     * components and connectors sections are removed.
     */
    public static final Document buildDocument(Collection<ConfigurationChangeSet<?>> csets) {
        
		final Document dynDoc = DocumentHelper.createDocument();
		
		Namespace att = new Namespace("att", "http://www.bradato.com/configuration");
		Namespace xsi = new Namespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		Namespace util = new Namespace("util", "http://www.springframework.org/schema/util");
		Namespace p = new Namespace("p", "http://www.springframework.org/schema/p");
		Namespace spring = new Namespace("spring", "http://www.springframework.org/schema/beans");
		
		// shamelessly hard coded schema location
		String schemaLoc = "http://www.bradato.com/configuration http://www.bradato.com/configuration/bradato-config.xsd "
		        + "http://www.springframework.org/schema/util http://www.springframework.org/schema/util/spring-util.xsd "
		        + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd ";
		
		Element root = DocumentHelper.createElement(new QName("bradato", att));
		root.add(xsi);
		root.add(util);
		root.add(p);
		root.add(spring);
		root.addAttribute(new QName("schemaLocation",xsi), schemaLoc);
		dynDoc.setRootElement(root);
		
		root.addComment("\n  This file is generated automatically by a running AIE system.\n  Any manual edits to this file will be lost!\n  ");
		
		final Element compsElem = root.addElement("components");
		final Element wfsElem = root.addElement("workflows");
		// Workflow, connector and service locations all go into the same layout element under
		// topology.
		final Element topologyElemParent = root.addElement("topology");
		final Element layoutElem = topologyElemParent.addElement("layout");
		final Element connectorsElem = root.addElement("connectors");
		
		// build the underlying dom tree
		for (ConfigurationChangeSet<?> cs : csets) {
		
			// first, serialize the changeset
			if (cs.getType() == Workflow.class) {
				serialize((ConfigurationChangeSet<? extends ConfigurationObject>) cs, wfsElem);
			} else if (cs.getType() == Component.class) {
				serialize((ConfigurationChangeSet<? extends ConfigurationObject>) cs, compsElem);
			} else if (cs.getType() == WorkflowLocation.class) {
				serializeWorkflowLocation((ConfigurationChangeSet<WorkflowLocation>) cs, layoutElem);
			} else if (cs.getType() == ConnectorDefinition.class) {
	            serializeConnectorDefinition((ConfigurationChangeSet<ConnectorDefinition>) cs, connectorsElem);
			} else if (cs.getType() == ConnectorLocation.class) {
			    serializeConnectorLocation((ConfigurationChangeSet<ConnectorLocation>) cs, layoutElem);
			} else if (cs.getType() == ServiceLocation.class) {
				serializeServiceLocation((ConfigurationChangeSet<ServiceLocation>) cs, layoutElem);
			} else {
				throw new IllegalArgumentException("Unsupported change set type: "+cs.getType().getName());
			}
			
		}
		
		// clear out empty elements
		if (!compsElem.hasContent()) {
			compsElem.detach();
		}
		if (!wfsElem.hasContent()) {
			wfsElem.detach();
		}
		// The whole topology element is detached when its layout is empty, since layout is its
		// only child.
		if (!layoutElem.hasContent()) {
			topologyElemParent.detach();
		}
		if (!connectorsElem.hasContent()) {
		    connectorsElem.detach();
		}
        return dynDoc;
    }

    /**
     * For a removal there is no new definition, so the old one is written. Anything that is not an
     * addition gets override, and a deletion also gets delete.
     */
    private static void serializeConnectorDefinition(ConfigurationChangeSet<ConnectorDefinition> cs, Element parent) {
        Element connElem = null;
        if (cs.getNew() == null) {
            connElem = ConnectorElement.getConfigurationAsElement(cs.getOld(), false);
        } else {
            connElem = ConnectorElement.getConfigurationAsElement(cs.getNew(), false);
        }
        parent.add(connElem);
        
        if (!cs.isAddition()) {
            connElem.addAttribute("override", "true");
        }
        
        if (cs.isDeletion()) {
            connElem.addAttribute("delete", "true");
        }
        
    }
    
	/**
	 * Unlike components and connector definitions, locations never get an override attribute.
	 */
	private static void serializeWorkflowLocation(ConfigurationChangeSet<WorkflowLocation> cs, Element parent) {
		if (cs.getNew() == null) {
			// this is just a removal, not a change
			Element el = TopologyElement.locationAsElement(cs.getOld());
			el.addAttribute("delete", "true");
			parent.add(el);
		} else {
			// anything else, from add to full update, we just update the config
			parent.add(TopologyElement.locationAsElement(cs.getNew()));
		}
		
	}
	
    /**
     * Same rules as workflow locations: when there is no new value, the old location is written
     * with delete; otherwise the new location is written.
     */
    private static void serializeConnectorLocation(ConfigurationChangeSet<ConnectorLocation> cs, Element parent) {
        if (cs.getNew() == null) {
            Element el = TopologyElement.locationAsElement(cs.getOld());
            el.addAttribute("delete", "true");
            parent.add(el);
        } else {
            parent.add(TopologyElement.locationAsElement(cs.getNew()));
        }      
    }

	private static void serializeServiceLocation(ConfigurationChangeSet<ServiceLocation> cs, Element parent) {
		if (cs.getNew() == null) {
			// this is just a removal, not a change
			Element el = TopologyElement.locationAsElement(cs.getOld());
			el.addAttribute("delete", "true");
			parent.add(el);
		} else {
			// anything else, from add to full update, we just update the config
			parent.add(TopologyElement.locationAsElement(cs.getNew()));
		}		
	}

	/**
	 * Writes a workflow or component through ConfigurationFactory. Unlike connector definitions, a
	 * deletion is marked with enabled set to false instead of a delete attribute, and override is
	 * added whenever the change is not an addition.
	 */
	private static void serialize(ConfigurationChangeSet<? extends ConfigurationObject> cs, Element parent) {
		Element compElem = null;
		if (cs.getNew() == null) {
			compElem = ConfigurationFactory.getConfigurationAsElement(cs.getOld());
		} else {
			compElem = ConfigurationFactory.getConfigurationAsElement(cs.getNew());
		}
		
		// add the element
		parent.add(compElem);
		
		if (!cs.isAddition()) {
			compElem.addAttribute("override", "true");
		}
		
		if (cs.isDeletion()) {
			compElem.addAttribute("enabled", "false");
		}
		
	}

	public File getDynamicXmlLocation() {
		return dynamicXmlLocation;
	}
	
	@Override
	public URI getDynamicConfigurationURI() throws BradatoException {
		// Returns null when there is no location, or when the file has not been written yet or
		// cannot be read.
		if (dynamicXmlLocation != null && dynamicXmlLocation.exists() && dynamicXmlLocation.canRead()) {
			return dynamicXmlLocation.toURI();
		} else {
			return null;
		}
	}
	
	
	@Override
	public void shutdown() {
		// The finally block makes the inherited shutdown, which closes the root context, run even
		// when closing the monitor throws.
		try {
		    IOUtils.close(spm);
		} finally {
		    super.shutdown();
		}
		
	}
		
}
