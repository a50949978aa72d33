package com.bradato.commandline.config;

import com.bradato.app.config.modules.ModuleInfo;
import com.bradato.app.config.modules.Modules;
import com.bradato.commandline.BradatoRunnable;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;
import com.bradato.util.XMLUtils;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.tree.AbstractComment;
import org.dom4j.tree.DefaultElement;

/**
 * Command line tooling supporting converting an older Bradato configuration file
 * to an equivalent version in the current configuration file schema.
 *
 */
public class ConfigurationUpgrade implements BradatoRunnable {

  private static BradatoLogger log = BradatoLogger.getLogger(ConfigurationUpgrade.class);


  public ConfigurationUpgrade() throws BradatoException {
    this.registerConfigurationUpgradeSource(new CoreConfigurationUpgradeSource());
    
    for (Map.Entry<String, ModuleInfo> entry : Modules.getInstalledModules().entrySet()) {
      
      if (entry.getValue().getConfigurationUpgradeClass() != null) {
        try {
          ConfigurationUpgradeSource cus = (ConfigurationUpgradeSource) 
              ReflectionUtils.newInstance(entry.getValue().getConfigurationUpgradeClass());
          this.registerConfigurationUpgradeSource(cus);
          log.debug("registered ConfigurationUpgradeSource '%s' for module %s", 
              entry.getValue().getConfigurationUpgradeClass(), entry.getKey());
        } catch (BradatoException e) {
          throw new BradatoException(
              PlatformError.UNHANDLED_EXCEPTION, e,
              String.format("could not register ConfigurationUpgradeSource '%s' for module %s",
                  entry.getValue().getConfigurationUpgradeClass(), entry.getKey()));
        }
      }
    }
    
  }
  
  @Override
  public int run() throws BradatoException {
    Document doc = null ;
    OutputStream os = System.out ;
    Writer wr = null ;

    if (fromClipboard) {
      try {
        String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor) ;
        doc = XMLUtils.createDocument(data);
      } catch (HeadlessException | UnsupportedFlavorException | IOException e) {
        throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Unable to access clipboard");
      } catch (DocumentException e) {
        throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Could not parse input document");
      }
    } else {
      if (in == null) {
        throw new BradatoException(PlatformError.FAILED_READ, "Input argument --in not present");
      }
      try(FileInputStream is = new FileInputStream (in)) {
        doc = XMLUtils.createDocument(is);
      } catch (IOException |DocumentException e) {
        throw new 
        BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Could not parse or read input document %s", in);
      }
    }

