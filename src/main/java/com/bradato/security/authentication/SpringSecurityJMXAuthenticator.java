/*
 * Lets JMX remote clients log in with a username and password through a login service built on the
 * given provider, then installs the resulting principal in the Spring security context so MBean
 * calls run as that user.
 */
package com.bradato.security.authentication;

import com.bradato.app.Bradato;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

public class SpringSecurityJMXAuthenticator implements JMXAuthenticator {
  private final AuthenticationProvider provider;
  private BradatoLoginService loginService = null;
  
  public SpringSecurityJMXAuthenticator(AuthenticationProvider provider) {
    this.provider = provider;
    loginService = new BradatoLoginService("jmx", provider, Bradato.getInstance().getConfiguration().getSecurityInfo());
  }

  /**
   * {@inheritDoc}
   * @see javax.management.remote.JMXAuthenticator#authenticate(java.lang.Object) 
   */
  @Override
  public Subject authenticate(Object credentials) {
   // Cleared first so a principal left on this thread by an earlier call is not kept when this
   // login fails.
   SpringSecurityUtils.resetSecurityContext();

    if(credentials == null) {
      throw new SecurityException("Credentials required but not specified");
    }
    if(!(credentials instanceof String[])) {
      throw new SecurityException("Credentials should be String[]");
    }
    // The array is read as username at index 0 and password at index 1.
    String[] aCredentials = (String[]) credentials;
    String username = aCredentials[0];
    String password = aCredentials[1];
    try {
      BradatoPrincipal prin = loginService.authenticate(username, password);
      if(prin == null) {
        throw new SecurityException("No user found with username: " + username);
      } else {
        // Set the security context to allow the user to perform stuff in Mbeans
        SpringSecurityUtils.setSecurityContext(prin);
      }

      // The subject is read-only and carries just a JMX principal for the name as given, with no
      // credentials.
      return new Subject(true, Collections.singleton(new JMXPrincipal(username)), Collections.EMPTY_SET, Collections.EMPTY_SET);
    } catch (BradatoException e) {
      throw new SecurityException("Invalid credentials", e);
    }
  }
}
