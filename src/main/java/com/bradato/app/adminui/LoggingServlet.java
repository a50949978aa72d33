/*
 * Shows the most recent log messages from the logging API, HTML-escaped and limited to a line
 * count the user picks, and accepts POSTs that change a log4j logger's level. The line count comes
 * from the request parameter, then the "numLine" cookie, then a default of 10. Each POST answers
 * with a 303 redirect back to the same URI, so a refresh does not resend the form.
 */
package com.bradato.app.adminui;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.LoggingApi;
import com.bradato.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

  public class LoggingServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = 2480836355639502485L;

    @Autowired
    private transient LoggingApi api = null;

    @Override
    protected String getPageName() {
      return "logging";
    }

    @Override
    protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
      super.populateVelocityContext(request, context);

      String numLineStr = request.getParameter("numLine");
      // The parameter wins over the cookie. If the chosen string is missing or not a number,
      // parseInt throws a NumberFormatException, which is ignored, and 10 stays in place.
      int numLine = 10;
      try {
        if (numLineStr != null) {
          numLine = Integer.parseInt(numLineStr);
        } else {
          numLineStr = ServletUtils.getCookieAsString(request, "numLine");
          numLine = Integer.parseInt(numLineStr);
        }
      } catch (final NumberFormatException e) {
        // Ignored
      }
      context.put("numLine", numLine);

      context.put("logs", getRecentLogs(numLine));
      context.put("numLine", numLine);
      // The options offered for the line-count selector in the template.
      context.put("numLineOptions", new int[] {10, 20, 50, 100});
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

      final String mode = req.getParameter("mode");
      final Map<String, Object> params = new HashMap<String, Object>();

      // The level only changes when mode is "setting" and the level parameter is not blank. Any
      // other POST just redirects.
      if (mode != null && mode.equals("setting")) {
        final String levelStr = req.getParameter("level");
        final String loggerName = req.getParameter("loggerName");

        if (StringUtils.isNotBlank(levelStr)) {
          final Logger logger = Logger.getLogger(loggerName);
          Level level = logger.getLevel();
          // Level.toLevel falls back to the logger's current level when the string is not a level
          // name, so an unknown value leaves the level as it was.
          level = Level.toLevel(levelStr, level);
          logger.setLevel(level);
        }
        params.put("saved", true);
      }


      // Issue an HTTP Redirect in response to the just processed POST request.
      resp.setStatus(HttpServletResponse.SC_SEE_OTHER);
      resp.setHeader("Location", req.getRequestURI());
    }

    /**
     * Returns the last numLine log messages, HTML-escaped.
     */
    public List<String> getRecentLogs(final int numLine) {
      List<String> logs = new ArrayList<String>();
      // Without an injected API the list stays empty, so the page shows no lines.
      if(api != null) {
        logs = api.getRecentLogMessages();
      }
      final ArrayList<String> escapedLogs = new ArrayList<String>(numLine);
      // Starts numLine lines from the end, but never before zero. For example, 25 messages with
      // numLine 10 returns indices 15 to 24, while 5 messages return all 5.
      for (int i = Math.max(0, logs.size() - numLine); i < logs.size(); i++) {
        final String line = logs.get(i);
        // Only angle brackets are replaced. Other characters go through unchanged.
        escapedLogs.add(line.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
      }
      return escapedLogs;
    }

    /**
     * Lets the logging API be set by hand instead of being injected.
     */
    public void setLoggingApi(final LoggingApi api) {
      this.api = api;
    }
}
