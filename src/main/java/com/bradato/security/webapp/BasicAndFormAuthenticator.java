package com.bradato.security.webapp;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.Authentication;

/**
 * Form login for browsers that also takes HTTP basic credentials: a request that carries a basic
 * Authorization header (a tool or another node calling the web application) is authenticated
 * from it, every other request through the login form.
 */
public class BasicAndFormAuthenticator extends FormAuthenticator {

    /**
     * Lower case with a trailing space; the match below ignores case, so "Basic " and "BASIC "
     * both select basic authentication, while any other scheme goes to the form.
     */
    private static final String BASIC = "basic ";

    private final BasicAuthenticator basic = new BasicAuthenticator();

    /**
     * @param login the path of the login page
     * @param error the path of the page shown when a login fails
     * @param dispatch true to forward to the login page, false to redirect to it
     */
    public BasicAndFormAuthenticator(String login, String error, boolean dispatch) {
        super(login, error, dispatch);
    }

    @Override
    public void setConfiguration(AuthConfiguration configuration) {
        super.setConfiguration(configuration);
        // Both get the same configuration, so basic credentials are checked against the same login
        // service as the form.
        basic.setConfiguration(configuration);
    }

    @Override
    public Authentication validateRequest(ServletRequest req, ServletResponse res, boolean mandatory) throws ServerAuthException {
        String credentials = ((HttpServletRequest) req).getHeader(HttpHeaders.AUTHORIZATION);
        // A request without an Authorization header takes the form path.
        if (credentials != null && credentials.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return basic.validateRequest(req, res, mandatory);
        }
        return super.validateRequest(req, res, mandatory);
    }
}
