/*
 * Before each bean is initialized, hands server SDK collaborators to beans implementing the
 * matching Aware interfaces: a logger wrapper, the global data structure factory, the
 * fault-tolerance flag, a wrapped event publisher and the schema utility. Spring supplies the
 * context via setApplicationContext, and updateRuntimeConfiguration sets the flag later beans
 * receive.
 */
package com.bradato.app.config.spring;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.serversdk.BradatoLoggerWrapper;
import com.bradato.app.config.feature.serversdk.SystemEventPublisherWrapper;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.server.component.configuration.AieLoggerAware;
import com.bradato.sdk.server.component.configuration.FaultTolerantAware;
import com.bradato.sdk.server.component.configuration.GlobalDataStructureFactoryAware;
import com.bradato.sdk.server.component.configuration.SchemaUtilAware;
import com.bradato.sdk.server.component.configuration.SystemEventPublisherAware;
import com.bradato.sdk.server.global.GlobalDataStructureFactory;
import com.bradato.sdk.server.util.SchemaUtil;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hooks in beans that extend the ServerSDK
 */
public class ServerSdkBeanPostProcessor implements BeanPostProcessor, RuntimeConfigurationAware, ApplicationContextAware {

    /**
     * Filled by autowiring and passed unchanged to every GlobalDataStructureFactoryAware bean.
     */
    @Autowired
    private GlobalDataStructureFactory gf;

    /**
     * Fetched from the context for the first SystemEventPublisherAware bean, then reused for all
     * later ones.
     */
    private SystemEventPublisher systemEventPublisher;
    
    // default to false incase runtime-config isn't configured with fault tolerance
    private boolean faultTolerant = false;
    
    /**
     * Used for the publisher and SchemaUtil lookups, so it must be set before such beans are
     * processed.
     */
    private ApplicationContext ctx = null;

    @Override
    public Object postProcessBeforeInitialization(Object stage, String beanName) throws BeansException {
        // Each bean gets its own wrapper built around that bean.
        if (stage instanceof AieLoggerAware) {
            ((AieLoggerAware) stage).setAieLogger(new BradatoLoggerWrapper(stage));
        }

        if (stage instanceof GlobalDataStructureFactoryAware) {
            ((GlobalDataStructureFactoryAware)stage).setGlobalDataStructureFactory(this.gf);
        }
        
        // A bean receives the flag as it stands when processed; later configuration updates do not
        // reach it.
        if (stage instanceof FaultTolerantAware) {
        	((FaultTolerantAware) stage).setFaultTolerant(this.faultTolerant);        	
        }
        
        // Each bean gets a fresh wrapper around the shared publisher.
        if (stage instanceof SystemEventPublisherAware) {
        	if (systemEventPublisher == null) {
        		systemEventPublisher = ctx.getBean(SystemEventPublisher.class);
        	}
        	((SystemEventPublisherAware) stage).setSystemEventPublisher(new SystemEventPublisherWrapper(systemEventPublisher));
        }

        // Looked up again for every such bean, unlike the cached publisher.
        if (stage instanceof SchemaUtilAware) {
            SchemaUtil schemaUtil = this.ctx.getBean(SchemaUtil.class);
            ((SchemaUtilAware) stage).updateSchemaUtil(schemaUtil);
        }
        
        return stage;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    	return bean;
    }

	@Override
	public void updateRuntimeConfiguration(Configuration cfg) {
		// Only the fault-tolerance flag is taken from the configuration.
		this.faultTolerant  = cfg.isFaultTolerant();
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ctx = applicationContext;
	}
}
