/*
 * Holds the terms of a licence in mutable fields behind the read-only ReadOnlyLicense view, and
 * checks module names against its feature set.
 */
package com.bradato.app.config;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.io.Serializable;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The terms of a licence. Instances are only made by copying a licence that
 * {@link LicenseUtils#parseLicense(URI)} accepted.
 */
public class License implements ReadOnlyLicense, Serializable {
    private static final long serialVersionUID = 1L;

    private String company;
    private String project;
    /**
     * The -1 defaults mean any version and no expiry, as ReadOnlyLicense documents; the setters
     * store values without checking them.
     */
    private int majorVersion = -1;
    private int minorVersion = -1;
    private long expirationTime = -1;
    /**
     * A LinkedHashSet keeps features in insertion order and drops duplicates.
     */
    private Set<String> features = new LinkedHashSet<String>();
    private URI uri;

    @Override
    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    @Override
    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    @Override
    public int getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    @Override
    public Set<String> getFeatures() {
        // Returns the live set, so a caller's changes alter what checkForLicensedModule accepts.
        return features;
    }

    public void setFeatures(Set<String> features) {
        // Copies the argument, so later edits to the caller's set do not reach this licence; null
        // gives an empty set, which grants no module.
        this.features = features == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(features);
    }

    @Override
    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    @Override
    public void checkForLicensedModule(String moduleName) throws BradatoException {
        // Needs an exact, case-sensitive match; the message prints the uri, which is null if it
        // was never set.
        if (!features.contains(moduleName)) {
            throw new BradatoException(ConfigurationError.INVALID_LICENSE, "Module %s is not licensed by %s", moduleName, uri);
        }
    }
}
