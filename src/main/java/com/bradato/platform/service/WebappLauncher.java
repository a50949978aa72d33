/*
 * Runs an embedded Jetty server for this node and deploys each configured Webapp into it as its
 * own WebAppContext. startComponent resolves the port, loads the component descriptor's properties
 * and prepares a work directory; the AllStarted callback then calls startContainer, which reads
 * those properties. startContainer builds a new Server from jetty.xml and adds each context to the
 * handler collection registered as "Contexts", remembering each context by its path. A webapp gets
 * a constraint security handler and login service only when it has an authentication provider or
 * requires authentication. stopComponent and restartContainer stop the server and wait for it to
 * finish, and the static SSL flag is recomputed from the connectors on each start.
 */
package com.bradato.platform.service;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.Bradato;
import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.SingleInstancePerNode;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.service.webapp.Webapp;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.security.authentication.BradatoLoginService;
import com.bradato.security.authentication.BradatoRoleApi;
import com.bradato.security.authentication.AuthenticationProvider;
import com.bradato.security.authentication.NullAuthenticationProvider;
import com.bradato.security.webapp.BasicAndFormAuthenticator;
import com.bradato.security.webapp.CrossContextSessionManager;
import com.bradato.security.webapp.LoginServlet;
import com.bradato.security.webapp.SpringSecurityFilter;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.deploy.WebAppDeployer;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HandlerContainer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSocketConnector;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Manages a standard servlet container using Jetty
 */
@SingleInstancePerNode
@ComponentDescription(description = "Starts and manages a standard servelt container", groups = "SYSTEM")
public class WebappLauncher extends PlatformComponent implements PlatformComponent.AllStarted, ApplicationContextAware {
    public static final String SYS_PROP_ENABLE_WEBAPPS = "enableAdminGui";

    /**
     * Accepted values for a webapp's authentication method; AuthMethod.fromMethodName matches them
     * ignoring case and treats a blank value as form.
     */
    public static final String AUTH_METHOD_BASIC = "basic";

    public static final String AUTH_METHOD_DIGEST = "digest";

    public static final String AUTH_METHOD_FORM = "form";
    
    /**
     * Key under which the Spring ApplicationContext is stored on every deployed webapp's servlet
     * context.
     */
    public static final String APPLICATION_CONTEXT_ATTRIBUTE_NAME = "aie.application.context";

    /**
     * Injected by Spring through setApplicationContext. startContainer looks up BradatoRoleApi in
     * it and uses it as the parent of each webapp's Spring context, so it must be set before the
     * container starts whenever the webapp list is non-null.
     */
    private ApplicationContext applicationContext = null;
    /**
     * Static, so every launcher in the JVM shares it. It is reset and recomputed after each server
     * start, and webappUsesSsl reads it.
     */
    private static boolean isSsl = false;

    /**
     * Pairs the configuration value of an authentication method with the name passed to Jetty as
     * the constraint name and, for BASIC and DIGEST, as the auth method.
     */
    private enum AuthMethod {
        BASIC(WebappLauncher.AUTH_METHOD_BASIC, "BASIC"), DIGEST(WebappLauncher.AUTH_METHOD_DIGEST, "DIGEST"), FORM(
                WebappLauncher.AUTH_METHOD_FORM, "FORM");

        private final String methodName;

        private final String internalMethodName;

        private AuthMethod(String methodName, String internalMethodName) {
            this.methodName = methodName;
            this.internalMethodName = internalMethodName;
        }

        String getMethodName() {
            return this.methodName;
        }

        String getInternalMethodName() {
            return this.internalMethodName;
        }

        /**
         * Null or blank input becomes form; otherwise a linear search picks the first constant
         * whose name matches ignoring case. Returns null when nothing matches, which
         * startContainer turns into an error: "Digest" gives DIGEST, "ntlm" gives null.
         */
        static AuthMethod fromMethodName(String methodName) {
            if (StringUtils.isBlank(methodName)) {
                methodName = WebappLauncher.AUTH_METHOD_FORM;
            }
            AuthMethod method = null;
            AuthMethod[] methods = values();
            // The method == null condition ends the loop at the first match.
            for (int ii = 0; ii < methods.length && (method == null); ii++) {
                if (methods[ii].getMethodName().equalsIgnoreCase(methodName)) {
                    method = methods[ii];
                }
            }
            return method;
        }
    }

