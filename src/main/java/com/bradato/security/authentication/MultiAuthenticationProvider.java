package com.bradato.security.authentication;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.security.BradatoPrincipal;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

public class MultiAuthenticationProvider implements AuthenticationProvider, InitializingBean {

  private String defaultProviderName = null;
  private AuthenticationProvider defaultProvider = null;
  private Map<String, AuthenticationProvider> providers = new HashMap<String, AuthenticationProvider>();

  /**{@inheritDoc}  */
  @Override
  public BradatoPrincipal authenticate(String username, String password) 
      throws BradatoException {
    // The pattern matches one backslash and the limit keeps later ones in the user part:
    // "corp\jdoe" gives provider "corp" and user "jdoe", while "a\b\c" gives "a" and "b\c".
    String[] parts = username.split("\\\\", 2);
    AuthenticationProvider provider = defaultProvider;
    String user = username;
    if(parts.length == 2) {
      provider = providers.get(parts[0]);
      user = parts[1];
    }
    // An unknown prefix, or a plain name with no default provider, ends here.
    if(provider == null) {
      throw new BradatoException(ConfigurationError.GENERAL_ERROR, "Provider not found for user %s", new Object[] {user});
    }
    return provider.authenticate(user, password);
  }

  /**
   * @return the defaultProviderName
   */
  public String getDefaultProviderName() {
    return defaultProviderName;
  }

  /**
   * @param defaultProviderName the defaultProviderName to set
   */
  public void setDefaultProviderName(String defaultProviderName) {
    this.defaultProviderName = defaultProviderName;
  }

  /**
   * @return the providers
   */
  public Map<String, AuthenticationProvider> getProviders() {
    return providers;
  }

  /**
   * @param providers the providers to set
   */
  public void setProviders(Map<String, AuthenticationProvider> providers) {
    this.providers = providers;
  }

  /**{@inheritDoc}  */
  @Override
  public void afterPropertiesSet() throws Exception {
    // Looked up only once, so changing the name or the map afterwards does not change the default.
    defaultProvider = providers.get(defaultProviderName);
  }
}
