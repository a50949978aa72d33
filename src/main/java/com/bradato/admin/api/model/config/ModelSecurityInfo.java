package com.bradato.admin.api.model.config;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.security.BradatoPrincipal;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The security settings of a project: key and trust stores for SSL, the default authentication
 * provider and the administrators.
 * <p>
 * Values are set as written in the configuration, where they may name properties
 * ("${ssl.password}"); the getters return them with the properties replaced, and
 * {@link #getOrig()} keeps them as written, so that the configuration can be written back as it
 * was.
 */
public class ModelSecurityInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String keyStoreFileName;
    private String trustStoreFileName;
    private String keyPassword;
    private String storePassword;
    private String trustPassword;
    /**
     * Kept as text like the other settings; isUseSSL() parses it.
     */
    private String useSSL = "false";
    private String defaultAuthenticationProviderRef;
    /**
     * Insertion order is kept, so authenticateAieAdmin checks administrators in the order they
     * were added and the first match wins.
     */
    private Set<BradatoPrincipal> adminUsers = new LinkedHashSet<BradatoPrincipal>();
    /** The values as written; null in that copy itself. */
    private ModelSecurityInfo orig;

    public ModelSecurityInfo() {
        // Only this constructor creates the as-written copy. That copy's orig is null, so its own
        // setters do not create or write another one.
        this.orig = new ModelSecurityInfo(null);
    }

    /**
     * The Void parameter only tells this constructor apart from the public one.
     */
    private ModelSecurityInfo(Void asWritten) {
        this.orig = null;
    }

    /** @return the settings as written in the configuration, before properties are replaced */
    public ModelSecurityInfo getOrig() {
        // On the as-written copy itself, returns that copy.
        return orig == null ? this : orig;
    }

    private static String resolve(String value) {
        // A null value stays null; otherwise the named properties are replaced.
        return value == null ? null : PsbProperties.processValue(value);
    }

    public String getKeyStoreFileName() {
        return keyStoreFileName;
    }

    public void setKeyStoreFileName(String value) {
        // The copy's field is set directly, not through its setter, so it keeps the value
        // unresolved.
        if (orig != null) {
            orig.keyStoreFileName = value;
        }
        this.keyStoreFileName = resolve(value);
    }

    public String getTrustStoreFileName() {
        return trustStoreFileName;
    }

    public void setTrustStoreFileName(String value) {
        if (orig != null) {
            orig.trustStoreFileName = value;
        }
        this.trustStoreFileName = resolve(value);
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(String value) {
        if (orig != null) {
            orig.keyPassword = value;
        }
        this.keyPassword = resolve(value);
    }

    public String getStorePassword() {
        return storePassword;
    }

    public void setStorePassword(String value) {
        if (orig != null) {
            orig.storePassword = value;
        }
        this.storePassword = resolve(value);
    }

    public String getTrustPassword() {
        return trustPassword;
    }

    public void setTrustPassword(String value) {
        if (orig != null) {
            orig.trustPassword = value;
        }
        this.trustPassword = resolve(value);
    }

    /** @return "true" or "false" (as written, for the settings as written) */
    public String getUseSSL() {
        return useSSL;
    }

    public void setUseSSL(String value) {
        if (orig != null) {
            orig.useSSL = value;
        }
        this.useSSL = resolve(value);
    }

    public boolean isUseSSL() {
        // Trimmed before parsing, so " true " counts as true. Null and anything but "true" in any
        // case count as false.
        return Boolean.parseBoolean(useSSL == null ? null : useSSL.trim());
    }

    /** @return the name of the authentication provider bean used when none is named, or null */
    public String getDefaultAuthenticationProviderRef() {
        return defaultAuthenticationProviderRef;
    }

    public void setDefaultAuthenticationProviderRef(String value) {
        if (orig != null) {
            orig.defaultAuthenticationProviderRef = value;
        }
        this.defaultAuthenticationProviderRef = resolve(value);
    }

    public boolean hasDefaultAuthenticationProvider() {
        // A blank reference counts as no provider.
        return defaultAuthenticationProviderRef != null && defaultAuthenticationProviderRef.trim().length() > 0;
    }

    public Set<BradatoPrincipal> getAdminUsers() {
        // Read-only view. Add through addAdminUser so the as-written copy gets the administrator
        // too.
        return Collections.unmodifiableSet(adminUsers);
    }

    public void addAdminUser(BradatoPrincipal principal) {
        if (orig != null) {
            orig.adminUsers.add(principal);
        }
        adminUsers.add(principal);
    }

    /**
     * Checks a user name and password against the administrators: the name may be an
     * administrator's principal id or name.
     *
     * @return the administrator, or null if none has that name and password
     */
    public BradatoPrincipal authenticateAieAdmin(String username, String password) {
        // A null name or password never matches.
        if (username == null || password == null) {
            return null;
        }
        for (BradatoPrincipal admin : adminUsers) {
            // The name may match either the principal id or the name. The password must match
            // exactly.
            if ((username.equals(admin.getPrincipalId()) || username.equals(admin.getName()))
                && password.equals(admin.getPassword())) {
                return admin;
            }
        }
        return null;
    }

    @Override
    public ModelSecurityInfo clone() {
        try {
            ModelSecurityInfo res = (ModelSecurityInfo) super.clone();
            // super.clone() shares the set, so it is copied and adding an administrator to the
            // clone leaves this object untouched.
            res.adminUsers = new LinkedHashSet<BradatoPrincipal>(adminUsers);
            if (orig != null) {
                // Cloned too; otherwise the clone's setters would write into this object's
                // as-written copy.
                res.orig = orig.clone();
            }
            return res;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ModelSecurityInfo)) {
            return false;
        }
        ModelSecurityInfo o = (ModelSecurityInfo) obj;
        // Compares the resolved values only; the as-written copy is not compared.
        return eq(keyStoreFileName, o.keyStoreFileName) && eq(trustStoreFileName, o.trustStoreFileName)
            && eq(keyPassword, o.keyPassword) && eq(storePassword, o.storePassword)
            && eq(trustPassword, o.trustPassword) && eq(useSSL, o.useSSL)
            && eq(defaultAuthenticationProviderRef, o.defaultAuthenticationProviderRef)
            && adminUsers.equals(o.adminUsers);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the key store name and the number of administrators, both compared by equals, so
        // equal objects get equal hashes.
        return (keyStoreFileName == null ? 0 : keyStoreFileName.hashCode()) * 31 + adminUsers.size();
    }

    /** Lists the settings, without the passwords. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("keyStoreFileName=").append(keyStoreFileName);
        sb.append(", trustStoreFileName=").append(trustStoreFileName);
        sb.append(", useSSL=").append(useSSL);
        sb.append(", defaultAuthenticationProvider=").append(defaultAuthenticationProviderRef);
        // Administrators are given by count only.
        sb.append(", admins=").append(adminUsers.size());
        return sb.toString();
    }
}
