package com.bradato.app.config;

import com.bradato.sdk.BradatoException;

import java.net.URI;
import java.util.Set;

/**
 * What a licence grants, read only.
 */
public interface ReadOnlyLicense {

    /** @return the licensee */
    String getCompany();

    /** @return the project the licence is for */
    String getProject();

    /** @return the licensed major version, -1 for any */
    int getMajorVersion();

    /** @return the licensed minor version, -1 for any */
    int getMinorVersion();

    /** @return when the licence expires (milliseconds since the epoch), -1 for never */
    long getExpirationTime();

    /** @return the licensed modules and features */
    Set<String> getFeatures();

    /** @return where the licence was read from */
    URI getUri();

    /**
     * @throws BradatoException if the licence does not grant the module
     */
    void checkForLicensedModule(String moduleName) throws BradatoException;
}
