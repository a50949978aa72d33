/*
 * Starts a Jetty server on a free loopback port with two protected contexts, /a and /b, whose
 * logins go through BradatoLoginService to a provider that knows only joe, and drives them over
 * HTTP. The request helper keeps the SessionId cookie in a field between calls, so the requests of
 * one test act as one browser session. start runs before each test and stop after it. Two tests
 * use the login service directly, without the server: one covers anonymous login and the other
 * covers the credentials a thread holds.
 */
package com.bradato.security.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;
import com.bradato.security.authentication.AuthenticationProvider;
import com.bradato.security.authentication.BradatoLoginService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Login to web applications set up as WebappLauncher sets them up: the form login, basic
 * credentials, one login for every context, and logout.
 */
public class WebLoginTest {

    /**
     * Built and started in start, stopped in stop, so each test gets a fresh server.
     */
    private Server server;
    private String base;
    /**
     * The name=value part of the latest SessionId cookie the server set; request sends it back, so
     * login state carries from one request to the next within a test, and a test sets it to null
     * to start without a session.
     */
    private String cookie;

    /** Knows joe, whose password is "pw". */
    public static class TestProvider implements AuthenticationProvider {
        @Override
        public BradatoPrincipal authenticate(String username, String password) {
            // Any other pair yields null, the failed case the tests provoke with joe/wrong and
            // joe:nope.
            return "joe".equals(username) && "pw".equals(password)
                ? new BradatoPrincipal("test", "joe", "joe", BradatoPrincipal.PrincipalType.USER) : null;
        }
    }

