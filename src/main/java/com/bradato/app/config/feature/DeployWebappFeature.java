/*
 * Deploys a web application described by a DeployWebapp model. modify makes sure one shared webapp
 * launcher service exists, widens its node set to cover the model's node set, and, only when the
 * current node belongs to that node set, builds a Webapp with context path, directory,
 * authentication and roles. That Webapp is appended to one list registered as a singleton in the
 * Spring context under a fixed bean name, so every model's call adds to the same list, and any
 * menu entries are added to the admin menu. WebappMenuEntry is a plain holder for menu entry
 * fields.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.modules.MenuEntry;
import com.bradato.app.config.modules.Modules;
import com.bradato.configuration.features.core.DeployWebapp;
import com.bradato.configuration.features.core.MenuEntryModel;
import com.bradato.platform.service.WebappLauncher;
import com.bradato.platform.service.webapp.Webapp;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.ContainerProperty;
import com.bradato.sdk.server.component.Stage;
import com.bradato.security.authentication.AuthenticationProvider;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Deploys a web application and configures it's menu entry, if specified.
 * 
 */
public class DeployWebappFeature implements ConfigurationModifier<DeployWebapp>{

	/**
	 * Used both as the service property name and as the suffix of the bean name that holds the
	 * shared list.
	 */
	public static final String PROP_WEBAPPS="webapps";
	public static final String PROP_AUTH_METHOD="authmethod";
	public static final String AUTH_METHOD_BASIC="basic";
	public static final String AUTH_METHOD_DIGEST="digest";
	/**
	 * One service name shared by every DeployWebapp model; it keys the service, its location and
	 * the bean name.
	 */
	public static final String serviceName="webappService";
	
