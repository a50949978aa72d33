package com.bradato.app;

import com.bradato.platform.util.VelocityUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A base class for servlets that use Velocity template files to render their output.
 */
public abstract class AbstractVelocityServlet extends ApplicationContextAwareServlet {

  private VelocityEngine ve;
  protected BradatoLogger log = BradatoLogger.getLogger(this.getClass());

  // Methods to be implemented

  /**
   * Get the name of the template to use for this servlet.
   * 
   * @param context The current Velocity context.
   * @return The name of the template file.
   */
  protected abstract String getTemplateName(VelocityContext context);

  /**
   * Get the name of the page to use for this servlet. The name may be put into the Velocity context and used
   * for menu highlighting (for example).
   * 
   * @return The page name. If Velocity is used for highlighting, this should match the ID of the <li> for the
   *         current page in the left-hand nav.
   */
  protected abstract String getPageName();

  /**
   * Add any values that a specific implementation needs to the Velocity context. This will be called every time the
   * servlet is executed.
   * 
   * @param req The servlet request.
   * @param context The Velocity context.
   * @throws BradatoException If there is an error adding the values.
   */
  protected abstract void populateVelocityContext(HttpServletRequest req, VelocityContext context)
      throws BradatoException;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // A fresh engine is built per servlet instance, so each subclass can add its own properties
    // before init without affecting others.
    ve = new VelocityEngine();
    Properties props = VelocityUtils.getStandardProperties();
    // Subclass overrides run after the standard properties are loaded, so they can replace any
    // standard value.
    augmentVelocityProperties(props);
    try {
      ve.init(props);
    } catch (Exception e) {
      // Initialization failure is only logged, not rethrown; the servlet still comes up and later
      // requests fail inside buildResponse.
      log.error(ConfigurationError.GENERAL_ERROR, e, "Could not initialize Velocity");
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    render(req, resp);
  }

  protected void render(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    render(req, resp, null);
  }

  protected void render(HttpServletRequest req, HttpServletResponse resp, Map<String, Object> params)
      throws ServletException, IOException {
    try {
      // Request encoding must be set before any parameter is read, which is why it comes before
      // populateVelocityContext.
      req.setCharacterEncoding("utf-8");
      VelocityContext ctx = new VelocityContext();
      String currentPage = getPageName();
      ctx.put("currentPage", currentPage);
      // The content path is derived from the page name, e.g. page "status" gives
      // "/templates/status.vm".
      ctx.put("content", "/templates/" + currentPage + ".vm");
      // Caller-supplied params are added after the fixed keys, so a params entry named
      // "currentPage" or "content" replaces them.
      if (params != null && params.size() > 0) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
          ctx.put(entry.getKey(), entry.getValue());
        }
      }
      // The subclass runs last and can overwrite anything already in the context.
      populateVelocityContext(req, ctx);
      buildResponse(ctx, resp);
    } catch (BradatoException ae) {
      // Only BradatoException is wrapped here; exceptions raised while merging the template are
      // handled inside buildResponse instead.
      throw new ServletException("Error rendering page", ae);
    }
  }

  /**
   * This method will be called if a generic exception occurs while building the response. To handle
   * the exception differently, override this method.
   * 
   * @param ex The exception encountered.
   * @param resp The current servlet response.
   * @return The exception whose message is sent in the error response and which is logged.
   */
  protected Exception handleException(Exception ex, HttpServletResponse resp) {
    return ex;
  }

  /**
   * Build the servlet response by running the Velocity engine.
   * 
   * @param context The Velocity context.
   * @param resp The servlet response to write output to.
   * @throws IOException If an I/O error occurs.
   */
  protected void buildResponse(VelocityContext context, HttpServletResponse resp)
      throws IOException {
    try {
      // Headers must be set before getWriter so the charset applies to the writer that is
      // returned.
      resp.setContentType(getContentType());
      resp.setCharacterEncoding("utf-8");
      // Together these headers ask browsers and proxies not to cache, so each request re-renders
      // the page.
      resp.setHeader("Cache-Control", "no-cache");
      resp.setDateHeader("Expires", 0L);
      resp.setHeader("Pragma", "no-cache");
      resp.setDateHeader("Max-Age", 0L);
      Writer writer = resp.getWriter();
      ve.mergeTemplate(getTemplateName(context), "UTF-8", context, writer);
    } catch (Exception e) {
      // handleException may return a different exception; its message becomes the error body and
      // it is what gets logged.
      Exception e1 = handleException(e, resp);
      // If output was already committed by a partial merge, sendError itself fails with
      // IllegalStateException.
      resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e1.getMessage());
      log.error(ConfigurationError.GENERAL_ERROR, e1, "Could not build response");
    }
  }

  /**
   * Get the content type for this servlet.
   * 
   * @return The default implementation is to return "text/html".
   */
  protected String getContentType() {
    return "text/html";
  }

  // Formatting utility methods

  /**
   * Format a float as a string with two decimal places.
   * 
   * @param f The value to format.
   * @return The formatted string.
   */
  protected String format(float f) {
    return format(f, 2);
  }

  /**
   * Format a float as a string with the specified number of fraction digits.
   * 
   * @param f The value to format.
   * @param count The number of fraction digits to use in formatting.
   * @return The formatted string.
   */
  protected String format(float f, int count) {
    // A new formatter is created per call because NumberFormat is not thread-safe and servlets
    // serve concurrent requests.
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(count);
    // Setting min and max to the same count forces exactly that many digits, e.g. format(1.5f, 2)
    // gives "1.50" in an English locale.
    nf.setMinimumFractionDigits(count);
    return nf.format(f);
  }

  protected void augmentVelocityProperties(Properties props) {
    // Every template can call macros from this shared library; subclasses that override should
    // call super to keep it.
    props.setProperty("velocimacro.library", "/templates/macros.vm");
  }
}
