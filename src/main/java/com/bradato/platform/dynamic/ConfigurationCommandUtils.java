package com.bradato.platform.dynamic;

import com.bradato.app.config.Component;
import com.bradato.app.config.Workflow;
import com.bradato.bus.PsbProperties;
import com.bradato.service.Platform;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Utilities used by configuration commands.
 */
public final class ConfigurationCommandUtils {

  /**
   * Convert a fully qualified URI to one that can work on all nodes by encoding the local baseport.
   * @param uriStr a fully qualified URI
   * @return a host independent URI
   */
  public static String encodeLocalUri(String uriStr) {
    // The encoding is idempotent: already encoded input is returned unchanged.
    if (uriStr.contains("$[${baseport}+")) {
      // already encoded
      return uriStr;
    }
    
    URI uri = URI.create(uriStr);
    int port = uri.getPort();
    // For example, port 17005 with baseport 17000 gives "$[${baseport}+5]". The URI must include a
    // port.
    int adjustedPort = port - Platform.instance.baseport();
    // This replaces every copy of the port's digits anywhere in the string, including ones in the
    // host or path.
    return uriStr.replace("" + port, "$[${baseport}+" + adjustedPort + "]");
  }
  
  /**
   * Create a fully-qualified URI qualified to the local instance baseport from a host-agnostic URI.
   * @param uriStr the host-agnostic URI
   * @return a fully-qualified URI for this host.
   */
  public static String decodeLocalUri(String uriStr) {
    // Puts the local baseport in place of the placeholder, and the property processor then works
    // out the sum. For example, baseport 18000 turns "$[${baseport}+5]" into 18005.
    return PsbProperties.processValue(uriStr.replace("${baseport}", "" + Platform.instance.baseport()));
  }

  /**
   * Performs in place translation of the uris in the {@link Component} to become host-independent.  This happens
   * by encoding the component uris with respect to the local baseport.
   * 
   * @param component the component that needs encoding
   */
  public static void encodeComponentUris(Component component) {
    List<String> list = new ArrayList<String>();
    for(String tmp : component.getInputUris()){
      list.add(encodeLocalUri(tmp));
    }
    // The input URI list is replaced with a new one, not changed in place.
    component.setInputUris(new ArrayList<String>(list));
  }

  /**
   * Perform in place de-encoding of the component uris to make them relative to the local baseport.
   * 
   * @param component the component that needs to be made locally relevant
   */
  public static void decodeComponentUris(Component component) {
    List<String> list = new ArrayList<String>();
    for(String tmp : component.getInputUris()){
      list.add(decodeLocalUri(tmp));
    }
    component.setInputUris(new ArrayList<String>(list));
  }

  /**
   * Performs in place translation of the uris in the {@link Workflow} to become host-independent.  This happens
   * by encoding each uri with respect to the local baseport.
   * 
   * @param workflow the workflow that needs encoding
   */
  public static void encodeWorkflowUris(Workflow workflow) {
    List<String> list = new ArrayList<String>();
    for(String tmp : workflow.getInputUris()){
      list.add(encodeLocalUri(tmp));
    }
    // The workflow gets a newly built list in place of its old input URIs.
    workflow.setInputUris(list);
  }

  /**
   * Perform in place de-encoding of the workflow uris to make them relative to the local baseport.
   * 
   * @param workflow the workflow that needs to be made locally relevant
   */
  public static void decodeWorkflowUris(Workflow workflow) {
    List<String> list = new ArrayList<String>();
    for(String tmp : workflow.getInputUris()){
      list.add(decodeLocalUri(tmp));
    }
    workflow.setInputUris(list);
  }
}
