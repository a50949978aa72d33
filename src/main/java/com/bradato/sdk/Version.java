package com.bradato.sdk;

/**
 * The platform's release version.
 */
public final class Version {

    private static final int MAJOR = 5;
    private static final int MINOR = 5;
    private static final int MICRO = 1;

    private Version() {
    }

    /** @return the release version as major.minor.micro */
    public static String getOfficialVersion() {
        // MAJOR 5, MINOR 5 and MICRO 1 give "5.5.1".
        return MAJOR + "." + MINOR + "." + MICRO;
    }
}
