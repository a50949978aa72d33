package com.bradato.app.config;

import com.bradato.app.config.feature.FeatureLoader;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.modelutils.BeanElement;
import com.bradato.app.config.spring.AieConfigurationBeanFactoryPostProcessor;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.app.config.spring.AieStartedServiceBean;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.app.config.spring.PsbBeanDefinitionDocumentReader;
import com.bradato.app.config.spring.PsbResourceLoader;
import com.bradato.bus.Resources;
import com.bradato.platform.esb.exposedapi.ExposedApiManager;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.dom4j.Element;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.xml.DefaultDocumentLoader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.springframework.util.xml.XmlValidationModeDetector;

public class ConfigurationProcessor {
   static final String AIE_FEATURE_LOADER_BEAN_NAME = "aieFeatureLoader";
   private static final BradatoLogger log = BradatoLogger.getLogger(ConfigurationProcessor.class);
  
   private final Configuration cfg;
   
   
   /**
    * Sets up post configuration object processing for the given configuration. 
    * 
    * @param cfg The configuration to process.
    */
   public ConfigurationProcessor(Configuration cfg) {
    this.cfg = cfg;
   }


   /**
    * Performs post processing of the configuration, this executes logic that is spread across
    * nearly all configuration objects.
    * 
    * @throws BradatoException Thrown If any of the logic could not be completed successfully.
    */
    public void postProcess() throws BradatoException {
      postProcess(null, Platform.instance.getProjectEnvironment(), true);
    }
   
   /**
    * Performs post processing of the configuration, this executes logic that is spread across
    * nearly all configuration objects.
    * 
    * @param loadSystemFeatures Whether or not to configure the base system components that every AIE has.
    * @throws BradatoException Thrown If any of the logic could not be completed successfully.
    */
    public void postProcess(ConfigurableApplicationContext parent, boolean loadSystemFeatures)
            throws BradatoException {
      postProcess(parent, Platform.instance.getProjectEnvironment(), loadSystemFeatures);
    }   
    
    /**
     * Performs post processing of the configuration, this executes logic that is spread across
     * nearly all configuration objects.
     * 
     * @param loadSystemFeatures Whether or not to configure the base system components that every AIE has.
     * @throws BradatoException Thrown If any of the logic could not be completed successfully.
     */
    private void postProcess(ConfigurableApplicationContext parent, String activeEnvironment,
            boolean loadSystemFeatures)
            throws BradatoException {
      //add in configuration contributed by base system features.
      if(loadSystemFeatures) {
        // System features are merged into the same configuration before the topology check, so
        // anything they contribute to the topology or features is seen by the later steps.
        ConfigurationFactory fac = new ConfigurationFactory(cfg);
        fac.configure(
                Resources.getConfigResourceUris(new String[]{"core-app/system-features.xml"}));
      }
  
      // An empty topology is replaced by a local-only one, so the node lookup below can still
      // succeed on a single-node setup with no topology configured.
      if(cfg.getTopology().isEmpty()) {
        cfg.setTopology(ConfigurationFactory.configureLocalOnly(true));
      }
      
      String nodeName = Platform.instance.getNodeName();   
      List<Node> nodes = new ArrayList<Node>(cfg.getTopology().getNodes());
      // The current node must appear in the topology; otherwise processing stops here, before any
      // context or feature work, and the message lists every valid node name.
      if(cfg.getTopology().getNode(nodeName) == null) {
        throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Invalid node %s, valid nodes are: %s", nodeName, StringUtils.join(nodes, ","));
      }
      
      //set up context so features can add beans to it.
      initializeApplicationContext(parent, cfg);
  
      // Verification runs before apply, so an invalid feature set fails before any feature changes
      // the configuration.
      FeatureLoader featureLoader = new FeatureLoader(cfg.getFeatures());
      featureLoader.verify();
      
      // reuse existing loader to apply post processing plugins
      featureLoader.apply(cfg, cfg.getTopology().getNode(Platform.instance.getNodeName()), activeEnvironment);
  
      // Runs after features are applied, so exposed APIs contributed by features are registered
      // too.
      registerExposedApis(cfg);
      
      // Registered last, as an already-built singleton, so later code can look up the same loader
      // that applied the features under this name.
      cfg.getApplicationContext()
         .getBeanFactory()
         .registerSingleton(AIE_FEATURE_LOADER_BEAN_NAME,
                            featureLoader);
    }


