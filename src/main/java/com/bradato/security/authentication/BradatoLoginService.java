package com.bradato.security.authentication;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

public class BradatoLoginService implements PlatformService, LoginService {
  public static final String AIE_ADMIN_ROLE = "AIE_Administrator";
  public static final String AIE_USER_ROLE = "AIE_User";
  public static final String AIE_AUTHENTICATED_ROLE = "AIE_Authenticated";
  public static final String HAS_AIE_ADMIN_AUTHORITY = "hasAuthority('" + AIE_ADMIN_ROLE+ "')";
  public static final String HAS_AIE_USER_AUTHORITY = "hasAuthority('" + AIE_USER_ROLE+ "')";
  private static final BradatoLogger log = BradatoLogger.getLogger(BradatoLoginService.class);

  private String realmName;
  private AuthenticationProvider authProvider;
  private IdentityService identityService = new DefaultIdentityService() {
    @Override
    public Object associate(UserIdentity user) {
      Set<String> credentials = user == null ? null : user.getSubject().getPrivateCredentials(String.class);
      cachedCredentials.set(credentials == null || credentials.isEmpty() ? null : credentials.iterator().next());
      return super.associate(user);
    }

    @Override
    public void disassociate(Object previous) {
      cachedCredentials.set(null);
      super.disassociate(previous);
    }
  };

  /** Thread-local variable that stores the credentials used to authenticate the user on the current thread,
   * so they remain available after login; the identity service sets them for the user of each request the
   * thread serves and clears them when the request ends. */
  private static ThreadLocal<String> cachedCredentials = new ThreadLocal<String>();
  
  /**
   * Map that stores the original user passwords used for authentication, keyed by the login username.
   */
  private final static ConcurrentHashMap<String, String> cachedCredentialMap = new ConcurrentHashMap<String, String>();

  private ModelSecurityInfo securityInfo;

  private BradatoRoleApi bradatoRoleApi;

  /**
   * Constructor
   *
   * @param realmName
   * @param authProvider
   * @param securityInfo required to perform Admin user authentication.
   */
  public BradatoLoginService(String realmName, AuthenticationProvider authProvider, ModelSecurityInfo securityInfo) {
    this.realmName = realmName;
    this.authProvider = authProvider;
    this.securityInfo = securityInfo;
  }

  @Override
  public String getName() {
    return realmName;
  }

  public BradatoPrincipal authenticate(String username, Object credentials) throws BradatoException {
    Exception authException = null;
    try {
      BradatoPrincipal principal = authProvider.authenticate(username, credentials.toString());
      if (principal != null) {
        return principal;
      }
    } catch (Exception e) {
      authException = e;
    }
    // Regular authentication failed - try approved Admin users
    if (securityInfo != null) {
      BradatoPrincipal principal = securityInfo.authenticateAieAdmin(username, credentials.toString());
      if (principal != null) {
        BradatoPrincipal adminPrincipal = principal.clone();
        adminPrincipal.addRole(new BradatoRole(AIE_ADMIN_ROLE));
        return adminPrincipal;
      }
    }
    // If we caught an exception during auth - throw that, otherwise...
    if (authException != null) {
      if (authException instanceof BradatoException) {
        throw (BradatoException) authException;
      }
      throw new BradatoException(PlatformError.AUTHENTICATION_FAILURE, authException, "Authentication failed - " + authException.getMessage());
    }
    // ... If we didn't catch an exception, throw a general one.
    throw new BradatoException(PlatformError.AUTHENTICATION_FAILURE, "Authentication failed for user " + username);
  }

