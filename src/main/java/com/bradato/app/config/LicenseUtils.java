package com.bradato.app.config;

import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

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
    /** The property naming the licence file (as ConfigurationUtils.LICENSE_PROP). */
    public static final String LICENSE_PROP = "license";

    private LicenseUtils() {
    }

    /**
     * Looks the licence up as {@link ConfigurationUtils#checkLicense()} does: at the location
     * given by the "license" property, else as the "bradato.license" configuration resource
     * (in the project's or the home's conf folder). A licence that cannot be found or accepted is
     * reported on the console.
     *
     * @return the licence, or null if there is none that can be accepted
     */
    public static License checkLicense() {
        try {
            String licenseLocation = PsbProperties.getProperty(LICENSE_PROP);
            URI licenseLocationUri;
            // A blank "license" property falls back to the configuration resource; a set one is
            // used as given.
            if (StringUtils.isBlank(licenseLocation)) {
                licenseLocationUri = Resources.getConfigResourceUri("bradato.license");
            } else {
                licenseLocationUri = IOUtils.toUri(licenseLocation);
            }
            if (licenseLocationUri == null) {
                // When project and home are the same folder only one place was searched, so the
                // message names it once.
                if (Resources.getProject().equals(Resources.getHome())) {
                    throw new BradatoException(ConfigurationError.INVALID_LICENSE, "License file not found in %s%sconf",
                        Resources.getHome(), File.separator);
                } else {
                    throw new BradatoException(ConfigurationError.INVALID_LICENSE, "License file not found in either %s%sconf or %s%sconf",
                        Resources.getProject(), File.separator, Resources.getHome(), File.separator);
                }
            }
            // parseLicense throws on every input, so no licence is returned here and the method
            // always ends with the console message and null.
            return parseLicense(licenseLocationUri);
        } catch (Exception ae) {
            System.out.println("\n");
            System.out.println("Licensing error: " + ae.getMessage());
            System.out.println("Please contact sales@licensing.example for a new license.");
            System.out.println("\n");
        }
        return null;
    }

    /**
     * Reads and verifies a licence.
     *
     * @throws BradatoException always: the file is missing, or it cannot be verified because the
     *         key that signs licences is not available
     */
    public static License parseLicense(URI licenseUri) throws BradatoException {
        // Only file URIs are checked for existence, giving a missing file its own message. Other
        // schemes go straight to the verification failure.
        if ("file".equals(licenseUri.getScheme()) && !new File(licenseUri.getPath()).isFile()) {
            throw new BradatoException(ConfigurationError.INVALID_LICENSE, "License file %s does not exist", licenseUri);
        }
        throw new BradatoException(ConfigurationError.INVALID_LICENSE,
            "License %s cannot be verified: the key that signs licenses is not available in this build, so no license is accepted",
            licenseUri);
    }
}
