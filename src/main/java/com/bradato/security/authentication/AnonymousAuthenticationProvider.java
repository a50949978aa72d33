/*
 * Authentication provider that accepts configured admin credentials and otherwise lets every
 * caller in as the shared anonymous user, so it never returns null and never rejects a password.
 */
package com.bradato.security.authentication;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.Bradato;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.util.BradatoLogger;

public class AnonymousAuthenticationProvider implements AuthenticationProvider {
    private static BradatoLogger log = BradatoLogger.getLogger(AnonymousAuthenticationProvider.class);
    private ModelSecurityInfo securityInfo = null; 
    
    public AnonymousAuthenticationProvider() {
        // Security info is captured once here; if the application instance or its configuration is
        // not yet available, the admin check is skipped for this provider's whole life.
        securityInfo = (Bradato.getInstance() != null && Bradato.getInstance().getConfiguration() != null) ? Bradato.getInstance().getConfiguration().getSecurityInfo() : null;
    }

    /**
     * {@inheritDoc}
     * @see com.bradato.security.authentication.AuthenticationProvider#authenticate(java.lang.String, java.lang.String) 
     */
    @Override
    public BradatoPrincipal authenticate(String username, String password) throws BradatoException {
        if(securityInfo != null) {
            BradatoPrincipal p = securityInfo.authenticateAieAdmin(username, password);
            if(p != null) {
                return p.clone();
            }
        }
        
        // Wrong or missing credentials fall through to here as well.
        BradatoPrincipal ap = BradatoPrincipal.ANONYMOUS_USER;
        if(log.isTraceEnabled()){
          AuthenticationProviderUtils.logAuthSuccess(log, ap);
        }
        return ap;
    }
}
