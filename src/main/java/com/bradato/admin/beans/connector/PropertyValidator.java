/*
 * Checks that each property name set on a definition's scanner and feeder exists as a bean
 * property of the matching class, throwing INVALID_PROPERTY_NAME on the first unknown name. Either
 * side is skipped when its property map is null.
 */
package com.bradato.admin.beans.connector;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.connector.DirectMessagePublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.AbstractProperty;

import java.beans.PropertyDescriptor;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

public class PropertyValidator implements ConnectorValidator {

  @Override
  public void validate(ConnectorDefinition cd, boolean isNew) throws BradatoException {
    this.checkProperties(cd.getName(), cd.getScannerClass(), null, cd.getScannerProperties());
    // For the feeder, DirectMessagePublisher is the class checked when no feeder class name is
    // given; the scanner has no such default.
    this.checkProperties(cd.getName(), cd.getFeederClass(), DirectMessagePublisher.class, cd.getFeederProperties());
  }

  private void checkProperties(String name, String cls, Class<?> type, Map<String, AbstractProperty<?>> props) throws BradatoException {
    if (props == null) {
      return;
    }
    if (StringUtils.isNotBlank(cls)) {
      try {
        // A non-blank class name is loaded through this class's own loader and replaces the
        // default type; failure to load becomes INVALID_CLASS.
        type = this.getClass().getClassLoader().loadClass(cls);
      } catch (ClassNotFoundException e) {
        throw new BradatoException(ConfigurationError.INVALID_CLASS, e, "%s", cls);
      }
    }

    final Set<String> propNames = new HashSet<>();
    for (PropertyDescriptor pd: PropertyUtils.getPropertyDescriptors(type)) {
      // By java.beans convention the display name defaults to the property's programmatic name, so
      // these are compared against the map keys.
      propNames.add(pd.getDisplayName());
    }

    for (String pname: props.keySet()) {
      if (!propNames.contains(pname)) {
        throw new BradatoException(ConfigurationError.INVALID_PROPERTY_NAME,
            "Scanner %s sets %s but it does not exist on the class %s",
            name, pname, type.getName());
      }
    }
  }
  
}