	@Override
	public boolean isSingleton() {
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void modify(DeployWebapp model, Configuration cfg, Node currentNode) throws BradatoException {
		Topology topo = cfg.getTopology();
		// The node set is validated before anything is registered, so an unknown name leaves the
		// configuration unchanged.
		if (topo.getNodeSet(model.getNodeset())==null){
			throw new BradatoException(ConfigurationError.MISSING_PROPERTY,"nodeset is not defined");
		}
		// Fetched before the node check, so the list bean is registered even on nodes that will
		// not host this webapp.
		List<Webapp> webapps = getWebApps(cfg);
		ConfigurableApplicationContext spring = cfg.getApplicationContext();
		
		//add the service that launches web apps
		Component service = cfg.getService(serviceName);
		// Created by the first model to run and reused by later ones; the double cast gets
		// WebappLauncher past the Stage bound.
		if (service == null){
			service = cfg.addService(serviceName, (Class<? extends Stage>) (Class) WebappLauncher.class);
		}

		// Added on each call, pointing the service at the bean that holds the shared webapp list.
		service.addProperty(new ContainerProperty(PROP_WEBAPPS, beanName()));

		ServiceLocation serviceLoc = topo.getServiceLocation(serviceName);
		// The first model to run decides the initial location, using its own node set.
		if (serviceLoc == null){
			serviceLoc = new ServiceLocation(serviceName, topo.getNodeSet(model.getNodeset()));
			serviceLoc.setSource(AbstractLocation.Source.SetByFeature);
			topo.addServiceLocation(serviceLoc);
		}
		// If the service location does not cover this model's nodes, a union is built: service on
		// {a} and model node set {b} gives a new set "<model name>-nodeset" containing {a, b}.
		if (!serviceLoc.getNodeSet().containsAll(topo.getNodeSet(model.getNodeset()))){
			NodeSet ns = new NodeSet(model.getName()+"-"+"nodeset", new Node[]{});
			ns.addAll(serviceLoc.getNodeSet());
			ns.addAll(topo.getNodeSet(model.getNodeset()));
			topo.addNodeSet(ns);
			serviceLoc.setNodeSet(ns);
		}
		String contextPath = model.getContextPath();
		//need to start the context path with a /
		if (!contextPath.startsWith("/")){
			contextPath = "/"+contextPath;
		}
		// Only nodes in the model's node set get a Webapp; other nodes just receive the service
		// and location changes above.
		if (cfg.getTopology().getNodeSet(model.getNodeset()).contains(currentNode)){
			Webapp wa = new Webapp();
			wa.setContextPath(contextPath.trim());
			wa.setWebAppDirectory(model.getDirectory());
			wa.setRequiresAuthentication(Boolean.valueOf(model.getRequiresAuthentication()));
			String authenticationProviderRef = null;
			// An explicit provider reference wins over the security info's default; with neither,
			// no provider is set on the webapp.
			if (model.isSetAuthenticationProviderRef()){
				authenticationProviderRef = model.getAuthenticationProviderRef();
			}else if (cfg.getSecurityInfo() != null && cfg.getSecurityInfo().hasDefaultAuthenticationProvider()){
				authenticationProviderRef = cfg.getSecurityInfo().getDefaultAuthenticationProviderRef();
			}
			if (authenticationProviderRef != null){
				try {
					// A missing bean is reported as INVALID_BEAN_NAME with the reference in the
					// message.
					AuthenticationProvider auth = spring.getBean(authenticationProviderRef, AuthenticationProvider.class);
					wa.setAuthenticationProvider(auth);
					wa.setAuthenticationProviderBeanName(authenticationProviderRef);
				} catch (NoSuchBeanDefinitionException e) {
					throw new BradatoException(ConfigurationError.INVALID_BEAN_NAME, e, "Invalid AuthenticationProvider bean : %s", authenticationProviderRef);
				}
			}
			// Only role names are kept from the model's role entries.
			if (model.isSetRole()){
				List<String> rolenames = new ArrayList<String>();
				for (final DeployWebapp.Role role : model.getRole()){
					rolenames.add(role.getName());
				}
				wa.setRoles(rolenames);
			}
			webapps.add(wa);
			if (model.getMenuEntries() != null){
				for (final MenuEntryModel waentry : model.getMenuEntries()){
					// Each entry defaults its parent path to "modules", its name to its label and
					// its URI to the normalized context path; blank is copied only when explicitly
					// set.
					MenuEntry top = Modules.getAdminMenu();
					//we have a menu entry to add.  
					String path = waentry.getPath()==null ? "modules" : waentry.getPath();
					MenuEntry parentEntry = top.getOrCreateEntry(path);
					String name = waentry.getName()==null ? waentry.getLabel() : waentry.getName();
					String uri = waentry.getUri()==null ? contextPath : waentry.getUri();
					MenuEntry me = new MenuEntry(name, waentry.getLabel(), uri);
					if (waentry.isSetBlank()){
						me.setBlank(waentry.isBlank());
					}
					parentEntry.addChild(me);
				}
			}
		}		
	}
	
	/**
	 * Yields "webappService-webapps".
	 */
	private static String beanName(){
		return serviceName+"-"+PROP_WEBAPPS;
	}
	
	@SuppressWarnings("unchecked")
	static List<Webapp> getWebApps(Configuration cfg) {
		List<Webapp> webapps;
		try{
			webapps = (List<Webapp>) cfg.getApplicationContext().getBean(beanName());
		}catch(NoSuchBeanDefinitionException e){
			webapps = new ArrayList<Webapp>();
			cfg.getApplicationContext().getBeanFactory().registerSingleton(beanName(), webapps);
		}
		return webapps;
	}
	
	/**
	 * Fields start as null; blank is a Boolean so an unset value differs from false.
	 */
	public static final class WebappMenuEntry{
		
		private String label = null;
		private String name = null;
		private String path = null;
		private String uri  = null;
		private Boolean blank = null;
		
		public WebappMenuEntry(){
			
		}
		public WebappMenuEntry(String name, String label){
			this.name = name;
			this.label = label;
		}

		public WebappMenuEntry(String name, String label, String uri){
			this.name = name;
			this.label = label;
			this.uri = uri;
		}

		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
		public Boolean getBlank() {
			return blank;
		}
		public void setBlank(Boolean blank) {
			this.blank = blank;
		}
	}

	
	
}
