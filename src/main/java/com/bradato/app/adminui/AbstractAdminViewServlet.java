package com.bradato.app.adminui;

import com.bradato.admin.api.MultinodeMonitoringApi;
import com.bradato.app.AbstractVelocityServlet;
import com.bradato.app.Bradato;
import com.bradato.app.config.ReadOnlyLicense;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.modules.MenuEntry;
import com.bradato.app.config.modules.Modules;
import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.Version;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.service.Platform;
import com.bradato.util.DateUtils;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.Manifest;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Base class for all administration view servlets.
 */
public abstract class AbstractAdminViewServlet extends AbstractVelocityServlet {

	@Autowired
	private transient MultinodeMonitoringApi multinodeMonitoringApi;

	protected String getTemplateRoot() {
		return "webapps/admin/WEB-INF/classes/templates";
	}

	protected String getPanelTemplateRoot() {
		return "webapps/admin/WEB-INF/classes/templates/panels";
	}

	@Override
	protected String getTemplateName(VelocityContext vctx) {
		return getTemplateRoot() + "/layout.vm";
	}

	/**
	 * Returns the menu entry with the uri if found or null.
	 * 
	 * @param e
	 * @param uri
	 * @return
	 */
	private final static MenuEntry findMenuEntry(MenuEntry e, String uri) {
		if (uri.equals(e.getUri())) {
			return e;
		}

		for (MenuEntry child : e.getChildren()) {
			child = findMenuEntry(child, uri);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Populates the velocity context with the useful properties of the current
	 * user.
	 * 
	 * @param req
	 *            the HTTP request
	 * @param ctx
	 *            the Velocity context
	 */
	@Override
	protected void populateVelocityContext(HttpServletRequest req, VelocityContext ctx) throws BradatoException {

		String userAgent = req.getHeader("User-Agent");
		boolean isIe = false;
		int ieVersion = 0;
		if (userAgent != null) {

			// The checks run in order and the first hit wins. Trident/N.0 maps to IE version N+4,
			// e.g. Trident/7.0 gives 11. Any other Trident token marks IE but leaves the version
			// at 0. A missing header leaves isIe false.
			if (userAgent.contains("Trident/4.0")) {
				isIe = true;
				ieVersion = 8;
			}
			else if (userAgent.contains("Trident/5.0")) {
				isIe = true;
				ieVersion = 9;
			}
			else if (userAgent.contains("Trident/6.0")) {
				isIe = true;
				ieVersion = 10;
			}
			else if (userAgent.contains("MSIE 10")) {
				isIe = true;
				ieVersion = 10;
			}
			else if (userAgent.contains("Trident/7.0")) {
				isIe = true;
				ieVersion = 11;
			}
			else if (userAgent.contains("Trident/8.0")) {
				isIe = true;
				ieVersion = 12;
			}
			else if (userAgent.contains("Trident/9.0")) {
				isIe = true;
				ieVersion = 13;
			}			
			else if (userAgent.contains("Trident/10.0")) {
				isIe = true;
				ieVersion = 14;
			}			
			else if (userAgent.contains("Trident/")) {
				isIe = true;
			}
		}

		ctx.put("isIe", isIe);
		ctx.put("isVersion", ieVersion);
		ctx.put("gwtPagesInOwnTab", false);

		boolean showCopyright = Boolean.parseBoolean(PsbProperties.getProperty("showCopyright", "true"));
		ctx.put("showCopyright", showCopyright);

		// Two cards are always shown, and each installed optional module adds one. cardSize splits
		// a 12-column row: 2 cards give 6, 3 give 4 and 4 give 3.
		int cardCount = 2;

		boolean sonarInstalled = Bradato.getInstance().getConfiguration().isModuleLoaded("sonar");
		boolean businesscenterInstalled = Bradato.getInstance().getConfiguration().isModuleLoaded("businesscenter");
        
		if (sonarInstalled) {
			cardCount++;
		}
		
		if (businesscenterInstalled) {
			cardCount++;
		}

		int cardSize = 12/cardCount;
		
		ctx.put("sonarInstalled", sonarInstalled);
		ctx.put("businesscenterInstalled", businesscenterInstalled);
		ctx.put("cardSize", cardSize);
		
		int basePort = Platform.instance.baseport();
		ctx.put("templateRoot", getTemplateRoot());
		ctx.put("panelTemplateRoot", getPanelTemplateRoot());
		ctx.put("basePort", basePort);
		ctx.put("recPort", basePort + DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET.getOffset());
		ctx.put("qrPort", basePort + DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET.getOffset());
		try {
			// If the request URL cannot be parsed, the server's local name is used, so host is
			// always set.
			ctx.put("host", new URL(req.getRequestURL().toString()).getHost());
		} catch (Exception e) {
			log.warn(KernelError.NETWORK_ERROR, e, "Error getting host from requested URI %s", req.getRequestURL());
			ctx.put("host", req.getLocalName());
		}

		// business card
		BradatoPrincipal user = null;
		SecurityContext securityContext = SecurityContextHolder.getContext();
		Authentication auth = securityContext.getAuthentication();
		if (auth != null) {
			// Every authenticated principal is cast to BradatoPrincipal, so any other principal
			// type throws here.
			user = (BradatoPrincipal)auth.getPrincipal();
		}
		boolean loggedIn = user != null;
		ctx.put("loggedIn", loggedIn);
		ctx.put("currentUser", user);
		ctx.put("requestProtocol", req.getScheme());

		ctx.put("getResourceUri", Bradato.getInstance().getResourceURI());

		// put the log directory into the context
		ctx.put("logDir", Bradato.getInstance().getLogDirectory().getAbsolutePath());
		ctx.put("dataDir", Bradato.getInstance().getDataDirectory().getAbsolutePath());
		ctx.put("bradatoHome", Bradato.getHome());
		ctx.put("bradatoProject", Bradato.getProject());

		ctx.put("adminLinks", Modules.getAdminLinks());

		// format numbers in admin pages
		ctx.put("numberFormatter", NumberFormat.getInstance(Locale.US));
		ctx.put("contextPath", req.getContextPath());
		ctx.put("servletPath", req.getServletPath());

		// show the application name next to the logo
		String env = "default".equals(Platform.instance.getProjectEnvironment()) ? "" : Platform.instance.getProjectEnvironment() + ": ";
		// An environment other than "default" prefixes the name, e.g. "test: " followed by the
		// application name.
		ctx.put("bradatoProjectName", env + Bradato.getInstance().getConfiguration().getApplicationName());
		MenuEntry adminMenu = Modules.getAdminMenu();
		// The lookup key is context path plus servlet path, e.g. /admin/docviewer. With no match
		// the root menu is used.
		MenuEntry current = findMenuEntry(adminMenu, req.getContextPath() + req.getServletPath());

		// create the menu shown at the top.

		if (current == null) {
			current = adminMenu;
		}

		// the currentMenuEntry is used to:
		// - insert the title of the page
		// - show the help page version

		// example path values:
		// /admin/docviewer

		ctx.put("currentMenuEntry", current);

		boolean showAdminHelp = Boolean.parseBoolean(PsbProperties.getProperty("showAdminHelp", "true"));
		if (!showAdminHelp) {
			// This changes the menu object returned above before it is put in the context.
			adminMenu.removeChild("references");
		}

		ctx.put("adminMenu", adminMenu);
		ctx.put("showAdminHelp", showAdminHelp);

		String shortVersion = Version.getOfficialVersion();
		// The official version needs at least two dot-separated parts, or parts[1] throws. For
		// example, 5.3.1 becomes 5.3.
		String[] parts = shortVersion.split("\\.");

		// get the major and minor build versions into the context so the help
		// pages can use this as part of its URL path
		shortVersion = parts[0] + "." + parts[1];
		ctx.put("version", shortVersion);

		try {
			// Every manifest on the class path is read. Each one with a Bradato section and a
			// Build-Number overwrites fullVersion, so the last one found wins. Any I/O failure
			// fails the whole page.
			Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				URL resource = resources.nextElement();
				InputStream in = resource.openStream();
				try {
					Manifest manifest = new Manifest(in);
					if ((manifest.getAttributes("Bradato") != null) && (manifest.getAttributes("Bradato").getValue("Build-Number") != null)) {
						ctx.put("fullVersion", Version.getOfficialVersion() + "." + manifest.getAttributes("Bradato").getValue("Build-Number"));
					}
				} finally {
					in.close();
				}
			}
		} catch (IOException e1) {
			throw new BradatoException(null, e1, "Encountered exception trying to access the full build version.");
		}

		ctx.put("hotfix", Modules.getPatchVersionDisplay());
		ctx.put("httpScheme", req.getScheme());

		// add node info for pages that support multinode
		ctx.put("currentNodeName", Platform.instance.getNodeName());
		
		String ip = req.getLocalAddr();
		// may be ip v6 ... need to handle this somehow	    
		String target = "" + ip + ":" + req.getLocalPort();
		// this variable is used to allow unique x data for each target page
		// to pass to server side processing for graphing etc
		
		ctx.put("currentTargetInstance", target);
		// With no node name, the local IP address is shown instead.
		if(ctx.get("currentNodeName") == null || "".equals(ctx.get("currentNodeName"))) {
			// if there is no currentNodeName ... no info available about the nodes
			ctx.put("currentNodeName", ip);
		}
		
		// 0 means running, 1 starting and 2 shutting down; ActionServlet getsysstate uses the same
		// codes. Starting is checked first.
		int sysState = 0;
		if(Bradato.isStarting()) {
			sysState = 1;
		} else if(Bradato.isShuttingDown()) {
			sysState = 2;
		}

		ctx.put("sysState", sysState);
		ctx.put("sysMsg", ServletUtils.getSystemMsg(req));
		// runningnodes is only set when the API was injected, so templates must allow it to be
		// absent.
		if (multinodeMonitoringApi != null) {			
			ctx.put("runningnodes", multinodeMonitoringApi.getActiveNodes());
		}
		Collection<Node> nodes = Bradato.getInstance().getConfiguration().getTopology().getNodes();

		
		// use node ip if defaulting to 'local'
		if (nodes.size() != 1 || !nodes.iterator().next().getHost().equals("local")) {
		    Collection<Node> nodes2 = new ArrayList<Node>();
			for (Node n : nodes) {
				Node tmp = new Node(n.getName(), n.getHost(), n.getBasePort());

				if(n.getHost().equals("localhost")) {
					tmp.setHost(req.getLocalAddr());
				}

                log.debug("node hostname " + n.getHost() + ", request.getLocalAddr: " + req.getLocalAddr() + ", Inet4Address : " + IOUtils.getIpAddress());
				
                if (ServletUtils.isIPV6Address(tmp.getHost())) {
					tmp.setHost(IOUtils.getIpAddress());
				}
				
				nodes2.add( tmp );
			}

			nodes = nodes2;
		}

		ctx.put("nodes", nodes);
		ctx.put("localNodeName", "local");

		ReadOnlyLicense license = Bradato.getInstance().getLicense();
		if (license != null) {
			
			// the normal value per the license API
			
			ctx.put( "licenseCompany", license.getCompany());
			
			String version = "";
			// A major version of -1 means any version. A minor version of -1 with major 5 gives
			// "5.X".
			if ( license.getMajorVersion() == -1) {
				version = "Any";
			}
			else if ( license.getMinorVersion() == -1) {
				version = license.getMajorVersion() + ".X";
			}
			else {
				version = license.getMajorVersion() + "."+ license.getMinorVersion();
			}
			
			ctx.put( "licenseVersion", version);
			
			//  Get the license expiration, format the date 
			
			if (license.getExpirationTime() > -1) {
				Calendar cal = Calendar.getInstance();
				ctx.put( "licenseExpires", DateUtils.formatDate( new Date( (license.getExpirationTime())), "yyyy-MM-dd HH:mm:ss", cal.getTimeZone())); 
			} else {
				ctx.put( "licenseExpires", "Never" );
			}


			long expirationTime = license.getExpirationTime();
			// examine the expiration time to see if its done or soon to be done?

			// compute the MS difference
			long difference = expirationTime - new Date().getTime();

			// Remaining days are rounded up, so 1.2 days shows 2. Only 1 to 30 days are shown.
			// Expired or non-expiring licenses (-1) give zero or less and are hidden.
			int numDays = (int) Math.ceil( difference/ (1000.0*60*60*24) );

			if (numDays <= 0 || numDays > 30 ) {
				ctx.put("licenseExpiresIn", "HIDE" );			
			}			
			else {
				ctx.put("licenseExpiresIn", "" + numDays );
			}	
			
		}	

		Map<String,Object> sysinfo = ConfigurationHelper.getSystemInformation();
		// This runs last, so system information keys overwrite any value of the same name put
		// above.
		for(Map.Entry<String, Object> entry : sysinfo.entrySet()) {
		    ctx.put(entry.getKey(), entry.getValue());
		}

	}

	/**
	 * Format a float as a string.
	 * 
	 * @param f
	 * @return
	 */
	@Override
	protected String format(float f) {
		return format(f, 0);
	}

	/**
	 * Format a float as a string, using the number of digits.
	 * 
	 * @param f
	 * @param digits
	 * @return
	 */
	@Override
	protected String format(float f, int digits) {
		// A new formatter is made per call, since NumberFormat is not thread-safe. The US locale
		// gives 1,234.50 for 1234.5f with 2 digits.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(digits);
		nf.setMinimumFractionDigits(digits);
		return nf.format(f);
	}

	@Override
	protected void augmentVelocityProperties(Properties props) {
		props.setProperty("velocimacro.library", getTemplateRoot() + "/macros.vm");
	}

	protected Map<Object, Object> sortMap(Map<?, ?> map) {
		// Keys are sorted by natural order, so they must be mutually comparable and not null.
		return new TreeMap<Object, Object>(map);
	}

}
