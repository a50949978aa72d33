package com.bradato.platform.service.webapp;

import com.bradato.security.authentication.AuthenticationProvider;

import java.util.List;

/**
 * Mutable configuration holder for one web application; every field starts unset (null or false)
 * until its setter is called.
 */
public class Webapp {
    private String webappDir;
    private String ctxPath;
    private List<String> roles;
    /**
     * The provider object and the provider bean name are stored independently; nothing here keeps
     * them consistent.
     */
    private AuthenticationProvider authProvider = null;
    private String authenticationProviderBeanName = null;
    private String authMethod = null;
    private String defaultWebXml = null;
    private boolean requiresAuthentication = false;


    public void setWebAppDirectory(String webAppDirectory) {
        this.webappDir = webAppDirectory;
    }

    public String getWebAppDirectory() {
        return webappDir;
    }

    public String getContextPath() {
        return ctxPath;
    }

    public void setContextPath(String contextPath) {
        this.ctxPath = contextPath;
    }

    /**
     * The list is stored by reference, so later changes to the caller's list are visible through
     * getRoles.
     */
    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getRoles() {
        return this.roles;
    }

    public AuthenticationProvider getAuthenticationProvider() {
        return authProvider;
    }

    public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
        this.authProvider = authenticationProvider;
    }

    public String getAuthenticationMethod() {
        return authMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authMethod = authenticationMethod;
    }

    public String getDefaultWebXml() {
        return this.defaultWebXml;
    }

    public void setDefaultWebXml(String defaultWebXml) {
        this.defaultWebXml = defaultWebXml;
    }

    /**
     * Sets a string indicating the bean name for the AuthenticationProvider to be used by this webapp.
     * This must be a bean name and not a reference to an actual object.
     */
    public void setAuthenticationProviderBeanName(String authenticationProviderBeanName) {
        // Only the name is kept; resolving it to an AuthenticationProvider happens elsewhere.
        this.authenticationProviderBeanName = authenticationProviderBeanName;
    }

    public String getAuthenticationProviderBeanName() {
        return this.authenticationProviderBeanName;
    }

    /**
     * Indicates whether the webapp only allows access for authenticated users.  This
     * will default to false.
     *
     * @return true if authentication may be required in order to access the webapp, false if the webapp is public.
     */
    public boolean isRequiresAuthentication() {
        return requiresAuthentication;
    }

    /**
     * Sets whether this webapp requires authentication in order to access it.
     */
    public void setRequiresAuthentication(boolean requiresAuthentication) {
        this.requiresAuthentication = requiresAuthentication;
    }
}
