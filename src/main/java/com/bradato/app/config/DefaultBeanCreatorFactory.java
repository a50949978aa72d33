package com.bradato.app.config;

import com.bradato.admin.api.model.config.AbstractBeanCreator;
import com.bradato.admin.api.model.config.BeanCreatorFactory;
import com.bradato.app.config.spring.BeanCreator;

/**
 * Implementation of {@link BeanCreatorFactory} that returns beans of type {@link BeanCreator}.
 */
public class DefaultBeanCreatorFactory implements BeanCreatorFactory {

  @Override
  public AbstractBeanCreator createBeanCreator(Configuration cfg, Class<?> beanClazz) {
    return new BeanCreator(cfg, beanClazz);
  }

}
