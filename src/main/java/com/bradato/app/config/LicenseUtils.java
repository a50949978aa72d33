package com.bradato.app.config;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.io.File;
import java.net.URI;

/**
 * Finds and checks the licence of a node.
 * <p>
 * Licences are signed, and the key that verifies their signature is not part of this build, so no
 * licence can be verified: {@link #parseLicense(URI)} refuses every licence, and a node does not
 * start.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    /**
     * Looks the licence up as {@link ConfigurationUtils#checkLicense()} does: from the "license"
     * property, else the "bradato.license" file of the configuration resources. Any problem is
     * printed to the console.
     *
     * @return the licence, or null if there is none that can be accepted
     */
    public static License checkLicense() {
        // ConfigurationUtils.checkLicense only ever returns what parseLicense returned, or null
        return (License) ConfigurationUtils.checkLicense();
    }

    /**
     * Reads and verifies a licence.
     *
     * @throws BradatoException always: the file is missing, or it cannot be verified because the
     *         key that signs licences is not available
     */
    public static License parseLicense(URI licenseUri) throws BradatoException {
        if ("file".equals(licenseUri.getScheme()) && !new File(licenseUri.getPath()).isFile()) {
            throw new BradatoException(ConfigurationError.INVALID_LICENSE, "License file %s does not exist", licenseUri);
        }
        throw new BradatoException(ConfigurationError.INVALID_LICENSE,
            "License %s cannot be verified: the key that signs licenses is not available in this build, so no license is accepted",
            licenseUri);
    }
}
