package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.bus.PsbProperties;
import com.bradato.mule.MuleUtils;
import com.bradato.platform.esb.exposedapi.ExposedApiManager;
import com.bradato.platform.esb.exposedapi.JmxExposedApiHandler;
import com.bradato.sdk.BradatoException;
import com.bradato.security.authentication.AuthenticationProvider;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/** 
 * A global feature that configures remote JMX and registers a JMX exposed API handler. 
 */
public class JmxFeature extends NonModeledConfigurationModifier {

	/**
	 * Reads the JMX properties into the configuration every time, then registers a handler only
	 * when an application context exists and an ExposedApiManager bean is present.
	 */
	@Override
	public void modify(Configuration cfg, Node currentNode) throws BradatoException {
		// Remote JMX defaults to on and SSL defaults to off when the properties are unset; the
		// provider bean name defaults to null.
		cfg.setRemoteJmxEnabled(PsbProperties.getProperty("bradato.jmx.remote.enable", Boolean.valueOf(true)));
		cfg.setJmxAuthenticationProviderBeanName(PsbProperties.getProperty("bradato.jmx.auth.provider.bean.name", (String) null));
		
		cfg.setJmxSslEnabled(PsbProperties.getProperty("bradato.jmx.ssl.enable", Boolean.valueOf(false)));
		
		
		if (cfg.getApplicationContext() != null) {
			try {				        
		        ExposedApiManager exposedApiManager = cfg.getApplicationContext().getBean(ExposedApiManager.class);
		        JmxExposedApiHandler handler = new JmxExposedApiHandler();
		        if (cfg.isRemoteJmxEnabled()) {
		        	// the node's exposed APIs are services on its JMX port
		        	handler.setJmxRemotePort(MuleUtils.getJmxPort());
		        }
		        
		        //Figure out if we actually have an authprovider
		        String jmxAuthProviderName = cfg.getJmxAuthenticationProviderBeanName();
		        // An explicitly configured provider name wins; the security info's default
		        // provider is used only when no name was set.
		        if (jmxAuthProviderName == null && cfg.getSecurityInfo() != null && cfg.getSecurityInfo().hasDefaultAuthenticationProvider()) {
		        	jmxAuthProviderName =  cfg.getSecurityInfo().getDefaultAuthenticationProviderRef();
		        }
		        
		        if (jmxAuthProviderName != null) {
		        	// A name that matches no bean throws NoSuchBeanDefinitionException, so the
		        	// handler is then not registered at all, rather than registered without auth.
		        	AuthenticationProvider authProvider = cfg.getApplicationContext().getBean(jmxAuthProviderName, AuthenticationProvider.class);
		        	if (authProvider != null) {
		        		//There IS an auth provider so we want to enable jmx auth
		        		handler.setJmxRemoteAuthEnabled(true);
		        	}
		        }
		        // Reached with auth off when neither an explicit nor a default provider name
		        // exists.
		        exposedApiManager.addExposedApiHandler(handler);
			} catch (NoSuchBeanDefinitionException nsbde) {
				// a required bean is missing; no JMX handler is registered
			}
		}
		
	}

}
