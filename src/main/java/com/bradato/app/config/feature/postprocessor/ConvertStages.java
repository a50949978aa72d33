/*
 * Assigns a hosting wrapper class to each palette component whose implementing class is an SDK
 * Stage but not a PlatformComponent. The wrapper is chosen from the Stage sub-interface the class
 * implements. Components whose class cannot be found, and PlatformComponent subclasses, are left
 * untouched. A class that directly declares more than one Stage interface, or matches no known
 * wrapper, stops the whole modification with an exception, so one bad component blocks the
 * configuration. getHostingClass is public and static, so the same mapping can be used without
 * running modify.
 */
package com.bradato.app.config.feature.postprocessor;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.NonModeledConfigurationModifier;
import com.bradato.app.config.feature.serversdk.CheckForSpringInServerSdk;
import com.bradato.app.config.feature.serversdk.DocumentModifyingTransformerWrapper;
import com.bradato.app.config.feature.serversdk.DocumentRoutingComponentWrapper;
import com.bradato.app.config.feature.serversdk.FieldValueCreatingTransformerWrapper;
import com.bradato.app.config.feature.serversdk.FieldValueModifyingTransformerWrapper;
import com.bradato.app.config.feature.serversdk.GenericStageWrapper;
import com.bradato.app.config.feature.serversdk.MessageRoutingComponentWrapper;
import com.bradato.app.config.feature.serversdk.MultiOutputDocumentTransformerWrapper;
import com.bradato.app.config.feature.serversdk.QueryTransformerWrapper;
import com.bradato.app.config.feature.serversdk.ResponseTransformerWrapper;
import com.bradato.app.config.global.Node;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.component.MessageHandlingWorkflowStage;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.sdk.server.component.Stage;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;
import com.bradato.sdk.server.component.ingest.FieldValueCreatingTransformer;
import com.bradato.sdk.server.component.ingest.FieldValueModifyingTransformer;
import com.bradato.sdk.server.component.ingest.MultiOutputDocumentTransformer;
import com.bradato.sdk.server.component.query.QueryTransformer;
import com.bradato.sdk.server.component.query.ResponseTransformer;
import com.bradato.sdk.server.component.reduce.ReducingTransformer;
import com.bradato.sdk.server.component.routing.DocumentRoutingComponent;
import com.bradato.sdk.server.component.routing.MessageRoutingComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the hosting wrapper class for components that implement SDK stage interfaces rather than extending
 * {@link PlatformComponent}.
 */
public class ConvertStages extends NonModeledConfigurationModifier {

  @Override
  public void modify(Configuration cfg, Node currentNode) throws BradatoException {
    for (Component comp : cfg.getComponentPalette()) {
      Class<? extends Stage> clazz = null;
      try {
        clazz = ReflectionUtils.forName(comp.getImplementingClassName(), Stage.class);
      } catch (BradatoException ae) {
        // Only a BradatoException caused by ClassNotFoundException skips the component; a missing
        // cause or any other cause is rethrown, ending the whole loop.
        if (ae.getCause() != null && ae.getCause() instanceof ClassNotFoundException) {
          // skip components whose class cannot be found
          continue;
        }
        throw ae;
      }
      // PlatformComponent classes are not given a wrapper, so no hosting class name is set for
      // them here.
      if (PlatformComponent.class.isAssignableFrom(clazz)) {
        continue;
      }

      List<Class<?>> stageClasses = new ArrayList<Class<?>>();
      // Only interfaces declared directly on the class are examined; e.g. a class declaring both
      // QueryTransformer and ResponseTransformer fails here, while one extending a
      // QueryTransformer class and declaring only ResponseTransformer passes.
      for (Class<?> iface : clazz.getInterfaces()) {
        if (Stage.class.isAssignableFrom(iface)) {
          stageClasses.add(iface);
        }
      }
      if (stageClasses.size() > 1) {
        throw new BradatoException(PlatformError.CODE_ERROR, "More than 1 Stage interface implemented by %s : %s ", clazz.getName(), stageClasses);
      }

      // The Spring check runs on each stage class before its wrapper is chosen.
      CheckForSpringInServerSdk.check(clazz);
      Class<?> hostingClass = getHostingClass(clazz);

      // Null means none of the types tested in getHostingClass matched.
      if (hostingClass == null) {
        throw new IllegalStateException("Sorry, we don't support this type of thing as a stage: " + clazz.getName());
      }
      comp.setHostingClassName(hostingClass.getName());
    }
  }

  /**
   * Returns the appropriate hosting class for the specified component class.
   * Returns <code>null</code> if it cannot be determined which hosting class to use.
   *
   * @param clazz the component class
   * @return appropriate hosting class for the specified component class
   */
  public static Class<?> getHostingClass(Class<?> clazz) {
    // Tests run in order and the first match wins, so a class assignable to several of these types
    // gets the earliest wrapper; the first three types all share GenericStageWrapper. For
    // instance, a class that is both a DocumentModifyingTransformer and a QueryTransformer gets
    // DocumentModifyingTransformerWrapper.
    if (PlatformService.class.isAssignableFrom(clazz)
            || MessageHandlingWorkflowStage.class.isAssignableFrom(clazz)
            || ReducingTransformer.class.isAssignableFrom(clazz)) {
      return GenericStageWrapper.class;
    } else if (DocumentModifyingTransformer.class.isAssignableFrom(clazz)) {
      return DocumentModifyingTransformerWrapper.class;
    } else if (FieldValueCreatingTransformer.class.isAssignableFrom(clazz)) {
      return FieldValueCreatingTransformerWrapper.class;
    } else if (FieldValueModifyingTransformer.class.isAssignableFrom(clazz)) {
      return FieldValueModifyingTransformerWrapper.class;
    } else if (MultiOutputDocumentTransformer.class.isAssignableFrom(clazz)) {
      return MultiOutputDocumentTransformerWrapper.class;
    } else if (QueryTransformer.class.isAssignableFrom(clazz)) {
      return QueryTransformerWrapper.class;
    } else if (ResponseTransformer.class.isAssignableFrom(clazz)) {
      return ResponseTransformerWrapper.class;
    } else if (DocumentRoutingComponent.class.isAssignableFrom(clazz)) {
      return DocumentRoutingComponentWrapper.class;
    } else if (MessageRoutingComponent.class.isAssignableFrom(clazz)) {
      return MessageRoutingComponentWrapper.class;
    } else {
      return null;
    }
  }

}