    /** Greets the logged-in user. */
    public static class HelloServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // getRemoteUser gives the logged-in name, so a page reached after joe's login reads
            // "hello joe".
            resp.getWriter().print("hello " + req.getRemoteUser());
        }
    }

    /**
     * Builds one context at path; called twice, it gives /a and /b their own security handler,
     * login service and session manager. Every path needs the authenticated role, /login goes to
     * the login servlet and /page to the greeting.
     */
    private ServletContextHandler webapp(String path) {
        Constraint secure = new Constraint(Constraint.__FORM_AUTH, BradatoLoginService.AIE_AUTHENTICATED_ROLE);
        secure.setAuthenticate(true);
        ConstraintMapping all = new ConstraintMapping();
        all.setConstraint(secure);
        all.setPathSpec("/*");
        ConstraintSecurityHandler sh = new ConstraintSecurityHandler();
        sh.setRealmName("test");
        sh.addConstraintMapping(all);
        BradatoLoginService loginService = new BradatoLoginService("test", new TestProvider(), null);
        BasicAndFormAuthenticator authenticator = new BasicAndFormAuthenticator("/login", "/login?action=error", true);
        authenticator.setAlwaysSaveUri(true);
        sh.setAuthenticator(authenticator);
        sh.setLoginService(loginService);

        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath(path);
        CrossContextSessionManager sessions = new CrossContextSessionManager();
        // With no path parameter name, the session id travels only in the cookie that request
        // captures.
        sessions.setSessionIdPathParameterName(null);
        sessions.getSessionCookieConfig().setName("SessionId");
        // Named SessionId with path /, the cookie is sent to both /a and /b, which lets a login
        // made in /a be seen in /b.
        sessions.getSessionCookieConfig().setPath("/");
        ctx.setSessionHandler(new SessionHandler(sessions));
        ctx.setSecurityHandler(sh);
        ctx.addServlet(new ServletHolder(new LoginServlet(loginService)), "/login");
        ctx.addServlet(new ServletHolder(new HelloServlet()), "/page");
        return ctx;
    }

    @Before
    public void start() throws Exception {
        server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, read back once the server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        contexts.addHandler(webapp("/a"));
        contexts.addHandler(webapp("/b"));
        server.setHandler(contexts);
        // Set on the server, so both contexts' session managers draw ids from this one manager.
        server.setSessionIdManager(new HashSessionIdManager());
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** @return the status and the body, as "status body" */
    private String request(String path, String form, String authorization) throws IOException {
        // Redirects are not followed, so a test sees the 302 itself; the cookie and authorization
        // headers go out only when non-null, and a non-null form turns the request into a POST.
        HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
        con.setInstanceFollowRedirects(false);
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        if (authorization != null) {
            con.setRequestProperty("Authorization", authorization);
        }
        if (form != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the answer, so the headers read below
        // are the response's.
        int status = con.getResponseCode();
        List<String> set = con.getHeaderFields().get("Set-Cookie");
        if (set != null) {
            for (String c : set) {
                // Only the SessionId cookie is kept, cut at the first ';', e.g. "SessionId=abc;
                // Path=/" becomes "SessionId=abc".
                if (c.startsWith("SessionId=")) {
                    cookie = c.substring(0, c.indexOf(';'));
                }
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Status 400 and above have their body on the error stream, which can be null, hence the
        // check below.
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            if (in != null) {
                byte[] buf = new byte[4096];
                // The loop ends when read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
            }
        }
        // A 200 page with body "hello joe" gives "200 hello joe".
        return status + " " + body.toString("UTF-8");
    }

    @Test
    public void formLoginHoldsInEveryContextUntilLogout() throws IOException {
        // Without a login, the page answers 200 with the login form, whose action is the context's
        // own j_security_check.
        String page = request("/a/page", null, null);
        assertTrue(page, page.startsWith("200 ") && page.contains("action=\"/a/j_security_check\""));

        String failed = request("/a/j_security_check", "j_username=joe&j_password=wrong", null);
        assertTrue(failed, failed.contains("Invalid user name or password"));

        // A good login answers 302, and any new SessionId cookie it sets replaces the stored one.
        String login = request("/a/j_security_check", "j_username=joe&j_password=pw", null);
        assertTrue(login, login.startsWith("302 "));
        assertEquals("200 hello joe", request("/a/page", null, null));
        // The same cookie reaches /b, and joe is logged in there without a second login.
        assertEquals("200 hello joe", request("/b/page", null, null));

        // Logging out through /b ends the login in /a too: the next /a page shows the form again.
        String logout = request("/b/login?action=logout", null, null);
        assertTrue(logout, logout.startsWith("302 "));
        String after = request("/a/page", null, null);
        assertTrue(after, after.contains("j_security_check"));
    }

    @Test
    public void basicCredentialsAreAccepted() throws IOException {
        String joe = "Basic " + Base64.getEncoder().encodeToString("joe:pw".getBytes(StandardCharsets.UTF_8));
        String wrong = "Basic " + Base64.getEncoder().encodeToString("joe:nope".getBytes(StandardCharsets.UTF_8));
        assertEquals("200 hello joe", request("/b/page", null, joe));
        // Cleared so any session left by joe's basic login cannot let the next request through;
        // the 401 then comes from the wrong password alone.
        cookie = null;
        assertTrue(request("/b/page", null, wrong).startsWith("401 "));
    }

    @Test
    public void anonymousLoginLeavesTheSharedAnonymousPrincipalAsItWas() {
        // answers as the anonymous provider does, with the one shared anonymous principal
        BradatoLoginService anonymous = new BradatoLoginService("test", new AuthenticationProvider() {
            @Override
            public BradatoPrincipal authenticate(String username, String password) {
                return BradatoPrincipal.ANONYMOUS_USER;
            }
        }, null);
        anonymous.setIdentityService(new DefaultIdentityService());
        // The provider hands back the one shared ANONYMOUS_USER; the login still succeeds, and
        // because that object is shared, a role added to it would show up for every user of it.
        assertNotNull(anonymous.login("guest", "any"));
        assertFalse(BradatoPrincipal.ANONYMOUS_USER.getRoles().contains(new BradatoRole(BradatoLoginService.AIE_AUTHENTICATED_ROLE)));
    }

    @Test
    public void aPooledThreadHoldsOnlyTheCredentialsOfTheUserItServes() {
        BradatoLoginService service = new BradatoLoginService("test", new AuthenticationProvider() {
            @Override
            public BradatoPrincipal authenticate(String username, String password) {
                // Accepts any name whose password is the name plus "-pw", e.g. ann with ann-pw.
                return password.equals(username + "-pw") ? new BradatoPrincipal("test", username, username, BradatoPrincipal.PrincipalType.USER) : null;
            }
        }, null);
        IdentityService identities = service.getIdentityService();
        // the form logins of ann and then joe on one thread, each request ending after its login
        UserIdentity ann = service.login("ann", "ann-pw");
        identities.disassociate(null);
        service.login("joe", "joe-pw");
        identities.disassociate(null);
        // ann's next request on that thread, as her session authenticates it
        Object previous = identities.associate(ann);
        // Though joe logged in last on this thread, associating ann must yield ann's password, not
        // his.
        assertEquals("ann-pw", BradatoLoginService.getCredentials());
        identities.disassociate(previous);
        // With the earlier state restored, no credentials are left on the thread.
        assertNull(BradatoLoginService.getCredentials());
    }
}