  @Override
  public UserIdentity login(String username, Object credentials) {
    try {
      BradatoPrincipal principal = authenticate(username, credentials).clone();
      Set<BradatoRole> fullRoleSet = new HashSet<>();

      if(bradatoRoleApi != null){
        try {
          fullRoleSet.addAll(bradatoRoleApi.getAllBradatoRoles(principal.getPrincipalKey(), true, true, principal.getRoles()));
        } catch (BradatoException e) {
          // If role resolution fails for a non-admin user, the login fails.
          // Admin users are let in with their own roles so they can fix the configuration, and a warning is logged.
          if(!containsAieAdminRole(principal.getRoles())){
            throw new BradatoException(PlatformError.AUTHENTICATION_FAILURE, e,
                    "Authentication failed: Failed to resolve roles for user %s", new Object[] { username });
          }else{
            fullRoleSet.addAll(principal.getRoles());
            log.warn(PlatformError.AUTHENTICATION_FAILURE, e,
                    "Authorization warning: Failed to resolve all roles for user %s but continuing because it is an Admin user", new Object[] { username });
          }
        } // if
      }else{
        fullRoleSet.addAll(principal.getRoles());
      }

      fullRoleSet.add(new BradatoRole(BradatoLoginService.AIE_AUTHENTICATED_ROLE)); // Add an 'Authenticated' role so users can tell whether they are authenticated or not
      principal.setRoles(fullRoleSet);

      List<String> roleList = convertRolesToList(fullRoleSet);

      Subject subject = new Subject();
      subject.getPrincipals().add(principal);
      subject.getPrivateCredentials().add(credentials.toString());

      UserIdentity identity = identityService.newUserIdentity(subject, principal, roleList.toArray(new String[]{}));

      if (log.isTraceEnabled()) {
        log.trace("User %s successfully logged in with roles %s", new Object[] { username, StringUtils.join(roleList, ", ") });
      }

      String credString = credentials.toString();
      cachedCredentials.set(credString);
      // the username provided at login may differ from the principal name, so the password is also
      // cached by login username.
      if (cachedCredentialMap.replace(username, credString) == null) {
        cachedCredentialMap.put(username, credString);
      }
      return identity;

    } catch (BradatoException e) {
      log.error(e);
      return null;
    }
  }

  /**
   * Returns true if the specified set of roles includes the AIE admin role.
   */
  private boolean containsAieAdminRole(Set<BradatoRole> roles) {
    if(roles == null) {
      return false;
    }
    for(BradatoRole r : roles){
      if(AIE_ADMIN_ROLE.equals(r.getName())){
        return true;
      }
    }
    return false;
  }

  private List<String> convertRolesToList(Set<BradatoRole> fullRoleSet) {
    List<String> ret = new ArrayList<>();
    if(fullRoleSet == null) {
      return ret;
    }

    for (BradatoRole ar: fullRoleSet) {
      ret.add(ar.getName());
    }
    return ret;
  }

  @Override
  public boolean validate(UserIdentity user) {
    // we don't need complicated validation of the user - authentication is sufficient
    return true;
  }

  @Override
  public IdentityService getIdentityService() {
    return identityService;
  }

  @Override
  public void setIdentityService(IdentityService service) {
    identityService = service;
  }

  @Override
  public void logout(UserIdentity user) {
    cachedCredentials.set(null);
    if (user != null) {
      Principal principal = user.getUserPrincipal();
      if (principal instanceof BradatoPrincipal) {
        String principalName = ((BradatoPrincipal)principal).getPrincipalName();
        if (principalName != null) {
          cachedCredentialMap.remove(principalName);
        }
      }
    }
  }

  /**
   * Get the credentials used to authenticate the current thread's user.
   */
  public static String getCredentials() {
    return cachedCredentials.get();
  }

  /**
   * Get the credentials used to authenticate the user with the specified username.
   */
  public static String getCredentials(String username) {
    return cachedCredentialMap.get(username);
  }

  public BradatoRoleApi getBradatoRoleApi() {
    return bradatoRoleApi;
  }

  public void setBradatoRoleApi(BradatoRoleApi bradatoRoleApi) {
    this.bradatoRoleApi = bradatoRoleApi;
  }
}
