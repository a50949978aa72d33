/*
 * Sets a baseDataDirectory property, holding the absolute path of the running instance's data
 * directory, on each palette component for which isHostedClass is false.
 */
package com.bradato.app.config.feature.postprocessor;

import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.feature.DependentModifier;
import com.bradato.app.config.feature.FeatureUtils;
import com.bradato.app.config.feature.NonModeledConfigurationModifier;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.sdk.BradatoException;

import java.util.List;

/**
 * Add properties pointing to the data directory of this instance to the components that are not hosted.
 */
public class DataDirectoryFeature extends NonModeledConfigurationModifier implements DependentModifier {

  @Override
  public void modify(Configuration cfg, Node currentNode) throws BradatoException {
    for (Component comp : cfg.getComponentPalette()) {
      
      // skip this for hosted components
      if (!comp.isHostedClass()) {
        // The path is read from the Bradato singleton on each iteration, so all such components
        // receive the same absolute path.
        comp.setProperty("baseDataDirectory", Bradato.getInstance().getDataDirectory().getAbsolutePath());
      }
    }
  }

  @Override
  public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
    // ConvertStages is declared as the dependency because it is the step that assigns hosting
    // class names to stage components.
    return FeatureUtils.getDependencyList(ConvertStages.class);
  }

  @Override
  public void setRealizedDependencies(SystemFeature model, List realizedDeps) {}
}
