package com.bradato.security.webapp;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.authentication.SessionAuthentication;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.session.AbstractSession;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.HashSessionManager;

/**
 * A session manager whose login holds across the web applications of the server. The contexts
 * share the session id (one cookie on path "/", one session id manager); when a request brings
 * the id of a session that only another context has, and that session is logged in, this context
 * makes its own session under the same id, logged in as the same user. Invalidating one of them
 * (logout) invalidates them all, through the shared id manager.
 */
public class CrossContextSessionManager extends HashSessionManager {

    @Override
    public AbstractSession getSession(String idInCluster) {
        AbstractSession session = super.getSession(idInCluster);
        // A session this context already has is used as is; with no id there is nothing to look
        // for in other contexts.
        if (session != null || idInCluster == null) {
            return session;
        }
        SessionAuthentication login = findLogin(idInCluster);
        if (login == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Created and last accessed now, under the id the request brought, so the shared cookie
        // keeps working.
        session = newSession(now, now, idInCluster);
        // true registers it as a newly created session.
        addSession(session, true);
        // a login of its own, bound to this context's session, so that each session can end its own
        session.setAttribute(SessionAuthentication.__J_AUTHENTICATED,
                new SessionAuthentication(login.getAuthMethod(), login.getUserIdentity(), null));
        return session;
    }

    /**
     * @return the login kept in a session of another context under the id, or null
     */
    private SessionAuthentication findLogin(String clusterId) {
        SessionIdManager ids = getSessionIdManager();
        // With any other id manager the sessions of other contexts cannot be listed, so no login
        // is carried over.
        if (!(ids instanceof HashSessionIdManager)) {
            return null;
        }
        // The first logged-in session under the id supplies the user; sessions of other contexts
        // without a login are passed over.
        for (HttpSession other : ((HashSessionIdManager) ids).getSession(clusterId)) {
            try {
                Object login = other.getAttribute(SessionAuthentication.__J_AUTHENTICATED);
                if (login instanceof SessionAuthentication) {
                    return (SessionAuthentication) login;
                }
            } catch (IllegalStateException e) {
                // that session was invalidated meanwhile
            }
        }
        return null;
    }
}
