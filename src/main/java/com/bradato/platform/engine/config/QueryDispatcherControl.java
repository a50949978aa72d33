package com.bradato.platform.engine.config;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.configuration.features.core.DispatcherModel;
import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.IndexProperty;
import com.bradato.platform.engine.QueryDispatcher;
import com.bradato.platform.engine.query.HashingQueryRouter;
import com.bradato.platform.engine.query.QueryDispatcherRouter;
import com.bradato.platform.engine.query.QueryRouter;
import com.bradato.platform.util.SchemaRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.ContainerProperty;
import com.bradato.util.BradatoLogger;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * A factory for query dispatcher.
 */
public class QueryDispatcherControl extends AbstractDispatcherControl {

    private static final BradatoLogger log = BradatoLogger.getLogger(IndexFeature.class);

    public static final String DEFAULT_WORKFLOW = "searcher";

    /**
     * Create a query dispatcher factory for an index.
     *
     * @param index The index to create the query dispatcher for
     * @param model The model to create the query dispatcher from
     */
    public QueryDispatcherControl(Index index, DispatcherModel model) throws BradatoException {
        super(index, model, DEFAULT_WORKFLOW);
    }

    /**
     * Picks hash routing only when there is more than one partition and a default route names a
     * hash field; otherwise every query goes through the plain dispatcher router.
     */
    private QueryRouter createRouter(PartitionSetControl ps) {
        PartitionRouteControl hashRoute = getHashRoute(ps);
        if (ps.getSize() != 1 && hashRoute != null) {
            HashingQueryRouter router = new HashingQueryRouter();
            router.setHashType(hashRoute.getHashType());
            router.setFieldName(hashRoute.getHashField());
            return router;
        }
        return new QueryDispatcherRouter();
    }

    /**
     * Create the dispatcher
     *
     * @param schemas The SchemaRepository to use
     * @param ps The PartitionSetControl to use
     * @return A QueryDispatcher
     * @throws BradatoException If the dispatcher cannot be created
     */
    public QueryDispatcher createDispatcher(SchemaRepository schemas, PartitionSetControl ps) throws BradatoException {
        // Model properties are applied after the router type is chosen, so they can set any
        // property of either router class.
        QueryRouter router = createRouter(ps);
        for (IndexProperty property : model.getProperties()) {
            try {
                IndexFeature.setProperty(router, property);
            } catch (Exception e) {
                throw new BradatoException(ConfigurationError.INVALID_PROPERTY_NAME, e, "Error setting query dispatcher property: %s", property);
            }
        }
        // Partition count is set after the model properties, so a property of the same name in the
        // model never overrides the real size of the partition set.
        router.setNumPartitions(ps.getSize());
        QueryDispatcher dispatcher = new QueryDispatcher();
        dispatcher.setQueryRouter(router);
        dispatcher.setIndexFeature(index.getName());
        dispatcher.setSchemaRepository(schemas);
        return dispatcher;
    }

    /**
     * Get the route using a hashed partition.
     *
     * @return The route, or null if none using a hashed partition.
     */
    private PartitionRouteControl getHashRoute(PartitionSetControl ps) {
        // if you find a hashed partition, return the route,
        // if you find a function partition, return null.
        for (PartitionRouteControl route : ps.getRoutes()) {
            // Routes are checked in order and the first decisive route ends the scan, so a
            // function route or a non-default route seen before a hashed default route turns hash
            // routing off.
            if (route.getModel().isSetPartition()) {
                // if this is a function route, it always wins
                return null;
            } else if (route.isBroadcast()) {
                // ignore broadcasts routes
                continue;
            } else if (!route.isDefaultRoute()) {
                // a non-default route means there is no hash route
                return null;
            } else if (route.getHashField() == null) {
                // no hash field on this route, keep looking
                continue;
            } else {
                // Only a default, non-broadcast route with a hash field reaches here.
                return route;
            }
        }
        return null;
    }

    /**
     * Create the query dispatcher
     *
     * @param cfg The Configuration to use
     * @param factory The Factory to use.
     * @param ps The PartitionSetControl to use
     * @param qdId index of query dispatcher in case there is more than one
     * @throws BradatoException If the query dispatcher cannot be created
     */
    public void createQueryDispatcher(Configuration cfg, DefaultListableBeanFactory factory, PartitionSetControl ps, int qdId) throws BradatoException {
        id = qdId;
        BeanDefinitionBuilder qbean;
        // Same choice as createRouter, but expressed as a Spring bean definition instead of a live
        // object; the two must stay in step.
        PartitionRouteControl hashRoute = getHashRoute(ps);
        if (ps.getSize() != 1 && hashRoute != null) {
            qbean = BeanDefinitionBuilder.genericBeanDefinition(HashingQueryRouter.class);
            qbean.addPropertyValue("hashType", hashRoute.getHashType().toString());
            qbean.addPropertyValue("fieldName", hashRoute.getHashField());
        } else {
            qbean = BeanDefinitionBuilder.genericBeanDefinition(QueryDispatcherRouter.class);
        }
        for (IndexProperty ptype : model.getProperties()) {
            qbean.addPropertyValue(ptype.getName(), IndexFeature.getPropertyValue(ptype));
        }
        // Set after the model properties, as in createDispatcher, so a model property named
        // numPartitions never overrides the real size of the partition set.
        qbean.addPropertyValue("numPartitions", ps.getSize());
        // qdId keeps bean names distinct when one index has several query dispatchers; reusing an
        // id for the same index gives the same name.
        String beanName = "indexFeature-" + index.getName() + "-QueryRouter" + qdId;
        // With no factory the bean is not registered, yet the component below still refers to it
        // by name.
        if (factory != null) {
            factory.registerBeanDefinition(beanName, qbean.getBeanDefinition());
        }
        Component component = cfg.addTemplate(getComponentName(), QueryDispatcher.class);
        component.setNumInstances(cfg.getDefaultNumQueryInstances());
        component.addInputUri(getExternalUri());
        component.setProperty("indexFeature", index.getName());
        // The router is passed by bean name, so the component resolves it from the container at
        // runtime.
        component.addProperty(new ContainerProperty("queryRouter", beanName));
        this.addToWorkflow(cfg, new ConfigurationReference(getComponentName(), StageType.STAGE));
    }

    @Override
    public String getComponentName() {
        return index.getName() + "-query-dispatcher" + (id > 0 ? "-" + id : "");
    }
}
