/*
 * Loads every bean definition found in the dynamic Spring directory into the configuration's
 * application context, logging that directory first.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationUtils;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.DynamicBeanUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Attempts to load all beans in the dynamic spring directory.
 *
 */
public class LoadDynamicBeansFeature extends NonModeledConfigurationModifier {
  @Override
  public void modify(Configuration cfg, Node currentNode) throws BradatoException {
    BradatoLogger.getLogger(LoadDynamicBeansFeature.class).info("Loading Dynamic Beans from: %s", ConfigurationUtils.getDynamicSpringDirectory());
    // The cast requires the context's bean factory to be a DefaultListableBeanFactory; any other
    // factory type fails here with a ClassCastException before loadDirectory is called.
    DynamicBeanUtils.loadDirectory(ConfigurationUtils.getDynamicSpringDirectory(), (DefaultListableBeanFactory)cfg.getApplicationContext().getBeanFactory());
  }
}
