/*
 * Runs an embedded Jetty server with two servlets. Requests for *.vm are rendered as Velocity
 * templates, and all other paths are served as static files from the working directory, falling
 * back to the webapps directory under the home directory. Before the server starts, the first
 * monitoring service instance found through service discovery has its host and port stored in a
 * shared Velocity context that every template render reads. run keeps the order discovery, server
 * creation, Velocity init, then handler setup and start, and then blocks on standard input to keep
 * the process alive.
 */
package com.bradato.commandline;

import com.bradato.app.config.zookeeper.AbstractConfigServerTool;
import com.bradato.bus.Resources;
import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.ServiceDiscoveryHelper;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * This class runs a web server.  Files are served from the current directory; files not found
 * there are looked up in the webapps directory under Bradato home.
 * 
 * Velocity templates (*.vm) are given the host and port of the monitoring service so that web
 * pages can easily access it.
 * 
 */
@ConfigurationOption(description="Starts a simple webapp, referencing files in the current directory or Bradato home")
public class WebApp extends AbstractConfigServerTool {

	/**
	 * Listening port. It must be set before run, since the Server is built from it there.
	 */
	int port = 8080;
	Server server;
	/**
	 * Filled once by initializeBradato and shared by every template request.
	 */
	VelocityContext velocityContext = new VelocityContext();

	public int run() throws BradatoException {
		try {
			initializeBradato();
			this.server = new Server(this.port);
			this.initializeVelocity();
			this.initializeWebServer();
		} catch (Exception e1) {
			e1.printStackTrace();
			// Any startup failure, including a failed server start, ends run with 1.
			return 1;
		}
		
		try {
			while (true) {
				// Blocks the calling thread so the server keeps running. run returns -1 only if
				// reading stdin throws.
				System.in.read();
			}
		} catch (IOException e) {
			return -1;
		}
	}

	private void initializeBradato() throws BradatoException {
		this.initGlobalStateClient();
		System.out.printf("Project: %s%n", this.getProjectName());
 
		ServiceDiscovery<AieServiceInfo> sd = ServiceDiscoveryHelper.instance();
		try {
			// Instances are looked up under the monitoring API's class name.
			Collection<ServiceInstance<AieServiceInfo>> instances = sd.queryForInstances(MonitoringApi.class.getName());
			// only the first monitoring instance is used
			for (ServiceInstance<AieServiceInfo> si : instances) {
				
				velocityContext.put("perfmonHost", si.getAddress());
				velocityContext.put("perfmonPort", si.getPort());
				System.out.printf("Perfmon running at %s:%d%n", si.getAddress(), si.getPort());
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initializeVelocity() {
		try {
			Properties props = new Properties();
			props.setProperty("ISO-8859-1", "UTF-8");
			// Templates are resolved by the classpath loader first, then the file loader.
			props.setProperty("resource.loader", "classpath, file");
			props.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
			props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
			props.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity.runtime.log.Log4JLogChute");
			// Strict mode makes an undefined reference an error instead of being rendered
			// literally.
			props.setProperty("runtime.references.strict", "true");
			Velocity.init(props);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initializeWebServer() throws Exception {
		// Reads the port from the Server's first connector, the one created from this.port.
		System.out.printf("Started web server on port %d%n", this.server.getConnectors()[0].getPort());
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		context.setResourceBase(System.getProperty("user.dir"));
		server.setHandler(context);

		Servlet servlet = new Servlet();
		// The template servlet takes only *.vm paths. Everything else falls to the default servlet
		// mapped at "/".
		context.addServlet(new ServletHolder(servlet), "*.vm");

		ServletHolder holderPwd = new ServletHolder("default", new AieHomeServlet());
		// Lets the default servlet list directory contents.
		holderPwd.setInitParameter("dirAllowed","true");
		context.addServlet(holderPwd,"/");		
		server.start();
	}

	public class AieHomeServlet extends DefaultServlet {
		/**
		 * For example, with home "/opt/b" this is "file:/opt/b/webapps".
		 */
		private final String homedir = "file:" + Resources.getHome() + "/webapps";

		@Override
		public Resource getResource(String pathInContext) {
			// The working directory, which is the resource base, is tried first. If the request
			// path, for example "/app.js", is missing there, the same path under homedir is tried.
			// When neither exists, the original missing resource is returned.
			Resource resource = super.getResource(pathInContext);
			if (!resource.exists()) {
				Resource fr = null;
				try {
					fr = Resource.newResource(new URL(homedir)).addPath(pathInContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (fr != null && fr.exists()) {
					resource = fr;
				}
			}
			return resource;
		}
	}
	
	private class Servlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				// The servlet path, for example "/status.vm", is the template name. The result is
				// written straight to the response using the shared context.
				Velocity.mergeTemplate(req.getServletPath(), "UTF-8", velocityContext, resp.getWriter());
			} catch (Exception e) {
				e.printStackTrace();
				throw new ServletException("Could not merge template", e);
			}
		}
	}


	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
