/*
 * Rejects a new definition whose name is already among the configuration API's connector names;
 * updates, where isNew is false, pass unchecked.
 */
package com.bradato.admin.beans.connector;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

public class NameValidator implements ConnectorValidator {

  private final ConfigurationApi api;

  public NameValidator(ConfigurationApi api) {
    this.api = api;
  }

  @Override
  public void validate(ConnectorDefinition cd, boolean isNew) throws BradatoException {
    // isNew is tested first, so the API is queried only for new definitions.
    if (isNew && this.api.getConnectorNames().contains(cd.getName()) ) {
      throw new BradatoException(ConfigurationError.DUPLICATE_NAME, "%s already exists", cd.getName());
    }
  }

}