    /**
     * Default Jetty configuration; setJettyXML replaces it, and the change takes effect on the
     * next startContainer.
     */
    private File jettyXML = Resources.getConfigResource("jetty.xml");

    private File webdefaultXML = Resources.getConfigResource("jetty.webdefault.xml");

    /**
     * Zero means unset: startComponent replaces any value below 1 with the platform port at the
     * webapps offset.
     */
    private int jettyPort = 0;

    private Server server = null;

    /**
     * The descriptor's properties, loaded in startComponent. startContainer writes jettyPort into
     * this same map and copies it into both the XML properties and the id map.
     */
    private Map<String, String> props = null;
    /**
     * When true, the work directory, the jetty.home property and each webapp's temp directory are
     * placed under the component's data directory.
     */
    private boolean useContainedWorkDirectory = true;

    /**
     * Can be replaced with null by setWebapps, in which case startContainer deploys nothing;
     * getWebappDirectories needs it non-null.
     */
    private List<Webapp> webapps = new ArrayList<Webapp>();

    /**
     * Filled by startContainer, keyed by context path. It is never cleared, so a restart or a
     * duplicate context path replaces the earlier entry under that key.
     */
    final private Map<String, WebAppContext> webappContexts = new HashMap<String, WebAppContext>();

    @Override
    protected void startComponent() throws BradatoException {

        // Only a port not set through setJettyPort is taken from the platform.
        if (this.jettyPort < 1) {
            this.jettyPort = Platform.instance.getPort(DefaultEndpoints.Ports.WEBAPPS_PORT_OFFSET);
        }
        // The properties must be loaded here, because startContainer writes into this map and
        // would fail on null.
        this.props = Bradato.getInstance().getSedaComponent(null, this.getQualifiedComponentName()).getDescriptor()
                .getProperties();

        // A directory creation failure is reported as FAILED_MKDIR and prevents the component from
        // starting.
        if (this.useContainedWorkDirectory) {
            try {
                File work = new File(super.getDataDirectory().getAbsoluteFile(), "work");
                FileUtils.createDirectory(work);
                // jetty.home is set to the data directory, the parent of the work directory
                // created above.
                PsbProperties.setProperty("jetty.home", super.getDataDirectory().getAbsolutePath());
            } catch (IOException ioe) {
                throw new BradatoException(PlatformError.FAILED_MKDIR, ioe,
                        "Could not create webapp working directory");
            }
        }
        // The parent start runs only after the port, properties and directories are in place.
        super.startComponent();
    }

    /**
     * Deferring the container start to this callback means Jetty starts only after all local
     * component instances report started.
     */
    @Override
    public void allLocalInstancesStarted() throws BradatoException {
        this.startContainer();
    }

    /**
     * Gets the Jetty WebAppContext for a webapp
     * 
     * @param ctxPath the context path of the webapp
     * @return the context, or null if no webapp was deployed at that path
     */
    public WebAppContext getJettyWebAppContext(String ctxPath) {
        // Returns null before startContainer has run or for a path whose directory was missing.
        return webappContexts.get(ctxPath);
    }

