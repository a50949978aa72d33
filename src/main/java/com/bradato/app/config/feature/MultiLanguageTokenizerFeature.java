package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.configuration.features.core.MultiLanguageTokenizerModel;
import com.bradato.platform.tokenizer.MultiLanguageConfig;
import com.bradato.sdk.BradatoException;
import com.bradato.util.LocaleUtils;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;

/**
 * Multi Language Tokenizer config beans.
 * A Multi-Language Tokenizer config consists of a fallback tokenizer bean and a group of other existing tokenizers.
 */
public class MultiLanguageTokenizerFeature implements ConfigurationModifier<MultiLanguageTokenizerModel> {

  /**
   * Not a singleton: each model instance yields its own config bean, keyed by its name.
   */
  @Override
  public boolean isSingleton() {
    return false;
  }

  @Override
  public void modify(MultiLanguageTokenizerModel model, Configuration cfg, Node currentNode) throws BradatoException {
    BeanDefinitionBuilder ref = BeanDefinitionBuilder.genericBeanDefinition(MultiLanguageConfig.class);
    ref.setScope(ConfigurableListableBeanFactory.SCOPE_SINGLETON);
    ref.addPropertyValue("name", model.getName());
    ref.addPropertyValue("group", model.getGroup());
    ref.addPropertyValue("defaultTokenizerName", model.getFallbackTokenizer());

    // The fallback locale string is turned into a Locale before being set as the default.
    ref.addPropertyValue("defaultLocale", LocaleUtils.parseLocale(model.getFallbackLocale()));
    // The bean name embeds the model name, so two models with the same name collide at
    // registration.
    cfg.getApplicationContext()
            .registerBeanDefinition("multi-lang-tokenizer-" + model.getName() + "-config", ref.getBeanDefinition());
    // the node's tokenizer repository and tokenizer service read the published models
    ZooKeeperRepository.getMultiLanguageTokenizerRepository().put(model.getName(), model);
  }
}
