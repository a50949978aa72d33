/*
 * Shows the log4j level settings page and applies level changes. On a GET it puts the root level,
 * the selectable level names, the escaped logger name from the request, the classes the logging
 * API reports, and the levels set on those classes into the template. It also puts a "viewstate"
 * map parsed from a cookie. A POST with mode "setting" changes one logger's level and then
 * redirects back with a 303.
 */
package com.bradato.app.adminui;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.LoggingApi;
import com.bradato.util.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for logging settings page
 *
 */
public class LoggingSettingServlet extends AbstractAdminViewServlet
{
  private static final long serialVersionUID = -948617271824648168L;

  @Autowired
  private transient LoggingApi api = null;

  @Override
  protected String getPageName() {
    return "loggingsetting";
  }

  @Override
  protected void populateVelocityContext(final HttpServletRequest request, VelocityContext context) throws BradatoException {
    super.populateVelocityContext(request, context);

    // The root logger's level is shown as the current default.
    Logger logger = Logger.getRootLogger();
    String[] levels = new String[] {"fatal", "error", "warn", "info", "debug", "trace"};
    context.put("current", logger.getLevel());
    context.put("levels", levels);
    // The requested logger name is HTML-escaped before it goes into the template.
    context.put("loggerName", StringEscapeUtils.escapeHtml(request.getParameter("loggerName")));
    context.put("loggerNames", api.getLoggedBradatoClasses());
    
    String viewstate = ServletUtils.getCookieAsString(request, "viewstate-logsetting");
    if (viewstate != null) {
      // The cookie holds query-string-style data and is parsed into key/value pairs. Without the
      // cookie "viewstate" is put as null.
      context.put("viewstate", ServletUtils.parseQueryString(viewstate));
    } else {
      context.put("viewstate", null);
    }
      
    Map<String, String> currentSettings = new HashMap<String, String>();
    
    List<String> loggers = api.getLoggedBradatoClasses();
    for (String className : loggers) {
      logger = Logger.getLogger(className);
      Level level = logger.getLevel();
      // Loggers with no level of their own are left out, so currentSettings only lists explicitly
      // set levels.
      if (level == null) {
    	  continue;
      }
      currentSettings.put(className, level.toString());
    }
    context.put("currentSettings", currentSettings);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    String mode = req.getParameter("mode");
    Map<String, Object> params = new HashMap<String, Object>();

    // The level only changes when mode is "setting" and the level parameter is not blank. An
    // unknown level string keeps the logger's current level.
    if (mode != null && mode.equals("setting")) {
      String levelStr = req.getParameter("level");
      String loggerName = req.getParameter("loggerName");
      
      if (StringUtils.isNotBlank(levelStr)) {
        Logger logger = Logger.getLogger(loggerName);
        Level level = logger.getLevel();
        level = Level.toLevel(levelStr, level);
        logger.setLevel(level);
      }
      params.put("saved", true);
    }
    
    
    // Issue an HTTP Redirect in response to the just processed POST request.
    resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
    resp.setHeader("Location", req.getRequestURI());
  }
}
