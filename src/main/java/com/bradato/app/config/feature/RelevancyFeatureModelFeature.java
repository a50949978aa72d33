/*
 * Turns each relevancy model configuration into a runtime RelevancyModel, registers it as a
 * singleton bean named relevancyModel-<name>, and hands it to the context's RelevancyModelService.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.configuration.features.core.RelevancyFeatureWeight;
import com.bradato.configuration.features.core.RelevancyModelConfig;
import com.bradato.platform.relevancy.RelevancyModelService;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.util.BradatoLogger;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * A feature for construct runtime {@link RelevancyModel} from configuration.
 *
 */
public class RelevancyFeatureModelFeature implements ConfigurationModifier<RelevancyModelConfig> {
  private static final BradatoLogger log = BradatoLogger.getLogger(RelevancyFeatureModelFeature.class);
 
  @Override
  public boolean isSingleton() {
    return false;
  }
  
  @Override
  public void modify(RelevancyModelConfig model, Configuration cfg, Node node) throws BradatoException {
    RelevancyModel bean = newRelevancyModel(model);
    
    PsbApplicationContext ctx = cfg.getApplicationContext();
    DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory)ctx.getBeanFactory();
    // Registering a name that is already bound makes Spring throw IllegalStateException, so two
    // models with the same name fail here.
    beanFactory.registerSingleton("relevancyModel-" + model.getName(), bean);
    // the node's service, made once in its root context, takes what the project defines
    ctx.getBean(RelevancyModelService.class).addStaticRelevancyModels(bean);
  }
  
  /**
   * Weights are added in configuration order, each converted to float, e.g. a configured weight of
   * 2.5 becomes 2.5f. When no feature entries are set, the model has its name and no weights.
   */
  public static RelevancyModel newRelevancyModel(RelevancyModelConfig model) {
    RelevancyModel bean = new RelevancyModel(model.getName());
    if (model.isSetFeature()) {
      for (RelevancyFeatureWeight feature : model.getFeature()) {
        bean.addWeight(feature.getName(), feature.getWeight().floatValue());
      }
    }
    return bean;
  }
 
}