    /**
     * Any failure, including a port already in use, an unknown auth method, an unreadable web.xml
     * override or a bad "Contexts" entry, is wrapped in a LIFECYCLE_ERROR BradatoException.
     */
    public void startContainer() throws BradatoException {
        try {
            this.log.debug("Starting jetty");
            // Switch off the JSR 199 compiler in Jasper
            System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");

            // A fresh Server is built on every call, so restartContainer never reuses the stopped
            // instance.
            this.server = new Server();

            this.log.debug("Loading jetty xml: %s", this.jettyXML);
            URI uriXML = this.jettyXML.toURI();
            XmlConfiguration configuration = new XmlConfiguration(uriXML.toURL());
            // jettyPort is added before configure so the XML can read it along with the descriptor
            // properties.
            this.props.put("jettyPort", Integer.toString(this.jettyPort));
            configuration.getProperties().putAll(this.props);
            // also add properties to IdMap
            configuration.getIdMap().putAll(this.props);
            // Applies jetty.xml to the new server, which creates the connectors and the id map
            // entries used below.
            configuration.configure(this.server);

            // The port is checked after the XML is applied but before any webapp is built or the
            // server is started.
            if (IOUtils.isPortInUse(this.jettyPort, 1)) {
                // port should not be in use
                throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION,
                        "Port %d is already in use (probably by another Webapp), cannot start component %s",
                        this.jettyPort, this.getQualifiedComponentName());
            }

            // now add any webapps
            if (this.webapps != null) {
                // Fetched once and shared by the login service of every authenticated webapp.
                ModelSecurityInfo securityInfo = Bradato.getInstance().getConfiguration().getSecurityInfo();
                BradatoRoleApi bradatoRoleApi = null;
                try {
                    // A missing BradatoRoleApi bean is tolerated, and the login service then
                    // receives null.
                    bradatoRoleApi = this.applicationContext.getBean(BradatoRoleApi.class);
                } catch (NoSuchBeanDefinitionException e) {
                    // It's ok to not have role api
                    bradatoRoleApi = null;
                }
                // first quickly iterate through to determine how many webapps have authentication
                int numWebappsWithAuthentication = this.getNumWebappsWithAuth(this.webapps);
                // Each webapp is handled independently; one with a missing directory is only
                // logged and gets no context.
                for (Webapp wapp : this.webapps) {
                    final String webappDir = wapp.getWebAppDirectory();
                    String ctxPath = wapp.getContextPath();
                    // The directory is resolved through Resources and made absolute before the
                    // existence check.
                    File f = Resources.getResource(webappDir);
                    f = f.getAbsoluteFile();
                    if (!f.exists()) {
                        this.log.warn(PlatformError.FILE_NOT_FOUND, "Could not find webapp directory %s",
                                f.getAbsolutePath());
                    } else {

                        ConstraintSecurityHandler sh = null;

                        this.log.info("Injecting webapp %s from %s", ctxPath, f.getAbsolutePath());

                        // Check which security constraints need to be created
                        AuthenticationProvider authenticationProvider = null;
                        ServletHolder loginServlet = null;
                        String realmName = "";
                        // An explicit provider wins and uses its bean name as the realm. Otherwise
                        // requiresAuthentication gives a NullAuthenticationProvider in the
                        // AIEAdministrators realm. With neither, sh stays null and the context has
                        // no constraints.
                        if (wapp.getAuthenticationProvider() != null) {
                            // a direct AuthenticationProvider was set in the xml
                            authenticationProvider = wapp.getAuthenticationProvider();
                            realmName = wapp.getAuthenticationProviderBeanName();
                        } else if (wapp.isRequiresAuthentication()) {
                            authenticationProvider = new NullAuthenticationProvider();
                            realmName = "AIEAdministrators";
                        }
                        
                        if (authenticationProvider != null) {
                            Constraint secure = new Constraint();
                            Constraint publik = new Constraint();

                            // Resolved only for authenticated webapps, so an invalid method name
                            // fails startup only when authentication applies.
                            String authMethodName = wapp.getAuthenticationMethod();
                            AuthMethod authMethod = AuthMethod.fromMethodName(authMethodName);
                            if (authMethod == null) {
                                throw new IllegalArgumentException("Invalid authentication method specified: '"
                                        + authMethodName + "'.");
                            }

                            // must set security constraints
                            
                            // public paths need no authentication
                            publik.setName("All Access");
                            // Shared by the css, img and favicon mappings so those paths are
                            // served without login, for example to the login page.
                            publik.setAuthenticate(false);
                            
                            secure.setName(authMethod.getInternalMethodName());
                            secure.setAuthenticate(true);
                            // build custom roles, if supplied
                            Set<String> roles = new HashSet<String>();
                            // Custom roles replace AIE_Authenticated, and AIE_Administrator is
                            // added in both cases. For example, roles [ops] give {ops,
                            // AIE_Administrator}, while null or empty roles give
                            // {AIE_Authenticated, AIE_Administrator}; the set drops duplicates.
                            if (wapp.getRoles() != null && wapp.getRoles().size() > 0) {
                                roles.addAll(wapp.getRoles());
                            } else {
                                // roles that are allowed access to the non-admin components in the admin app
                                roles.add("AIE_Authenticated");
                            }
                            // AIE_Administrator has access to both the admin and the non-admin parts
                            roles.add("AIE_Administrator");
                            if (this.log.isTraceEnabled()) {
                                this.log.trace("Webapp %s created with roles %s", ctxPath,
                                        StringUtils.join(roles, ", "));
                            }
                            // Only the secure constraint carries roles; the public one has none
                            // and does not authenticate.
                            secure.setRoles(roles.toArray(new String[] {}));

                            ConstraintMapping cssAccess = new ConstraintMapping();
                            cssAccess.setConstraint(publik);
                            cssAccess.setPathSpec("/css/*");

                            ConstraintMapping imgAccess = new ConstraintMapping();
                            imgAccess.setConstraint(publik);
                            imgAccess.setPathSpec("/img/*");

                            ConstraintMapping faviconAccess = new ConstraintMapping();
                            faviconAccess.setConstraint(publik);
                            faviconAccess.setPathSpec("/favicon.ico");

                            ConstraintMapping secureAll = new ConstraintMapping();
                            secureAll.setConstraint(secure);
                            // Catch-all mapping: every path not matched by the three public
                            // mappings requires one of the roles above.
                            secureAll.setPathSpec("/*");

                            sh = new ConstraintSecurityHandler();
                            // The same realm name is given to the login service below.
                            sh.setRealmName(realmName);

                            sh.addConstraintMapping(cssAccess);
                            sh.addConstraintMapping(imgAccess);
                            sh.addConstraintMapping(faviconAccess);
                            sh.addConstraintMapping(secureAll);

                            // handle login differently for different auth methods
                            BradatoLoginService loginService = this.createLoginService(realmName, authenticationProvider,
                                    securityInfo);
                            // May be null when no BradatoRoleApi bean exists.
                            loginService.setBradatoRoleApi(bradatoRoleApi);

                            // Only FORM installs the login servlet wired to the login service and
                            // a custom authenticator. BASIC and DIGEST set the auth method so
                            // Jetty creates the matching authenticator.
                            if (authMethod.equals(AuthMethod.FORM)) {
                                // For form login the servlet shares the login service used by the
                                // security handler.
                                loginServlet = new ServletHolder(new LoginServlet(loginService));
                                
                                // Unauthenticated requests are sent to /login, and failures go to
                                // /login?action=error.
                                BasicAndFormAuthenticator authenticator = new BasicAndFormAuthenticator("/login", "/login?action=error", true);
                                // The requested URI is always saved so the user can be returned to
                                // it after logging in.
                                authenticator.setAlwaysSaveUri(true);
                                sh.setAuthenticator(authenticator);
                            } else {
                                // For BASIC and DIGEST, the method name alone lets Jetty pick its
                                // own authenticator.
                                sh.setAuthMethod(authMethod.getInternalMethodName());
                            }

                            // add the web security handler for authentication
                            sh.setLoginService(loginService);

                        }

                        // the war location is set from the webapp directory below
                        WebAppContext ctx = new WebAppContext(null, null, null);

                        // customize the error handler to avoid leaking information about our system when errors occur
                        ctx.setErrorHandler(new CustomErrorHandler());

                        // /login is mapped in every context; without form authentication the
                        // servlet gets a null login service.
                        if (loginServlet != null) {
                            ctx.addServlet(loginServlet, "/login");
                        } else {
                            ctx.addServlet(new ServletHolder(new LoginServlet(null)), "/login");
                        }

                        // set the session name and path for cross-context session support
                        CrossContextSessionManager sessionManager = new CrossContextSessionManager();

                        // A null name turns off carrying the session id as a path parameter, so it
                        // travels only in the cookie.
                        sessionManager.setSessionIdPathParameterName(null);

                        // This must be the same name used for all contexts or else multiple sessions will be created
                        // per login
                        sessionManager.getSessionCookieConfig().setName("SessionId");

                        // Path "/" makes the browser send the shared SessionId cookie to every
                        // context on this server.
                        sessionManager.getSessionCookieConfig().setPath("/");
                        // Takes whatever id manager the server holds at this point, which comes
                        // from jetty.xml if anything; the server's HashSessionIdManager is
                        // assigned only after this loop.
                        sessionManager.setSessionIdManager(this.server.getSessionIdManager());
                        ctx.setSessionHandler(new SessionHandler(sessionManager));

                        // sh is null for webapps without authentication, leaving the context
                        // unsecured.
                        ctx.setSecurityHandler(sh);

                        // Webapp code can read the launcher's Spring context through this
                        // attribute.
                        ctx.getServletContext().setAttribute(APPLICATION_CONTEXT_ATTRIBUTE_NAME, applicationContext);

                        ctx.setContextPath(ctxPath);
                        // The war location is the resolved webapp directory.
                        ctx.setWar(f.getAbsolutePath());
                        ctx.setLogUrlOnStart(true);
                        ctx.setExtractWAR(true);
                        // False means the webapp's own classes are loaded before those of the
                        // parent class loader.
                        ctx.setParentLoaderPriority(false);
                        // A new daemon Timer is created for each context and stored under Jetty's
                        // session scavenger timer attribute.
                        ctx.setAttribute("org.eclipse.jetty.server.session.timer", new Timer("Shared-HashSessionScavenger", true));
                        // The folder name is the context path with slashes removed: "/admin" gives
                        // tmp-admin and "/" gives tmp-. Paths that differ only in slashes, such as
                        // "/a/b" and "/ab", share a folder.
                        if (this.useContainedWorkDirectory)
                            ctx.setTempDirectory(new File(super.getDataDirectory(), "tmp-"
                                    + ctxPath.replace("/", "").replace("\\", "")));

                        // Only add the SpringSecurityFilter if any of the webapps require auth
                        if (numWebappsWithAuthentication > 0) {
                            // add the security filter for Spring Security Support
                            FilterHolder sf = new FilterHolder(SpringSecurityFilter.class);
                            // The filter is added to every deployed context as soon as any one
                            // webapp uses authentication, including contexts without a security
                            // handler.
                            sf.setName("springSecurityFilter");
                            ctx.addFilter(sf, "/*", EnumSet.of(DispatcherType.REQUEST));
                        }

                        // validate that the webDefaultXML (if set) exists.  this will override the jetty.webdefault.xml.
                        File webappWebDefaultXML = null;
                        // A per-webapp override must exist and be a readable file, or startup
                        // fails. Without one, the launcher's webdefault is used if it is readable;
                        // otherwise the defaults descriptor is left unchanged.
                        if (wapp.getDefaultWebXml() != null) {
                            webappWebDefaultXML = new File(wapp.getDefaultWebXml());
                        }
                        if (webappWebDefaultXML != null) {
                            if (!webappWebDefaultXML.exists()
                                    || !webappWebDefaultXML.isFile()
                                    || !webappWebDefaultXML.canRead()) {
                                throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
                                        "webapp web.xml override %s does not exist or can not be read",
                                        webappWebDefaultXML.getAbsolutePath());
                            }
                            // use the webapp web.xml override
                            this.log.info("Deployed webapp %s using webapp specific webdefault %s", ctxPath,
                                    webappWebDefaultXML.getAbsolutePath());
                            ctx.setDefaultsDescriptor(webappWebDefaultXML.getAbsolutePath());
                        } else if (this.webdefaultXML != null && this.webdefaultXML.exists() && this.webdefaultXML.isFile()
                                && this.webdefaultXML.canRead()) {// make sure the default exists
                            this.log.info("Deployed webapp %s using webdefault %s", ctxPath,
                                    this.webdefaultXML.getAbsolutePath());
                            ctx.setDefaultsDescriptor(this.webdefaultXML.getAbsolutePath());
                        }

                        // Each webapp gets its own Spring web context whose parent is the
                        // launcher's context, so parent beans are visible in it. The
                        // ContextLoaderListener starts it with the webapp.
                        GenericWebApplicationContext gwac = new GenericWebApplicationContext(ctx.getServletContext());
                        gwac.setParent(applicationContext);
                        ctx.addEventListener(new ContextLoaderListener(gwac));

                        // jetty.xml must define the id "Contexts" as a HandlerCollection; a
                        // missing or different entry throws and is wrapped by the outer catch.
                        HandlerContainer container = (HandlerContainer) configuration.getIdMap().get("Contexts");
                        ((HandlerCollection) container).addHandler(ctx);

                        // keep track of the webapp context
                        this.webappContexts.put(ctxPath, ctx);
                    }
                }
            }

