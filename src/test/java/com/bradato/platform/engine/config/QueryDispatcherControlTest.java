/*
 * Checks that the query router built for an index's dispatcher takes its partition count from the
 * index's partition set. It checks this both for the router registered as a Spring bean and for
 * the one in a live dispatcher built from the same control.
 */
package com.bradato.platform.engine.config;

import static org.junit.Assert.assertEquals;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.configuration.features.core.Index;
import com.bradato.platform.engine.query.QueryDispatcherRouter;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * The query dispatcher of an index feature, as the node's bean and as the live object.
 */
public class QueryDispatcherControlTest {

    @Test
    public void theRouterHashesOverThePartitionSetWhateverTheModelSays() throws Exception {
        // The partition set has size 2, while the dispatcher's own properties ask for
        // numPartitions 1; both assertions below expect 2.
        Index index = JAXB.unmarshal(new StringReader("<f:index xmlns:f='http://www.bradato.com/configuration/features/core' name='docs'>"
            + "<f:partitionSet size='2'/><f:queryDispatchers><f:dispatcher><f:properties><f:property name='numPartitions' value='1'/>"
            + "</f:properties></f:dispatcher></f:queryDispatchers></f:index>"), Index.class);
        PartitionSetControl ps = new PartitionSetControl(null, index);
        QueryDispatcherControl control = new QueryDispatcherControl(index, index.getQueryDispatchers().get(0));
        Configuration cfg = new Configuration("demo");
        cfg.addWorkflow("searcher", Workflow.WorkflowUse.QUERY);
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        // The configuration carries one query workflow before the control registers its beans in
        // the factory.
        control.createQueryDispatcher(cfg, factory, ps, 0);
        assertEquals(2, ((QueryDispatcherRouter) control.createDispatcher(null, ps).getQueryRouter()).getNumPartitions());
        // The expected bean name carries the index name docs and ends in 0, the same number passed
        // as the last argument to createQueryDispatcher.
        assertEquals(2, factory.getBean("indexFeature-docs-QueryRouter0", QueryDispatcherRouter.class).getNumPartitions());
    }
}
