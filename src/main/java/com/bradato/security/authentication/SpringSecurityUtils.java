package com.bradato.security.authentication;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.access.intercept.RunAsUserToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Static helpers that move a BradatoPrincipal in and out of Spring's SecurityContextHolder.
 */
public final class SpringSecurityUtils {
  
  /**
   * Sets the given AIE principal into the execution context, or clears it if null.
   */
  public static final void setSecurityContext(BradatoPrincipal principal) {
    if(principal == null) {
      resetSecurityContext();
    } else {
      SecurityContext context = SecurityContextHolder.getContext();
      // Each role name becomes a granted authority, so expressions such as HAS_AIE_ADMIN_AUTHORITY
      // match role names directly.
      List<SimpleGrantedAuthority> auths = new ArrayList<SimpleGrantedAuthority>();
      for(BradatoRole role : principal.getRoles()) {
        auths.add(new SimpleGrantedAuthority(role.getName()));
      }
      	
      // The principal object itself is stored so getCurrentPrincipal() can cast it back.
      Authentication springAuth = new RunAsUserToken(principal.getName(), principal, null, auths, (Class)null);
      context.setAuthentication(springAuth);
    }
  }
  
  /**
   * @return the {@link BradatoPrincipal} that is setup on the security context or null,
   * if none is setup.
   */
  public static final BradatoPrincipal getCurrentPrincipal() {
    SecurityContext ctx = SecurityContextHolder.getContext();
    Authentication auth = ctx.getAuthentication();
    if(auth != null) {
        // Whatever set the authentication must have stored a BradatoPrincipal; any other principal
        // type throws ClassCastException here.
        return (BradatoPrincipal)auth.getPrincipal();
    }
    return null;
  }

  /**
   * Resets the principal in the security context to null.
   */
  public static final void resetSecurityContext() {
    SecurityContext context = SecurityContextHolder.getContext();
    context.setAuthentication(null);
  }

}