            // Jetty's session managers require a session id manager on the server
            this.server.setSessionIdManager(new HashSessionIdManager(new SecureRandom()));

            // prevent the shutdown hook from shutting down jetty
            this.server.setStopAtShutdown(false);
            // stopAtShutdown is false, so stopping is left to stopComponent rather than the JVM
            // shutdown hook.
            this.server.start();
            this.log.debug("Started Jetty");

            // Get the SSL port for later logging
            isSsl = false;
            // Starts as the plain port. The last SSL connector found overrides it: with connectors
            // on 8080 and 8443 (SSL), 8443 is logged with https.
            int sslPort = this.jettyPort;
            for (Connector c : this.server.getConnectors()) {
                if (c instanceof SslSelectChannelConnector || c instanceof SslSocketConnector) {
                    isSsl = true;
                    sslPort = c.getPort();
                }

            }

            // Log the server address
            if (isSsl) {
                // The host is IOUtils.getIpAddress(), not a configured host name.
                this.log.info("Bradato web server started: https://%s:%d", IOUtils.getIpAddress(), sslPort);
            } else {
                this.log.info("Bradato web server started: http://%s:%d", IOUtils.getIpAddress(), this.jettyPort);
            }
        } catch (Exception ex) {
            // Lifecycle errors from Jetty, Spring or this method's own checks all reach callers as
            // this single error.
            throw new BradatoException(PlatformError.LIFECYCLE_ERROR, ex,
                    "Exception trying to start webapp container.");
        }
    }
    
    /**
     * Renders a fixed Access Denied page with a logout link for 401 and 403, without echoing the
     * message; every other code gets ErrorPageErrorHandler's normal handling.
     */
    private static class CustomErrorHandler extends ErrorPageErrorHandler {
        @Override
        protected void handleErrorPage(HttpServletRequest request, Writer writer, int code, String message) throws IOException {
            switch(code) {
                case HttpServletResponse.SC_UNAUTHORIZED:
                case HttpServletResponse.SC_FORBIDDEN:
                    writer.write("<html>\n");
                    writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
                    writer.write("<title>Access Denied</title>\n");
                    writer.write("<body>\n");
                    writer.write("<div style=\"font-family: 'Helvetica Neue',Helvetica,Arial,sans-serif;font-size: 1.5em;background-color: #F2DEDE;border-color: #EED3D7;" +
                    		"color: #B94A48;text-shadow: 0 1px 0 rgba(255, 255, 255, 0.5);border-radius: 4px 4px 4px 4px;padding: 8px 35px 8px 14px;\">");
                    writer.write("This user is not authorized for this action.<br/><br/>Contact your administrator for more information.\n");
                    writer.write("<br/><br/><a href=\"/login?action=logout\">Logout</a>");
                    writer.write("</div>\n");
                    writer.write("</body>\n");
                    writer.write("</html>\n");
                    break;
                    
                default:
                    super.handleErrorPage(request, writer, code, message);
            }    
        }
    }

    /**
     * Counts webapps whose loop branch would create a security handler, using the same test of
     * provider or requiresAuthentication; a null list gives 0.
     */
    private int getNumWebappsWithAuth(List<Webapp> wapps) {
        int ret = 0;
        if (wapps == null) {
            return ret;
        }
        for (Webapp w : wapps) {
            if (!w.isRequiresAuthentication() && w.getAuthenticationProvider() == null) {
                continue;
            }
            ret++;
        }
        return ret;
    }

    /**
     * Creates the login service for Jetty.
     * 
     * @param realmName the realm name
     * @param authProvider the authentication provider to use
     * @param securityInfo the security configuration
     * @return the login service
     */
    private BradatoLoginService createLoginService(String realmName, AuthenticationProvider authProvider,
            ModelSecurityInfo securityInfo) {
        // A new service is built for each authenticated webapp, so no login state is shared
        // through it.
        BradatoLoginService loginService = null;

        loginService = new BradatoLoginService(realmName, authProvider, securityInfo);

        return loginService;
    }

    /**
     * join waits until the server threads have finished; with no server yet it does nothing. The
     * server reference and webappContexts are kept.
     */
    public void stopContainer() throws BradatoException {
        try {
            this.log.debug("Shutting down jetty");
            if (this.server != null) {
                this.server.stop();
                this.server.join();
            }
        } catch (Exception ex) {
            throw new BradatoException(PlatformError.LIFECYCLE_ERROR, ex,
                    "Exception attempting to shutdown webapp container");
        }

    }

    /**
     * The container is stopped before the parent component stops.
     */
    @Override
    protected void stopComponent() throws BradatoException {
        this.stopContainer();
        super.stopComponent();
    }


    /**
     * Stops and then rebuilds everything, including a new Server and new contexts, from the
     * current settings. props already contains jettyPort from the first start, which is simply
     * overwritten.
     */
    public void restartContainer() throws BradatoException {
        this.stopContainer();
        this.startContainer();
    }

    /**
     * Returns null for any message.
     */
    @Override
    protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
        // no messages are recognized, so return null
        return null;
    }


    /**
     * @return Returns the jettyXML path.
     */
    public String getJettyXML() {
        return this.jettyXML.getAbsolutePath();
    }

    /**
     * @param jettyXML String The jettyXML set for the WebappLauncher.
     */
    public void setJettyXML(String jettyXML) {
        // Resolved through Resources.getConfigResource; it is used only on the next
        // startContainer.
        this.jettyXML = Resources.getConfigResource(jettyXML);
    }

    /**
     * @return Returns the webdefaultXML.
     */
    public String getWebdefaultXML() {
        return this.webdefaultXML.getAbsolutePath();
    }

    /**
     * @param webdefaultXML The webdefaultXML to set.
     */
    public void setWebdefaultXML(String webdefaultXML) {
        this.webdefaultXML = Resources.getConfigResource(webdefaultXML);
    }

    /**
     * @return Returns the jettyPort.
     */
    public int getJettyPort() {
        return this.jettyPort;
    }

    /**
     * @param jettyPort int The jettyPort to set.
     */
    public void setJettyPort(int jettyPort) {
        // Must be set before startComponent to take effect; values below 1 are replaced with the
        // platform port.
        this.jettyPort = jettyPort;
    }

    /**
     * Webapp deployer that skips scanning when the Bradato home is the project directory or the webapp directory
     * is missing.
     */
    @SuppressWarnings("serial")
    public static final class BradatoProjectWebAppDeployer extends WebAppDeployer {
        /**
         * Scanning is skipped when the home directory equals the project directory or the webapp
         * directory does not exist.
         */
        private final BradatoLogger log = BradatoLogger.getLogger(WebappLauncher.class);

        @SuppressWarnings("deprecation")
        @Override
        public void scan() throws Exception {
            // File.equals compares the paths as given, not resolved, so a relative and an absolute
            // form of the same directory count as different.
            File aHome = new File(Bradato.getHome());
            File aProj = new File(Bradato.getProject());
            if (aHome.equals(aProj)) {
                // deploying webapps from the home dir is not supported
                this.log.debug("Bradato Home = Project, skipping scan of %s", this.getWebAppDir());
                return;
            } else {
                // A missing webapp directory is logged at debug and skipped instead of being
                // scanned.
                if (!Resource.newResource(this.getWebAppDir()).exists()) {
                    this.log.debug("skipping missing webappDir %s", this.getWebAppDir());
                    return;
                }
            }
            super.scan();
        }
    }

    public boolean isUseContainedWorkDirectory() {
        return useContainedWorkDirectory;
    }

    public void setUseContainedWorkDirectory(boolean useContainedWorkDirectory) {
        this.useContainedWorkDirectory = useContainedWorkDirectory;
    }

    public List<Webapp> getWebapps() {
        // Returns the live list, so changes made through it apply on the next startContainer.
        return webapps;
    }

    public void setWebapps(List<Webapp> webapps) {
        this.webapps = webapps;
    }

    /**
     * For backward compatibility.
     * 
     * @return a map of contextPath to webappDirectory
     */
    public Map<String, String> getWebappDirectories() {
        // A duplicate context path keeps the last webapp's directory.
        Map<String, String> map = new HashMap<String, String>();
        for (Webapp w : this.webapps) {
            map.put(w.getContextPath(), w.getWebAppDirectory());
        }
        return map;
    }

    /**
     * For backward compatibility. Adds a webapp for each entry of the map of ctxPath to webappDirectory.
     * 
     * @param webappDirectories map of context path to webapp directory
     */
    public void setWebappDirectories(Map<String, String> webappDirectories) {
        // Appends to the current list rather than replacing it. The added webapps have no
        // authentication settings, and a null list from setWebapps would fail here.
        for (Map.Entry<String, String> e : webappDirectories.entrySet()) {
            Webapp w = new Webapp();
            w.setContextPath(e.getKey());
            w.setWebAppDirectory(e.getValue());
            this.webapps.add(w);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Called by Spring; it must run before startContainer deploys webapps.
        this.applicationContext = applicationContext;
    }
    
    public ApplicationContext getApplicationContext() {
      return this.applicationContext;
    }

    
    /**
     * Reflects the most recent startContainer by any instance in the JVM, and is false before the
     * first start.
     */
    public static boolean webappUsesSsl()
    {
        return(isSsl);
    }
    
}
