/*
 * Renders the admin search page with the identity of one configured admin user as default form
 * values, falling back to the literal strings "realmId", "principalId" and "principalName" when no
 * security info or admins exist. A GET that carries a "workflows" parameter skips the page: all
 * request parameters are wrapped in a CGI request, turned into a QueryRequest, sent to the query
 * receiver, and the reply is written back as XML.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.Bradato;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.util.MessageUtils;
import com.bradato.util.XMLSerializer;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class SearchServlet extends AbstractAdminViewServlet {
    private static final long serialVersionUID = -1596995122425828824L;

    @Override
    protected String getPageName() {
        return "search";
    }


    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);
        String realmId = "realmId";
        String principalId = "principalId";
        String principalName = "principalName";

        ModelSecurityInfo sec = Bradato.getInstance().getConfiguration().getSecurityInfo();
        if (sec != null) {
            Set<BradatoPrincipal> admins = sec.getAdminUsers();
            if (admins != null && admins.size() > 0) {
                // Takes whichever admin the set's iterator returns first; with several admins the
                // choice follows the set's iteration order.
                BradatoPrincipal admin = admins.iterator().next();
                realmId = admin.getRealmId();
                principalId = admin.getPrincipalId();
                principalName = admin.getPrincipalName();
            }
        }
        context.put("realmId", realmId);
        context.put("principalId", principalId);
        context.put("principalName", principalName);
    }


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        if (request.getParameter("workflows") == null) {
            super.doGet(request, resp);
        } else {
            // Each debug search gets a fresh random id, and the full parameter map becomes the CGI
            // parameters from which QueryRequest.create builds the query.
            CgiRequest cgi = new CgiRequest(UUID.randomUUID());
            cgi.setCgiParameters(request.getParameterMap());
            try {
                QueryRequest req = QueryRequest.create(cgi);
                PlatformMessage pmr = MessageUtils.send(req, "node://queryReceiver");
                resp.setCharacterEncoding("utf-8");
                resp.setContentType("text/xml");
                // The whole reply message is serialized as XML, whatever its type, and the writer
                // is flushed.
                XMLSerializer.getInstance().serialize(pmr, resp.getWriter());
                resp.getWriter().flush();
            } catch (BradatoException e) {
                // Build or send failures surface to the container as a ServletException.
                throw new ServletException("Error running debug search", e);
            }
        }
    }
}
