package com.bradato.sysstate;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * An extremely simple bean that is intended to be run
 * at startup that will register a particular metrics collector on 
 * a particular component in a named workflow.
 * 
 */
public class RegisterMetricsCollector implements AieStartedBean, RuntimeConfigurationAware, ApplicationContextAware {

    private Configuration cfg = null;
    private String workflowName = null;
    private String componentName = null;
    private String collectorBeanName = null;
    private ApplicationContext ctx = null;
    

    /*
     * (non-Javadoc)
     * @see com.bradato.app.config.spring.AieStartedBean#afterAieStarted()
     */
    @SuppressWarnings("resource")
    @Override
    public void afterAieStarted() throws BradatoException {
        final SystemStateMonitor monitor = SystemState.instance();
        
        // Requires updateRuntimeConfiguration and setApplicationContext to have run before startup
        // completes.
        final Workflow wf = cfg.getWorkflow(workflowName);
        if (wf == null) {
            throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, "Workflow %s does not exist, metrics cannot be registered for it", workflowName);
        } 
        
        boolean added = false;
        for (ConfigurationReference ref : wf.getReferences()) {
            // A null componentName matches every reference in the workflow.
            if (componentName != null && ! componentName.equals(ref.getName())) {
                continue;
            }
            
            MetricsCollector collector = null;            
            try {
                // The bean is looked up once per matching reference; a prototype-scoped bean
                // therefore gives each component its own collector instance, while a singleton is
                // shared.
                collector = ctx.getBean(collectorBeanName, MetricsCollector.class);
            } catch(Exception e) {
                // Any lookup failure, whether from a missing bean or the wrong type, is reported
                // as a missing collector.
                throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, e, "MetricsCollector %s does not exist", collectorBeanName);
            }
            
            monitor.registerMetricsCollectorForComponent(wf.getQualifiedName(ref), collector);
            added = true;
        }
        
        // This only fails when a specific component was named; a workflow with no references and
        // no component name registers nothing without error.
        if (componentName != null && ! added) {
            throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "Component %s does not exist in workflow %s", componentName, workflowName);
        }
        
    }


    /*
     * (non-Javadoc)
     * @see com.bradato.app.config.spring.RuntimeConfigurationAware#updateRuntimeConfiguration(com.bradato.app.config.Configuration)
     */
    @Override
    public void updateRuntimeConfiguration(Configuration c) {
        cfg = c;
    }


    /* (non-Javadoc)
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }


    /**
     * Gets the workflow name.
     * 
     * @return the workflow name
     */
    public String getWorkflowName() {
        return workflowName;
    }


    /**
     * Sets the workflow name to which this collector is associated.
     * 
     * @param workflowName the workflow name
     */
    @Required
    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }


    /**
     * Gets the component name within the workflow to which this collector is associated.
     * 
     * @return the component name
     */
    public String getComponentName() {
        return componentName;
    }


    /**
     * Sets the component name within the workflow to which this collector is associated.  If no value
     * is set (the default) this will apply to all components in the workflow.
     * 
     * @param componentName the component name
     */
    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }


    /**
     * Gets the spring bean name of the collector.
     * 
     * @return the collector bean name
     */
    public String getCollectorBeanName() {
        return collectorBeanName;
    }


    /**
     * Sets the spring bean name of the collector.
     * 
     * @param collectorBeanName the collector bean name
     */
    @Required
    public void setCollectorBeanName(String collectorBeanName) {
        this.collectorBeanName = collectorBeanName;
    }



    
}
