package com.bradato.security.webapp;

import com.bradato.security.authentication.BradatoLoginService;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.jetty.security.authentication.FormAuthenticator;

/**
 * The "/login" page of a web application. Without an action it shows the login form, which posts
 * the user name and password to the form authenticator ({@link BasicAndFormAuthenticator});
 * {@code action=error} shows the form again with a notice that the login failed;
 * {@code action=logout} ends the session (and with it the login in every web application) and
 * goes back to the application's start page. A web application without form login (no login
 * service) has no form: the page goes to the start page.
 */
public class LoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String PARAM_ACTION = "action";
    public static final String ACTION_ERROR = "error";
    public static final String ACTION_LOGOUT = "logout";

    private final transient BradatoLoginService loginService;

    /**
     * @param loginService the service that checks the form's credentials, or null when the web
     *            application has no form login
     */
    public LoginServlet(BradatoLoginService loginService) {
        this.loginService = loginService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String action = req.getParameter(PARAM_ACTION);
        String home = req.getContextPath() + "/";
        // Checked before the login service, so logout works in a web application without form
        // login too.
        if (ACTION_LOGOUT.equals(action)) {
            // false so a request without a session does not create one just to end it.
            HttpSession session = req.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            resp.sendRedirect(home);
            return;
        }
        // A user who is already logged in has no use for the form and goes to the start page.
        if (loginService == null || req.getUserPrincipal() != null) {
            resp.sendRedirect(home);
            return;
        }
        resp.setContentType("text/html");
        resp.setCharacterEncoding("UTF-8");
        // Keeps the login page out of caches, so every visit asks the server again.
        resp.setHeader("Cache-Control", "no-cache, no-store");
        writeForm(resp.getWriter(), req.getContextPath(), ACTION_ERROR.equals(action));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A POST, such as a request the authenticator forwards to this page, shows the same page
        // as a GET.
        doGet(req, resp);
    }

    private void writeForm(PrintWriter out, String contextPath, boolean failed) {
        // The realm name and the context path are escaped before going into the HTML; a null name
        // gives a heading of just "Login".
        String realm = StringEscapeUtils.escapeHtml(loginService.getName() == null ? "" : loginService.getName());
        out.println("<!DOCTYPE html>");
        out.println("<html>");
        out.println("<head><meta charset=\"UTF-8\"/><title>Login</title></head>");
        out.println("<body>");
        out.println("<h2>Login" + (realm.isEmpty() ? "" : " to " + realm) + "</h2>");
        // Only action=error adds the notice; any other action shows the plain form.
        if (failed) {
            out.println("<p class=\"error\">Invalid user name or password.</p>");
        }
        // The form posts to the authenticator's security check under this context; the field names
        // below are the ones the form authenticator reads.
        out.println("<form method=\"post\" action=\"" + StringEscapeUtils.escapeHtml(contextPath) + FormAuthenticator.__J_SECURITY_CHECK + "\">");
        out.println("<p><label>User name <input type=\"text\" name=\"" + FormAuthenticator.__J_USERNAME + "\" autofocus=\"autofocus\"/></label></p>");
        out.println("<p><label>Password <input type=\"password\" name=\"" + FormAuthenticator.__J_PASSWORD + "\"/></label></p>");
        out.println("<p><input type=\"submit\" value=\"Login\"/></p>");
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
        out.flush();
    }
}
