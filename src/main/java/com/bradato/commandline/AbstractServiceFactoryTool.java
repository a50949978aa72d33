package com.bradato.commandline;

import com.bradato.app.config.zookeeper.AbstractConfigServerTool;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.AuthParams;
import com.bradato.service.CuratorHelper;
import com.bradato.service.JmxAuthParams;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

/**
 * Base for tools that reach services through ServiceFactory. run only sets up the connection, the
 * project and authentication, and always returns 0.
 */
public abstract class AbstractServiceFactoryTool extends AbstractConfigServerTool
{
    /**
     * Holder for the credentials string from the command line.
     */
    private String credentials;
    
    /**
     * Get the credentials string to use to access a server that requires authentication (if it does).
     * The string is of the form username/password.
     * @return the credentials
     */
    @ConfigurationOption(longOpt="credentials", description="HTTP authentication credentials needed if the server requires authentication.  (example: username/password)")
    public String getCredentials()
    {
        return credentials;
    }

    /**
     * Set the credentials to use to access a server that requires authentication (if it does).
     * The string must be of the form username/password.
     * @param value the credentials
     */
    public void setCredentials(String value)
    {
        // Only the presence of a slash is checked, so "/x" and "user/" are accepted with an empty
        // username or password.
        if (value == null)
            this.credentials = null;
        else if (value.indexOf('/') == -1)
            throw new IllegalArgumentException("Credentials must be of the form username/password");
        else
            this.credentials = value;
    }
    
    /**
     * Resolve the username used for authentication. If none was provided, then look it up in the 
     * BradatoConfig. 
     * @return the username.
     */
    protected String resolveUsername()
    {
        // Without credentials, both username and password come from the properties, never one from
        // each source.
        if (credentials == null)
            return PsbProperties.getProperty("httpReceiverAdminUsername");
        else
        {
            // Limit 2 splits at the first slash only, so the password may contain slashes:
            // "admin/a/b" gives user "admin" and password "a/b".
            String[] parsed = credentials.split("/", 2);
            return parsed[0];
        }
    }
    
    /**
     * Resolve the password used for authentication. If none was provided, then look it up in the 
     * BradatoConfig. 
     * @return the password.
     */
    protected String resolvePassword()
    {
        if (credentials == null)
            return PsbProperties.getProperty("httpReceiverAdminPassword");
        else
        {
            String[] parsed = credentials.split("/", 2);
            return parsed[1];
        }
    }
    
    @SuppressWarnings("resource")
    @Override
    public int run() throws BradatoException
    {
        // A null value leaves any connection info or project name set earlier unchanged.
        if (zookeeper != null)
            CuratorHelper.setConnectionInfo(zookeeper);
        
        if (projectName != null)
            Platform.instance.setProjectName(projectName);
        
        Resources.getHome();
        
        String username = resolveUsername();
        String password = resolvePassword();

        // The same username and password are registered for both AuthParams and JmxAuthParams.
        ServiceFactory.setFactoryParams(new Params(username, password));

        return 0;
    }
    
    /**
     * Immutable pair that answers both authentication interfaces.
     */
    private static class Params implements AuthParams, JmxAuthParams
    {
        private final String username;
        private final String password;
        public Params(String username, String password)
        {
            this.username = username;
            this.password = password;
        }
        
        @Override
        public String getUsername()
        {
            return this.username;
        }

        @Override
        public String getPassword()
        {
            return this.password;
        }
    }
}
