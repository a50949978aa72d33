package com.bradato.security.authentication;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;

/**
 * Implementations may report a failed login either by returning null or by throwing;
 * BradatoLoginService handles both the same way.
 */
public interface AuthenticationProvider {
  /**
   * Returns the fully populated Principal for the user with the
   * specified name, authenticated with the specified password.
   * 
   * @param username  The name of the user (minus the realm-portion 
   * of the name, e.g. 'jdoe' for corp\jdoe or jdoe@example.com for jdoe@example.com)
   * @param password  The plain text password
   * @return The matching Principal, or null, if no matching 
   * Principal was found, or if no matching Principal was 
   * found for the specified password.
   * @throws BradatoException If a problem occurs while retrieving the user.
   */
  public BradatoPrincipal authenticate(String username, String password) 
      throws BradatoException;
}
