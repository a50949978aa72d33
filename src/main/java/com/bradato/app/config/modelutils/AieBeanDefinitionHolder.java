package com.bradato.app.config.modelutils;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.util.ObjectUtils;

/**
 * A {@link BeanDefinitionHolder} whose {@link #equals(Object)} and {@link #hashCode()} can be switched to ignore the
 * bean name and compare only the bean definition and aliases.
 */
public class AieBeanDefinitionHolder extends BeanDefinitionHolder {

  /**
   * Process-wide switch read on every equals and hashCode call; volatile so a change made by one
   * thread is seen by others. Flip it only while no hashed collection holds these holders, or
   * lookups miss entries hashed under the other mode.
   */
  private static volatile boolean ignoreName = false;

  /**
   * Create a new BeanDefinitionHolder.
   *
   * @param beanDefinition The BeanDefinition of the bean.
   * @param beanName The name of the bean, as specified for the bean.
   */
  public AieBeanDefinitionHolder(BeanDefinition beanDefinition, String beanName) {
    super(beanDefinition, beanName);
  }

  /**
   * Create a new BeanDefinitionHolder.
   *
   * @param beanDefinition The BeanDefinition of the bean.
   * @param beanName The name of the bean, as specified for the bean.
   * @param aliases Alias names for the bean, or null if none.
   */
  public AieBeanDefinitionHolder(BeanDefinition beanDefinition, String beanName, String[] aliases) {
    super(beanDefinition, beanName, aliases);
  }

  @Override
  public boolean equals(Object other) {
    if (!ignoreName) {
      return super.equals(other);
    }
    if (this == other) {
      return true;
    }
    if (!(other instanceof BeanDefinitionHolder)) {
      return false;
    }
    BeanDefinitionHolder otherHolder = (BeanDefinitionHolder) other;
    // Bean name is left out, so two holders with equal definitions and aliases match even when
    // their names differ.
    return super.getBeanDefinition().equals(otherHolder.getBeanDefinition())
        && ObjectUtils.nullSafeEquals(super.getAliases(), otherHolder.getAliases());
  }

  @Override
  public int hashCode() {
    if (!ignoreName) {
      return super.hashCode();
    }
    int hashCode = super.getBeanDefinition().hashCode();
    // Mixes in aliases the same way equals compares them, keeping hashCode consistent with equals
    // while names are ignored.
    hashCode = 29 * hashCode + ObjectUtils.nullSafeHashCode(super.getAliases());
    return hashCode;
  }

  public static boolean isIgnoreName() {
    return ignoreName;
  }

  public static void setIgnoreName(boolean ignoreName) {
    AieBeanDefinitionHolder.ignoreName = ignoreName;
  }
}
