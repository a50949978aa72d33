/*
 * Prints encoded forms of a password. When -p is not given, the password is read from the console
 * without echo. The output order is fixed: the Jetty Password form, a second encoding of that
 * form, the MD5 digest, and, only when a username is given, a crypt form computed with that
 * username.
 */
package com.bradato.commandline;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.annotation.ConfigurationOption;

import org.eclipse.jetty.util.security.Credential;

@ConfigurationOption(description="Generate encoded passwords")
public class Password implements BradatoRunnable
{
    private String username = null;
    private String password = null;
    
    @com.bradato.util.SuppressWarnings("NP_ALWAYS_NULL")
    @Override
    public int run() throws BradatoException
    {
        if (password == null)
        {
            // System.console() is null when no interactive terminal is attached, for example when
            // input is redirected. In that case the password must come from -p.
            if (System.console() == null)
                throw new BradatoException(PlatformError.NO_CONSOLE_AVAILABLE, "No console available please supply a password on the command line");
            char[] c = System.console().readPassword("Password: ");
            // readPassword returns null at the end of input, for example when the console stream
            // is closed.
            if (c == null)
                throw new BradatoException(PlatformError.FAILED_READ, "Failed to read password from console");
            password = new String(c);
        }
        org.eclipse.jetty.util.security.Password pw = new org.eclipse.jetty.util.security.Password(password);

        System.out.println(pw.toString());
        System.out.println(org.eclipse.jetty.util.security.Password.obfuscate(pw.toString()));
        System.out.println(Credential.MD5.digest(password));
        // Printed only when -u is given, so the output has three lines without a username and four
        // with one.
        if (username != null)
            System.out.println(Credential.Crypt.crypt(username, pw.toString()));
        
        return 0;
    }

    /**
     * @return the username
     */
    @ConfigurationOption(shortOpt="u", longOpt="username", required=false, description="The username to encode the password for")
    public String getUsername()
    {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * @return the password
     */
    @ConfigurationOption(shortOpt="p", longOpt="password", required=false, description="The password to encode (will ask from console if not supplied)")
    public String getPassword()
    {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password)
    {
        this.password = password;
    }
}