    try {
      Document outDoc = convertDocument(doc);
      // An injected writer takes precedence over --out; it is closed in the finally block like the
      // stream opened here.
      if (writer == null) {
        if (out != null) {
          os = new FileOutputStream(out); 
        } 
        
        wr = new OutputStreamWriter(os,"UTF-8");
      } else {
        wr = writer;
      }

      XMLUtils.prettyPrint(wr, outDoc.getRootElement());
      wr.write(System.getProperty("line.separator"));

      // Clipboard input also sends its result back to the clipboard, in addition to writing it to
      // the output.
      if (fromClipboard) {
        StringWriter sw = new StringWriter ();
        XMLUtils.prettyPrint(sw, outDoc.getRootElement());
        sw.write(System.getProperty("line.separator"));
        StringSelection ss = new StringSelection (sw.toString());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
      }
    } catch (IOException ex) {
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, ex, "Could not convert %s", in);
    } finally {
      try {
        if (wr != null) {
          wr.flush();
          wr.close();
          wr = null;
        }
      }  catch (IOException e) {
        throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Could not close output");
      }
    }

    return 0 ;
  }
  

  private Document convertDocument(Document doc)
      throws BradatoException {

    fixRootElement(doc);
    // The clone is what gets converted and returned, while DOM-aware sources below receive the
    // root of the original, so they can still read the input as it was before conversion.
    Document outputDoc = (Document) doc.clone();
    
    for (ConfigurationUpgradeSource cus : converters) {
      if (cus instanceof DomAwareUpgradeSource) {
        ((DomAwareUpgradeSource) cus).setRootElement(doc.getRootElement());
      }      
    }
    convert((Branch) outputDoc);
    
    // postprocess document.
    Element rootEl = outputDoc.getRootElement();
    Attribute schemaAttribute = rootEl.attribute("schemaLocation");
    for (Map.Entry<Namespace, String> entry : converterNamespaces.entrySet()) {
      handleNamespace(entry.getKey(), entry.getValue());
      updateDocumentNamespace(rootEl, schemaAttribute, entry.getKey().getPrefix());
    }
    
    Map<String, String> schemaMap = ConfigurationUpgradeUtils.getMapFromSchemaAttribute(schemaAttribute);
    for (ConfigurationUpgradeSource cus : converters) {
      if (null != cus.namespace() && schemaMap.containsKey(cus.namespace().getURI())) {
        schemaMap.put(cus.namespace().getURI(), cus.schemaLocation());
      }
      
      if (cus instanceof PostProcessUpgradeSource) {
        ((PostProcessUpgradeSource) cus).postProcess(rootEl);
      }
    }
    ConfigurationUpgradeUtils.attributeFromMap(schemaAttribute, schemaMap);

    return outputDoc;
  }



  /* The XML namespaces used in this conversion */
  private final Map<String, String> nsMap = 
      ObjectUtils.newMap(
        "spring", "http://www.springframework.org/schema/beans",
        "util", "http://www.springframework.org/schema/util",
        "att","http://www.bradato.com/configuration"); 

  /* Schema locations paired with the above */
  Map<String, String> schemaLocMap = ObjectUtils.newMap(
      "att", "http://www.bradato.com/configuration/bradato-config.xsd",
      "spring", "http://www.springframework.org/schema/beans/spring-beans.xsd");


  private final Map<String, String> pfMap = new HashMap<>(); 
  private String defaultInputNs;

  /** pfx is short for 'prefix'. Map from namespace to prefix, allowing aliasing of prefixes 
   * as the config file is processed. That is, if a config file uses prefix B to mean the 
   * same namespace that we use prefix A for in our vocabulary, we should keep track of this 
   * by mapping B to A and pfx will return A itself: pfx(B)=A. 
   * 
   * pfx will compute the prefix to use in a new Namespace instance if it has never before 
   * invoked for that namespace. pfx(A)=A. */
  private String pfx (String std) {
    String ns = nsMap.get(std);
    if (!pfMap.containsKey(ns)) {
      pfMap.put(ns,std);
    }
    return pfMap.get(ns);
  }


  private Element convert (Node nd) throws BradatoException {
    if (nd instanceof Branch)  {
      return convert ((Branch) nd) ;
    } else if (nd instanceof AbstractComment) {
      convert ((AbstractComment) nd);
    } else if (nd instanceof Namespace) {
      handleNamespace((Namespace) nd, null);
    }
    return null;
  }


  private String handleNamespace(Namespace ns, String schemaLocation) {
    String rv;
    // An empty prefix marks the input's default namespace, which inSpringNamespace uses to treat
    // unprefixed elements as spring elements.
    if (ns.getPrefix().equals("")) {
      defaultInputNs = ns.getURI();
    }
    // register namespaces whose URI is not yet known under their own prefix
    if (!nsMap.values().contains(ns.getURI())) {
      nsMap.put(ns.getPrefix(), ns.getURI());
    }
    
    // codify any needed schemaLocation url
    if (schemaLocation != null) {
      schemaLocMap.put(ns.getPrefix(), schemaLocation);
    }

    // always record the prefix used for this namespace, even if we do not
    // have the schemaLocMap set up for it.
    rv = pfMap.put(ns.getURI(), ns.getPrefix());
    
    return rv;
  }
  
  private void fixRootElement(Document doc) {
    
    // Swap the old root bradato element for the new one if necessary.
    Element oldRoot = doc.getRootElement();
    // Only the old root qualified by the former config namespace URI is replaced; any other root
    // is left untouched.
    if ("bradato".equals(oldRoot.getName()) && "att".equals(oldRoot.getNamespacePrefix()) &&
        "http://www.bradato.com/configuration/config".equals(oldRoot.getNamespaceURI())) {
      Element newRoot = new DefaultElement("bradato", new Namespace( "att", "http://www.bradato.com/configuration"));
      
      // Add original namespaces and adjust schemaLocation
      for (Object ns : oldRoot.additionalNamespaces()){
        newRoot.add(((Namespace) ns).detach());
      }
      
      Attribute schemaLocationAttribute = ConfigurationUpgradeUtils.removeAttribute(oldRoot, "schemaLocation");
      Map<String, String> schemaLocationMap = ConfigurationUpgradeUtils.getMapFromSchemaAttribute(schemaLocationAttribute);
      // Swaps the old config entry for the new namespace and xsd, keeping every other pair in
      // schemaLocation.
      schemaLocationMap.remove("http://www.bradato.com/configuration/config");
      schemaLocationMap.put("http://www.bradato.com/configuration", "http://www.bradato.com/configuration/bradato-config.xsd");
      ConfigurationUpgradeUtils.attributeFromMap(schemaLocationAttribute, schemaLocationMap);

      newRoot.add(schemaLocationAttribute);
      
      // Add root-level Comments and re-parent element chidren
      for (Object n : doc.selectNodes("/bradato/comment()")){
        newRoot.add(((Node) n).detach());
      }
      
      // Children are detached one by one through the iterator before being added to the new root,
      // since an element can have only one parent.
      for (@SuppressWarnings("unchecked") Iterator<Element> i = oldRoot.elementIterator(); i.hasNext();) {
        Element e = i.next();
        newRoot.add((Element) e.detach());
      }
      
      doc.setRootElement(newRoot);
    }
  }

  private Element convert (Branch nd) throws BradatoException {

    // A beans element is converted separately and its returned element is appended by the caller
    // to the parent branch.
    if ("beans".equals(nd.getName())) {
      return convertBeans (nd) ;
    }

    if ("bradato".equals(nd.getName()) && (nd instanceof Element)) {
      Element el = (Element) nd;
      Attribute schemaLoc = el.attribute("schemaLocation");
      checkSchemaLoc(el, schemaLoc);

      Attribute lazyInit = el.attribute("default-lazy-init");
      if (lazyInit != null) {
        el.remove(lazyInit);
      }
    }

    if ("topology".equals(nd.getName()) && (nd instanceof Element)) {
      // reorder the contents
      List<List<Node>> nodeLists = new ArrayList<>(); 
      
      // Detaching these children in this fixed order and adding them back enforces that ordering
      // inside topology; children with other names stay ahead of them.
      for (String elName : ObjectUtils.newList("nodes", "nodesets", 
          "configserver", "configservers", "store", "stores", "perfmonserver", "layout")) {
        nodeLists.add(ConfigurationUpgradeUtils.detach((Element) nd, elName));
      }
      ConfigurationUpgradeUtils.addAll((Element) nd, nodeLists.toArray(new List[0]));      
    }

    List<Node> nakedFeatures = new ArrayList<Node>();
    List<Node> nakedButRemoved = new ArrayList<Node>();
    
    List<AbstractComment> comments = new ArrayList<AbstractComment>();
    
    // The count is taken before the loop because converted children are appended to this same
    // branch; nodes appended during the loop are therefore never visited again.
    int initialNodeCount = nd.nodeCount();
    for (int i =0; i< initialNodeCount; i++) {
      Element toAdd = convert(nd.node(i));
      if (toAdd != null) {
        nd.add(toAdd);
      }
      if (nd.node(i) instanceof Element) {
        Element el = ((Element) nd.node(i));
        
        // this is a rather brittle way to know if we're looking at a "naked"
        //  feature bean.  We assume:
        //  (a)  naked feature beans will be in the feature namespace.
        //  (b)  naked feature beans will be direct child of the root element.
        //  Both may be false, but this heuristic seems reliable enough.
        //  
        if (inFeatureNamespace(el) && el.getParent().getName().equals("bradato")) {
          // Comments collected just before a naked feature travel with it into the new features
          // element; any other element in between discards them, so they stay where they were.
          if (comments.size() > 0) {
            nakedFeatures.addAll(comments);
            comments.clear();
          }
                  
          UpgradingFeatureType beanType = UpgradingFeatureType.convert(this, el);
          
          switch(beanType) {
          case obsoletedFeature:
            removedFeatures.add(el.getName());
            nakedButRemoved.add(el);
            break;
          case featureNeedingConversion:
            convertFeatureBean(el);
            presentFeatures.add(el.getName());
            nakedFeatures.add(el);
            break;
          case feature:
            presentFeatures.add(el.getName());
            nakedFeatures.add(el);
            break;
          default:
            break;
          }
        } else {
          comments.clear();
        }
      } else if (nd.node(i) instanceof AbstractComment) {
        AbstractComment comment = (AbstractComment) nd.node(i);
        if (!comment.getText().contains("Copyright")) {
          comments.add(comment);
        }
      }
    } 
    
    // Obsolete naked features are detached only when at least one kept feature exists; if every
    // naked feature is obsolete, the obsolete ones remain in place.
    if (nakedFeatures.size() > 0) {
      Element features = new DefaultElement("features");
      for (Node el : nakedFeatures) {
        features.add(el.detach());
      }
      for (Node el : nakedButRemoved) {
        el.detach();
      }
      nd.add(features);
    }
    

    return null;
  }

  private final HashSet<String> removedFeatures = new HashSet<>();
  private final HashSet<String> presentFeatures = new HashSet<>();

  @SuppressWarnings("unchecked")
  private Element convertBeans (Branch beans) throws BradatoException {

    // if there is a schemaLocation we are in the main bean description.
    // Gather any namespaces, find out if the beans element has special 
    // behavior and translate to the new form, and remove the features
    // from the beans and place them in the new features element also
    // within the middle of the bradato element.

    Element topLevel = null;
    if (beans instanceof Element) {
      Element el = (Element) beans ;
      if (el.attribute("schemaLocation") != null) {
        Namespace bradatoNs = new Namespace("att",  nsMap.get("att"));
        Attribute schemaLoc = (Attribute) el.attribute("schemaLocation").detach();
        topLevel = new DefaultElement("bradato", bradatoNs);
        topLevel.add(schemaLoc);

        // use iterator so we can safely removal nodes along 
        // the way.
        Iterator<Node> iter = beans.nodeIterator();

        // comments between the beans element and the 'features' set are 
        // likely to be about copyright, etc. so we move them.
        boolean keepMovingComments = true;
        while (iter.hasNext()) {
          Node nd = iter.next();

          if (nd instanceof Namespace) {
            handleNamespace((Namespace) nd, null);
            // Add all useful (prefixed) namespaces and remove all
            // other namespace declarations. This is a cleanup 
            // to reduce the clutter in the resulting 'features' set
            // and its children.
            if (!StringUtils.isBlank(((Namespace) nd).getPrefix())) {
              // Prefixed declarations move to the new root while default-namespace declarations
              // are dropped, so features no longer redeclare them.
              iter.remove();
              topLevel.add(nd);
            } else {
              iter.remove();
            }
          } else if (nd instanceof AbstractComment && keepMovingComments) {
            convert((AbstractComment)nd);
            iter.remove();
            nd.detach();
            topLevel.add(nd);
          } else if (nd instanceof Element) {
            // Only comments before the first element move to the root; later comments stay with
            // the features.
            keepMovingComments = false;
          }
        }
        checkSchemaLoc(topLevel, schemaLoc);


        // check the default-lazy-init attribute.  If it's there we
        // need to remove it.
        Attribute lazyInit = ((Element) beans).attribute("default-lazy-init");
        if (lazyInit != null) {
          beans.remove(lazyInit);
        }
      }
    }
    beans.setName( "features");


    List<Node> others = new ArrayList<Node>();
    List<Node> outputBeans = new ArrayList<Node>();
    List<Node> outputFeatures = new ArrayList<Node>();

    @SuppressWarnings("unchecked")
    Iterator<Node> iter = beans.nodeIterator();

    // Every child is removed from beans first and only selected ones are added back, so non-spring
    // elements without an external converter are dropped from the output entirely.
    while (iter.hasNext()) {
      Node nd = iter.next();
      iter.remove();
      nd.detach();

      if (nd instanceof Element) {
        Element el = (Element) nd;
        
        // Ensure we have an element in the spring namespace or an external 
        // bean converter to process this element
        if (!(inSpringNamespace(el) || externalFeatureConverters.containsKey(el.getNamespace().getURI()))) {
          continue;
        }

        UpgradingFeatureType beanType = UpgradingFeatureType.convert(this, el);
        
        switch(beanType) {
        case obsoletedFeature:
          removedFeatures.add(inSpringNamespace(el) ? UpgradingFeatureType.obsoleteFeatureNames.get(
              UpgradingFeatureType.obsoleteFeatureClasses.indexOf(el.attributeValue("class"))) : el.getName());
          continue;
          
        case featureNeedingConversion:
          convertFeatureBean(el);
          // Unlike the other cases this one does not record the name in presentFeatures, so
          // injectFeaturesAsRequired cannot see a converted feature.
          appendElementToOutput(others, outputFeatures, el);
          break;
          
        case feature:
          presentFeatures.add(el.getName());
          appendElementToOutput(others, outputFeatures, el);
          continue;
          
        case beanThatsAFeature:
          appendElementToOutput(others, outputFeatures, convertBeanThatsAFeature(el));
          continue;
          
        case regularBean:
          appendElementToOutput(others, outputBeans, el);
          continue;
        }
 
      } else {
        // Comments and text are held back and emitted ahead of the next element kept, so a comment
        // stays attached to the element that follows it; trailing ones after the last kept element
        // are lost.
        others.add(nd);
      }
    }

    // A bean converter may return null, which appendElementToOutput stores as-is; those entries
    // are skipped here.
    for (Node cel : outputFeatures) {
      if (cel != null) {
        beans.add(cel);
      }
    }
    
    if (topLevel != null) {
      topLevel.add(beans.detach());
    }

    // Runs after beans was moved under topLevel, so the injected ingestion feature ends up inside
    // the new root when there is one.
    injectFeaturesAsRequired(beans);

    Element rootEl = null;
    if (outputBeans.size() > 0) {
      rootEl = XMLUtils.createElement("beans");
      rootEl.setContent(outputBeans);
      if (topLevel != null) {
        topLevel.add(rootEl);
      }
    }

    if (topLevel != null) {
      rootEl = topLevel;
    }

    // Returns the new bradato root for the main beans file, a plain beans element when only
    // regular beans remain, or null when neither applies.
    return rootEl;
  }
  
  private void appendElementToOutput(List<Node> others, List<Node> output, Element el) {
    for (Node n : others) {
      output.add(n);
    }
    others.clear();
    
    output.add(el);
  }

  
  /**
   * Checks to see if we have external converters for a given Class and 
   * returns the object that represents it as a feature in the resulting
   * config, or null if there is none.
   */
  private Element convertBeanThatsAFeature (Element el) throws BradatoException {
      String clazz = el.attributeValue("class");
      List<Node> props = ConfigurationUpgradeUtils.detach (el, "*[local-name()='property']");
      
      Element externalEl;
      if (externalBeanConverters.containsKey(clazz)) {
        externalEl =  externalBeanConverters.get(clazz).convertFeatureBean(el, clazz, props);
        converterNamespaces.put(externalBeanConverters.get(clazz).namespace(),
            externalBeanConverters.get(clazz).schemaLocation());
      } else {
        externalEl = null;
      }
      
      return externalEl;
  }
 
  
  private void checkSchemaLoc(Element root, Attribute schemaLoc) {
    if ((root == null) || (schemaLoc == null)) {
      return;
    }

    // drop the relative schema location of the configuration namespace
    if (schemaLoc.getValue().contains("http://www.bradato.com/configuration bradato-config.xsd")) {
      schemaLoc.setValue(schemaLoc.getValue().replace("http://www.bradato.com/configuration bradato-config.xsd", ""));
    }
    
    // matches must cover the whole value, so any extra pairs cause the att pair to be appended
    // again even if it is already present.
    if (!schemaLoc.getValue().matches(nsMap.get("att") + "\\s+" + schemaLocMap.get("att"))) {
      schemaLoc.setValue(schemaLoc.getValue() + " " + nsMap.get("att") + " " + schemaLocMap.get("att") );
    }
    updateDocumentNamespace(root, schemaLoc, "f");
    updateDocumentNamespace(root, schemaLoc, "spring");
  }

  private void updateDocumentNamespace(Element root, Attribute schemaLoc, String nominalPrefix) {
    //  check the namespaces of the document node and add missing ones as necessary
    boolean nsFound = false;

    Iterator<Node> iter = root.nodeIterator();
    while (iter.hasNext()) {
      Node n = iter.next() ;

      if (n instanceof Namespace) {
        Namespace ns = (Namespace) n ;
        // A namespace counts as present when its URI matches, whatever prefix it is declared with.
        if (ns.getURI().equals(nsMap.get(nominalPrefix))) {
          nsFound = true;
        }
      }
    }

    if (nsFound) {
      return;
    }

    // declare the namespace under its nominal prefix and add its schema location.
    root.add(new Namespace (nominalPrefix, nsMap.get(nominalPrefix)));
    // The schema location is appended only when missing, so repeated calls leave schemaLocation
    // unchanged.
    if (!schemaLoc.getValue().contains(schemaLocMap.get(nominalPrefix))) {
      schemaLoc.setValue(schemaLoc.getValue() + " " + nsMap.get(nominalPrefix) +
          " " + schemaLocMap.get(nominalPrefix) );
    }
  }


  private void injectFeaturesAsRequired(Branch beans) {

    // Removing the obsolete sink implies ingestion; it is added only when the input did not
    // already declare that feature.
    if (removedFeatures.contains("sink") && 
        !presentFeatures.contains("ingestion")) {
      Namespace featureNs = new Namespace ("f", nsMap.get("f"));     
      Element el = new DefaultElement("ingestion", featureNs); 
      beans.add(el);
    }      
  }

  /// Starting here, we have methods that look for specific elements to convert.

  boolean inSpringNamespace (Element el) {
    String elpfx = el.getNamespace().getPrefix() ;

    // Prefixes go through pfx so an input that aliases the spring or util namespace is still
    // recognised.
    return   elpfx.equals(pfx("spring")) || 
        elpfx.equals(pfx("util")) || 
        (elpfx.equals("") && nsMap.get("spring").equals(defaultInputNs));
  }

  boolean inFeatureNamespace(Element el) {
    return el.getNamespace().getPrefix().equals(pfx("f")) ;
  }

  private void convertFeatureBean (Element el) {
    // This handles feature beans found in external modules

    if (externalFeatureConverters.containsKey(el.getNamespace().getURI())) {
      // Assumes the element's name is registered for its URI; callers reach this only for
      // featureNeedingConversion, which checks that.
      ConfigurationUpgradeSource cus = 
          externalFeatureConverters.get(el.getNamespace().getURI()).get(el.getName());
      
      cus.upgradeFeature(el);
      converterNamespaces.put(cus.namespace(),
          cus.schemaLocation());    
    }
  }

  private final Pattern copyright = Pattern.compile("Copyright \\d+");

  private void convert (AbstractComment nd) {
    Matcher m = copyright.matcher(nd.getText());
    if (m.find()) {
      nd.setText(m.replaceFirst("Copyright 2015"));
    }
  }


  Map<String, ConfigurationUpgradeSource> externalBeanConverters = new HashMap<>();
  Map<String, Map<String, ConfigurationUpgradeSource>> externalFeatureConverters = new HashMap<>();

  // namespaces we have converters for appearing in converted config.
  private final Map<Namespace, String> converterNamespaces = new HashMap<>();
  
  // set of converter plugins installed
  private final Set<ConfigurationUpgradeSource> converters = new HashSet<>();
  
  public void registerConfigurationUpgradeSource(ConfigurationUpgradeSource cs) {

    // A later source registering the same class or feature name replaces the earlier one.
    List<String> classes = cs.convertibleFeatureBeanClasses();
    for (String clazz : classes) {
      externalBeanConverters.put(clazz, cs);
    }

    Namespace ns = cs.namespace();
    if (null != ns) {
      handleNamespace(ns, cs.schemaLocation());
      List<String> features = cs.featuresRequiringUpgrade();
      Map<String, ConfigurationUpgradeSource> fmap = 
          externalFeatureConverters.get(ns.getURI());
      if (fmap == null) {
        fmap = new HashMap<String, ConfigurationUpgradeSource>();
        externalFeatureConverters.put(ns.getURI(), fmap);
      }
      for (String featureName : features) {
        fmap.put(featureName, cs);
      }
    }
    converters.add(cs);
  }
    
  
  private enum UpgradingFeatureType {
    obsoletedFeature, feature, featureNeedingConversion, beanThatsAFeature, regularBean;
    
    private static List<String> obsoleteFeatureClasses = ObjectUtils.newList("com.bradato.app.config.feature.SinkFeature");
    private static List<String> obsoleteFeatureNames = ObjectUtils.newList("sink");
    
    public static UpgradingFeatureType convert(ConfigurationUpgrade cu, Element el) {
      String name = el.attributeValue("name");
      String clazz = el.attributeValue("class");
      // Obsolete features are matched by element name in the feature namespace, or by the spring
      // bean's class attribute against the class list.
      if (cu.inFeatureNamespace(el) && obsoleteFeatureNames.contains(el.getName()) ||
              cu.inSpringNamespace(el) && obsoleteFeatureClasses.contains(clazz)) {
        return obsoletedFeature;
      }
      
      Namespace ns = el.getNamespace();
      Map<String, ConfigurationUpgradeSource> fcmap = cu.externalFeatureConverters.get(ns.getURI());
      // Any element in a namespace with a registered source counts as a feature, even when no
      // converter exists for its name.
      if (fcmap != null) {
        if (fcmap.containsKey(el.getName())) {
          return featureNeedingConversion;
        }
        return feature;
      }
      
      if (cu.externalBeanConverters.containsKey(clazz)) {
        return beanThatsAFeature;
      }
      return regularBean;

    }
  }
  
  //  field support for commandline.
  //  in = <required> input configuration file.
  //  out = <optional> output file.

  private boolean fromClipboard = false;
  private String in;
  private String out;
  
  private Writer writer = null;


  public String getIn() {
    return in;
  }

  public void setIn(String in) {
    this.in = in;
  }

  public String getOut() {
    return out;
  }

  public void setOut(String out) {
    this.out = out;
  }

  @ConfigurationOption(hidden=true)
  public Writer getWriter() {
    return writer;
  }

  public void setWriter(Writer writer) {
    this.writer = writer;
  }

  public boolean isFromClipboard() {
    return fromClipboard;
  }

  public void setFromClipboard(boolean fromClipboard) {
    this.fromClipboard = fromClipboard;
  }
}
