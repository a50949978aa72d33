/*
 * Switches the current thread's Spring security context to an administrator principal while the
 * object is open and puts the earlier principal back on close, so it fits a try-with-resources
 * block.
 */
package com.bradato.security.authentication;

import com.bradato.app.Bradato;
import com.bradato.sdk.security.BradatoPrincipal;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;

public class AieAdminImpersonator implements Closeable {
  private static final String DEFAULT_ADMIN_USER = "aieadmin";

  private BradatoPrincipal originalPrincipal;

  /**
   * The caller's principal is read before anything changes, and if no admin user qualifies
   * getAdminUser throws before the context is touched.
   */
  public AieAdminImpersonator() {
    this.originalPrincipal = SpringSecurityUtils.getCurrentPrincipal();
    BradatoPrincipal adminUser = getAdminUser();
    SpringSecurityUtils.setSecurityContext(adminUser);
  }

  @Override
  public void close() throws IOException {
    SpringSecurityUtils.setSecurityContext(originalPrincipal);
  }

  /**
   * Returns the admin user AIE should use - the default admin user if it has a non-empty
   * password, otherwise the first Administrator principal with a non-empty password.
   */
  public static BradatoPrincipal getAdminUser() {
    Set<BradatoPrincipal> admins = Bradato.getInstance().getConfiguration().getSecurityInfo().getAdminUsers();
    for (BradatoPrincipal admin : admins) {
      if (DEFAULT_ADMIN_USER.equals(admin.getPrincipalName()) && admin.getPassword() != null && admin.getPassword().trim().length() > 0) {
        return admin;
      }
    }
    // Second pass: with several candidates, the one chosen follows set iteration order; a password
    // of only spaces counts as empty here too because of the trim.
    for (BradatoPrincipal admin : admins) {
      if (admin.getPassword() != null && admin.getPassword().trim().length() > 0) {
        return admin;
      }
    }

    throw new RuntimeException("Couldn't find a valid admin user - check your configuration to make sure at least the " + DEFAULT_ADMIN_USER + " user exists as an admin user");
  }
}
