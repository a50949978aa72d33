/*
 * Runs code as a given principal by swapping it into the thread's Spring security context and
 * restoring the previous one on close.
 */
package com.bradato.security.authentication;

import com.bradato.sdk.security.BradatoPrincipal;

import java.io.Closeable;
import java.io.IOException;

public class AieImpersonator implements Closeable {

    /** The originally installed principal, restored on close. */
    private BradatoPrincipal originalPrincipal;
    
    /**
     * @param impersonatedPrincipal the principal to impersonate
     */
    public AieImpersonator(BradatoPrincipal impersonatedPrincipal) {
        this.originalPrincipal = SpringSecurityUtils.getCurrentPrincipal();
        // A null principal clears the context instead, and close likewise clears it if none was
        // set before.
        SpringSecurityUtils.setSecurityContext(impersonatedPrincipal);
    }
    
    @Override
    public void close() throws IOException {
        SpringSecurityUtils.setSecurityContext(originalPrincipal);
    }
    

}
