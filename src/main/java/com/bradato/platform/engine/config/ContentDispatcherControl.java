/*
 * Turns a content dispatcher model into a ContentDispatcher stage driven by a
 * SelectorDispatcherRouter that splits content across a partition set. createDispatcher builds the
 * router and stage directly as objects. createContentDispatcher instead describes the same router
 * as a Spring bean definition, adds a ContentDispatcher template that refers to that bean by name,
 * and inserts the template into the workflow. Both paths apply the model's properties, the
 * partition count, the partition set's content tables and the zone routing named by the index
 * writer.
 */
package com.bradato.platform.engine.config;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.configuration.features.core.DispatcherModel;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.IndexProperty;
import com.bradato.lucene.index.ZoneRouting;
import com.bradato.platform.engine.ContentDispatcher;
import com.bradato.platform.engine.content.SelectorDispatcherRouter;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.BooleanProperty;
import com.bradato.sdk.property.ContainerProperty;
import com.bradato.sdk.server.component.Stage;

import java.lang.management.ManagementFactory;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * A helper for handling {@code ContentRouter} properties.
 */

public class ContentDispatcherControl extends AbstractDispatcherControl {
	
	public static final String DEFAULT_WORKFLOW = "indexer";

	public ContentDispatcherControl(Index index, DispatcherModel model) throws BradatoException {
		super(index, model, DEFAULT_WORKFLOW);
	}
	
	@Override
	public String getComponentName() {
		// With index "docs", id 0 gives "docs-content-dispatcher" and id 2 gives
		// "docs-content-dispatcher-2"; id stays 0 until createContentDispatcher sets it.
		return index.getName() + "-content-dispatcher" + (id > 0 ? "-" + id : "");
	}

	public ContentDispatcher createDispatcher(PartitionSetControl psc) throws BradatoException {
		SelectorDispatcherRouter router = new SelectorDispatcherRouter();
		for (IndexProperty property: this.model.getProperties()) {
			try {
				// Any failure while applying a model property is rethrown as an invalid property
				// name error that carries the property and the cause.
				IndexFeature.setProperty(router, property);
			} catch (Exception e) {
				throw new BradatoException(ConfigurationError.INVALID_PROPERTY_NAME, e, "Error setting content dispatcher property: %s", property);
			}
		}
		
		router.setNumPartitions(psc.getSize());
		router.setRoutes(psc.getContentTables());
		// The index writer string must name a ZoneRouting constant; otherwise valueOf throws
		// IllegalArgumentException, which is not wrapped here.
		router.setZoneRouting(ZoneRouting.valueOf(this.index.getWriter()));
		ContentDispatcher dispatcher = new ContentDispatcher();
		dispatcher.setContentRouter(router);
		dispatcher.setAuditOkayResults(true);
		dispatcher.setIndexFeature(this.index.getName());
		return dispatcher;
	}
	
	/**
	 * Modifies the config and bean factory to create and configure a content router for
	 * the given partition set.
	 * @param cfg The configuration to be modified.
	 * @param factory The bean factory, or null if the caller just wants the side effect on the configuration.
	 * @param psc The partition set to use.
	 * @param cdId Id used to make the content router bean name unique.
	 * @throws BradatoException If unable to configure or configuration fails.
	 */
	public void createContentDispatcher(Configuration cfg, DefaultListableBeanFactory factory, PartitionSetControl psc, int cdId) throws BradatoException {
		// Set first because getComponentName, used below for both the template and the workflow
		// reference, reads id.
		id = cdId;
		BeanDefinitionBuilder rbean = BeanDefinitionBuilder.genericBeanDefinition(SelectorDispatcherRouter.class);
		for (IndexProperty ptype : this.model.getProperties()) {
			// These are only recorded in the bean definition; the factory applies them to matching
			// router properties when it creates the bean.
			rbean.addPropertyValue(ptype.getName(), IndexFeature.getPropertyValue(ptype));
		}
		rbean.addPropertyValue("numPartitions", psc.getSize());
		rbean.addPropertyValue("zoneRouting", ZoneRouting.valueOf(index.getWriter()));
		rbean.addPropertyValue("routes", psc.getContentTables());
		
		// For example, index "docs" with cdId 1 gives "indexFeature-docs-ContentRouter-1", so each
		// partition set's router gets its own bean.
		String beanName = "indexFeature-" + this.index.getName() + "-ContentRouter-" + cdId;
		// With no factory, the configuration still refers to beanName through the contentRouter
		// container property below.
		if(factory != null) {
			factory.registerBeanDefinition(beanName, rbean.getBeanDefinition());
		}
		
		// The cast through raw Class fits ContentDispatcher to the Stage-bounded parameter of
		// addTemplate.
		Component component = cfg.addTemplate(getComponentName(), (Class<? extends Stage>) (Class) ContentDispatcher.class);
		component.setNumInstances(getInstances(cfg));
		component.setProperty("indexFeature", index.getName());
		component.addProperty(new BooleanProperty("auditOkayResults", true));
		component.addProperty(new ContainerProperty("contentRouter", beanName));
		
		// The reference uses the template's own name, so the workflow entry points at the
		// component added above.
		addToWorkflow(cfg, new ConfigurationReference(getComponentName(), StageType.STAGE));
	}

	private int getInstances(Configuration cfg) {
		// An explicit model count wins. Otherwise a positive configured ingest default is used.
		// Otherwise the processor count is clamped into 2..4: 1 processor gives 2, 3 gives 3, 16
		// gives 4.
		if (model.getInstances() != null) {
			return model.getInstances().intValue();
		} else if (cfg.getDefaultNumIngestInstances() <= 0) {
			return Math.max(2, Math.min(4, ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors()));
		} else {
			return cfg.getDefaultNumIngestInstances();
		}
	}
}
