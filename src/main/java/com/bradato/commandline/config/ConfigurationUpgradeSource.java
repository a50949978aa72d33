package com.bradato.commandline.config;

import com.bradato.sdk.BradatoException;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * Interface implemented by modules who wish to expose Configuration Upgrade functionality
 * for beans/features described in their configuration schema.
 */
public interface ConfigurationUpgradeSource {

  /**
   * @return the xmlns semantics for the module schema
   */
  Namespace namespace();


  /**
   * @return the value for the schemaLocation attribute for this namespace
   */
  String schemaLocation();


  /**
   * @return the fully qualified class names for plain beans to be converted to features
   */
  List<String> convertibleFeatureBeanClasses();


  /**
   * Returns the element names in this source's namespace that need upgradeFeature during
   * conversion.
   */
  List<String> featuresRequiringUpgrade();


  /**
   * Receives the feature element in place and modifies it directly; nothing is returned.
   */
  void upgradeFeature(Element el);


  /**
   * Invoked to export a feature represented by a bean. 
   * @param el - source element 
   * @param clazz - clazz from xml
   * @param props - list of extra properties
   */
  Element convertFeatureBean(Element el, String clazz, List<Node> props) throws BradatoException ;
}
