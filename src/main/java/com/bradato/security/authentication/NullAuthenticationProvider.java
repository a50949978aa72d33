package com.bradato.security.authentication;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;

/**
 * Provides a null implementation of an authentication provider, for
 * use with realms that support no login capabilities 
 * (e.g. SystemResourceRealm).
 */
public class NullAuthenticationProvider implements AuthenticationProvider {

  /**
   * {@inheritDoc}
   * @see com.bradato.security.authentication.AuthenticationProvider#authenticate(java.lang.String, java.lang.String) 
   */
  @Override
  public BradatoPrincipal authenticate(String username, String password) throws BradatoException {
    // Always null, so BradatoLoginService goes on to its admin fallback and otherwise fails the
    // login.
    return null;
  }

}