    public static void registerExposedApis(Configuration cfg) throws BradatoException {
      Map<String,ExposedApi> exposedApis = BeanFactoryUtils.beansOfTypeIncludingAncestors(cfg.getApplicationContext().getBeanFactory(), ExposedApi.class);
      // With no exposed APIs there is nothing to register, and auto-registration of new beans is
      // left off.
      if(exposedApis == null || exposedApis.size() <= 0) {
        return;
      }
      Map<String,ExposedApiManager> eams = BeanFactoryUtils.beansOfTypeIncludingAncestors(cfg.getApplicationContext().getBeanFactory(), ExposedApiManager.class);
      // Zero or several managers is logged rather than thrown, so post processing carries on
      // without registering any API.
      if(eams.size() != 1) {
        log.error(ConfigurationError.INVALID_CONFIGURATION, "A single ExposedApiManager should exist but %d were found.", eams.size());
        return;
      }
      ExposedApiManager eam = eams.values().iterator().next();
      for(Entry<String,ExposedApi> entry : exposedApis.entrySet()) {
        ExposedApi eapi = entry.getValue();
        eam.registerAdminApis("bean", eapi);
      }
      // Enabled only after the existing APIs are registered, so beans added later are picked up by
      // the manager itself.
      eam.setAutoRegisterNewBeans(true);
    }

    /**
     * Initializes the application context passed in to the configuration. Will create one if necessary.
     * 
     * @throws BradatoException Thrown if the application context could not be initialized.
     */
     public static void initializeApplicationContext(Configuration cfg) throws BradatoException {
       initializeApplicationContext(null, cfg);
     }
    
    /**
     * Initializes the application context passed in to the configuration. Will create one if necessary.
     * @param parent The parent application context to use if one has to be created.
     * @throws BradatoException Thrown if the application context could not be initialized.
     */
     public static void initializeApplicationContext(ConfigurableApplicationContext parent,
                                                      Configuration cfg)
             throws BradatoException {
        // An existing context is kept; a new one is created unrefreshed because the refresh
        // happens just below.
        if(cfg.getApplicationContext() == null) {
           cfg.setApplicationContext(ConfigurationProcessor.createContext(parent, cfg, false));
        }
        // Refresh only runs on an inactive context, so calling this twice does not refresh an
        // active context again.
        if(!cfg.getApplicationContext().isActive()) {
          cfg.getApplicationContext().refresh();
        }
    }

     /**
      * An entry for a {@link AieStartedBean} which is to have its {@link AieStartedBean#afterAieStarted()}
      * method called.  Exists specifically to allow sorting by whether the bean is a {@link AieStartedServiceBean}
      * or not.
      */
     private static class AieStartedBeanEntry implements Comparable<AieStartedBeanEntry> {
       private final String name;
       private final AieStartedBean bean;
       private final boolean service;
       
       public AieStartedBeanEntry(String name, AieStartedBean bean) {
         super();
         this.name = name;
         this.bean = bean;
         this.service = bean instanceof AieStartedServiceBean;
       }


       @Override
       public int compareTo(AieStartedBeanEntry other) {
         if(this.service == other.service) {
           return 0;
         }
         if(this.service) {
           return -1;
         }
         return 1;
       }
     }
    
