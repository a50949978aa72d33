/*
 * Shows an MVC page inside the shared admin template: the target address comes from the "mvcPage"
 * init parameter read once in init and is put into the context as "url" with the request's query
 * string appended. Every request parameter is also exposed in the context as its array of values.
 */
package com.bradato.app.adminui;

import com.bradato.sdk.BradatoException;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

public class SpringMvcAdminViewServlet extends AbstractAdminViewServlet {
  private String mvcPage;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    mvcPage = config.getInitParameter("mvcPage");
  }

  @Override
  protected final String getPageName() {
    return "mvc-page";
  }

  @Override
  protected synchronized void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
    super.populateVelocityContext(request, context);

    // Joins with "?" or "&", e.g. "/mvc/foo" and a=1 give "/mvc/foo?a=1", while "/mvc/foo?x=2"
    // gives "/mvc/foo?x=2&a=1".
    String uri = mvcPage;
    if (request.getQueryString() != null) {
      if (!uri.contains("?")) {
        uri += "?";
      } else {
        uri += "&";
      }
      uri += request.getQueryString();
    }
    context.put("url", uri);

    Enumeration<?> en = request.getParameterNames();
    while (en.hasMoreElements()) {
      String next = (String)en.nextElement();
      // Stored as String arrays, so a template reads a single-valued parameter as its first
      // element.
      context.put(next,  request.getParameterValues(next));

    }
  }
}
