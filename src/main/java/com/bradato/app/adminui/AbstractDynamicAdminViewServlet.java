package com.bradato.app.adminui;

import com.bradato.platform.service.WebappLauncher;
import com.bradato.sdk.BradatoException;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDynamicAdminViewServlet extends AbstractAdminViewServlet {

	/** Flag indicating if the module for serving GWT content is loaded */
	private boolean moduleLoaded;

	/** The base for Velocity pages used if GWT is not loaded */
	private String velocityPage;
	
	/** The name of the page to serve. */
	private String dynamicPage;

	@Autowired
	private WebappLauncher webAppLauncher;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		velocityPage = config.getInitParameter("velocityPage");
		this.dynamicPage = config.getInitParameter("dynamicPage");
		String moduleName = config.getInitParameter("moduleName");

		if (StringUtils.isBlank(moduleName)) {
			moduleName = "adminui";
		}

		// Any disabledGWT value, even "false", turns GWT off. Otherwise the GWT page is used only
		// when a web app is registered at /moduleName, which defaults to /adminui.
		if (config.getInitParameter("disabledGWT") == null) {
			moduleLoaded = webAppLauncher.getJettyWebAppContext("/" + moduleName) != null;
		}
	}

	/**
	 * Override the page name so GWT can be shown.
	 */
	@Override
	protected final String getPageName() {
		if (moduleLoaded) {
			return "gwt-page";
		}
		else {
			return velocityPage;
		}
	}

	/**
	 * Adds the path to the page to the Velocity context. Override this method
	 * to put in any page specific variables.
	 * 
	 * @param req
	 *            the HTTP request
	 * @param ctx
	 *            the current Velocity context
	 */
	@Override
	protected synchronized void populateVelocityContext(HttpServletRequest req, VelocityContext ctx) throws BradatoException {
		super.populateVelocityContext(req, ctx);

		// only do this if gwt is loaded
		if (moduleLoaded) {
			// get the query string, if any, and add it to the dynamic page

			String uri = dynamicPage;

			if (req.getQueryString() != null) {

				// The separator depends on dynamicPage: "page?x=1" plus "a=2" gives
				// "page?x=1&a=2". dynamicPage must be set when the module is loaded.
				if (!uri.contains("?")) {
					uri += "?";
				}
				else {
					uri += "&";
				}
				uri += req.getQueryString();
			}

			ctx.put("url", uri);

			Enumeration<?> parameterNames = req.getParameterNames();
			// Each parameter is put under its own name as a String array and can overwrite keys
			// set by the base class.
			while (parameterNames.hasMoreElements()) {
				String next = (String) parameterNames.nextElement();
				ctx.put(next, req.getParameterValues(next));
			}
		}
	}
}