    /**
     * Must be called after the {@link ApplicationContext} is initialized. If a bean is of type {@link AieStartedBean}, 
     * then the {@link AieStartedBean#afterAieStarted()} method will be invoked. Note that if an ancestral application context
     * has a matching bean, it's method will also be called.  Also note that a bean defined in Spring as non-singleton must
     * here be instantiated (even though that is what is done when the Spring app/child context is refreshed by the call to 
     * {@link #initializeApplicationContext(ConfigurableApplicationContext, Configuration)}).  This necessary instantiation
     * implies that the container must call this method after every Spring context refresh to ensure that all prototype
     * beans have a chance to execute their initialization routine.
     * 
     * <p>Since a container has wide latitude in the order that it instantiates prototype beans and/or calls this method,
     * when a subsequent call is made to this method, the best effort is made to sort the order of calls by putting
     * beans of type {@link AieStartedServiceBean} first.
     */
    public void processAieStartedBeans() throws BradatoException {
      log.debug("Calling afterAieStarted on all appropriate beans");
      PsbApplicationContext ctx = cfg.getApplicationContext();
      // Starts with every matching bean name; names whose instances are found below are removed,
      // and the rest are fetched by name so prototypes get created and called.
      Set<String> uninstantiatedPrototypes = new HashSet<>();
      for(String name : BeanFactoryUtils.beanNamesForTypeIncludingAncestors(ctx.getBeanFactory(), AieStartedBean.class)) {
        uninstantiatedPrototypes.add(name);
      }
      List<AieStartedBeanEntry> beans = new ArrayList<>();
      for(Entry<AieStartedBean, String> entry : ctx.getBeanInstancesOfType(AieStartedBean.class).entrySet()) {
        beans.add(new AieStartedBeanEntry(entry.getValue(), entry.getKey()));
        uninstantiatedPrototypes.remove(entry.getValue());
      }
      // The parent's beans are called as well, when the context was created with a parent.
      if(ctx.getParent() != null) {
        for(Entry<String, AieStartedBean> entry : ctx.getParent().getBeansOfType(AieStartedBean.class).entrySet()) {
          beans.add(new AieStartedBeanEntry(entry.getKey(), entry.getValue()));
          uninstantiatedPrototypes.remove(entry.getKey());
        }
      }
      // Each getBean call on a prototype makes a new instance just for this call.
      for(String name : uninstantiatedPrototypes) {
        log.debug("Instantiating bean %s", name);
        beans.add(new AieStartedBeanEntry(name, (AieStartedBean)ctx.getBean(name)));
      }
      
      // Collections.sort is stable, so only the service and non-service grouping changes; the
      // original order inside each group stays the same.
      Collections.sort(beans);
      for(AieStartedBeanEntry entry : beans) {
          log.debug("Calling afterAieStarted() on bean %s", entry.name);
          entry.bean.afterAieStarted();
      }
    }
  
  
    /**
     * Creates an application context, loads config beans into it and refreshes it.
     * @param parent The parent context for our context. The created context will be a child of this one.
     * @param cfg A configuration object with our bean information.
     * @param refresh Whether or not to refresh the context once it is initialized.
     * @return The created application context.
     * @throws BradatoException Thrown if the context could not be initialized.
     */
    public static PsbApplicationContext createContext(ConfigurableApplicationContext parent, Configuration cfg, boolean refresh) throws BradatoException {
      try {
          PsbApplicationContext ctx = new PsbApplicationContext(parent);
          // Gives the beans that are aware of them the configurations and manager of the root context.
          AieConfigurationBeanFactoryPostProcessor awareProcessor = new AieConfigurationBeanFactoryPostProcessor();
          awareProcessor.setApplicationContext(ctx);
          ctx.getBeanFactory().addBeanPostProcessor(awareProcessor);
          // Overriding is off, so a bean name defined twice across the programmatic beans, XML
          // files and elements fails when the definition is registered, instead of the last
          // definition silently winning.
          ctx.setAllowBeanDefinitionOverriding(false);
          
          // Programmatic beans are registered first, then XML files, then elements; because
          // overriding is off, a name reused in a later source fails.
          for(Entry<String,Object> entry : cfg.getSpringConfiguration().getBeans().entrySet()) {
            ctx.registerProgrammaticBeanViaDefinition(entry.getKey(), entry.getValue());
          }
          initializeContext(ctx, cfg.getSpringConfiguration().getChildSpringBeanFiles());
          for(Element el : cfg.getSpringConfiguration().getElements()) {
            BeanElement.updateContext(ctx, el, false);
          }
          
          if(refresh) {
             ctx.refresh();
          }
          return ctx;
      } catch(Exception e) {
          BradatoException ae = new BradatoException(ConfigurationError.GENERAL_ERROR, e, "Failed to load spring configuration");
          log.error(ae);
          throw ae;
      }
    }
    
    /**
     * Creates an application context, loads config beans into it and refreshes it.
     * @param parent The parent context for our context. The created context will be a child of this one.
     * @param cfg A configuration object with our bean information.
     * @return The created application context.
     * @throws BradatoException Thrown if the context could not be initialized.
     */
    public static PsbApplicationContext createContext(ConfigurableApplicationContext parent, Configuration cfg) throws BradatoException {
       return createContext(parent, cfg, true);
    }
  
    
    
    /**
     * Document loader that enables validation, switching to XSD schema validation when requested.
     */
    private static class AieDocumentLoader extends DefaultDocumentLoader {
      private static final String SCHEMA_LANGUAGE_ATTRIBUTE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
      private static final String XSD_SCHEMA_LANGUAGE = "http://www.w3.org/2001/XMLSchema";

      /**
       * <p>
       * Create the {@link DocumentBuilderFactory} instance.
       * </p>
       *
       * @param validationMode
       *          The validation mode
       * @param namespaceAware
       *          Whether to use namespace aware
       * @return The JAXP document builder factory
       * @throws ParserConfigurationException
       *           if we can't create a {@link DocumentBuilderFactory} object.
       */
      @Override
      protected DocumentBuilderFactory createDocumentBuilderFactory(int validationMode, boolean namespaceAware) throws ParserConfigurationException {

        // The Xerces factory is created directly instead of through JAXP lookup, so the
        // schema-language attribute below goes to this parser.
        DocumentBuilderFactory dbf = new DocumentBuilderFactoryImpl();
        dbf.setNamespaceAware(namespaceAware);

        if (validationMode != XmlValidationModeDetector.VALIDATION_NONE) {
          dbf.setValidating(true);
          if (validationMode == XmlValidationModeDetector.VALIDATION_XSD) {
            // Enforce namespace aware for XSD...
            dbf.setNamespaceAware(true);
            dbf.setAttribute(SCHEMA_LANGUAGE_ATTRIBUTE, XSD_SCHEMA_LANGUAGE);
          }
        }
        return dbf;
      }

    }

    

    /**
     * @param ctx The generic application context to initialize using the spring xml files referenced by our configuration.
     * @param uris The spring xml files to load.
     * @throws BeanDefinitionStoreException Thrown if a spring xml file is miss configured.
     * @throws MalformedURLException Thrown if one of the spring xml files referenced isn't a valid URI.
     */
    public static void initializeContext(GenericApplicationContext ctx, List<URI> uris) throws BeanDefinitionStoreException, MalformedURLException {
      XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);
      xmlReader.setResourceLoader(new PsbResourceLoader());
      xmlReader.setNamespaceAware(true);
      // Auto mode lets Spring pick DTD or XSD validation for each file, and the loader below turns
      // on the matching parser settings.
      xmlReader.setValidationMode(XmlValidationModeDetector.VALIDATION_AUTO);
      xmlReader.setDocumentReaderClass(PsbBeanDefinitionDocumentReader.class);
      xmlReader.setDocumentLoader(new AieDocumentLoader());
  
      // Files are loaded in list order; a failure stops loading the remaining files.
      for(URI uri : uris) {
        loadSpringFile(xmlReader, uri.toString());
      }
    }
    

    
    /**
     * @param xmlReader The reader to use for loading the file referenced in the given location.
     * @param location The path to a spring xml file. This can be an relative or absolute path, or something recognized by {@link ResourceLoader}.
     * @throws BeanDefinitionStoreException Thrown if the file is misconfigured.
     * @throws MalformedURLException Thrown if location cannot be converted to a valid URL.
     */
    private static void loadSpringFile(XmlBeanDefinitionReader xmlReader, final String location) throws BeanDefinitionStoreException, MalformedURLException {
       // Relative locations are resolved against the config resource paths before being turned
       // into a URL.
       URI resolved = Resources.getConfigResourceUriSafely(location);
       log.debug("Loading spring beans from %s", resolved);
       xmlReader.loadBeanDefinitions(new UrlResource(resolved.toURL()));
    }
}
