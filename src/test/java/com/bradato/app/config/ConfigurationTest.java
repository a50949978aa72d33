/*
 * Tests of Configuration and Topology. Each node added gets a node set of its own name and joins
 * the set "*". Services are components referenced by the admin workflow. Workflows with no
 * location of their own run on the default node set for their use. A cloned configuration can be
 * changed without touching the original. ChangeTrackingConfiguration reports which workflows got
 * structural changes through it.
 */
package com.bradato.app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.sdk.BradatoException;

import java.util.Arrays;

import org.junit.Test;

/**
 * The configuration model: services, where things run, copies, and the change tracking wrapper
 * features change it through.
 */
public class ConfigurationTest {

    /**
     * Nodes a and b, a set searchers holding only b, and defaults of ingest on a's own set, query
     * on searchers and services on all nodes; the sets a and * come from addNode, as the first
     * test shows.
     */
    private static Topology twoNodes() {
        Topology topo = new Topology();
        Node a = new Node("a", "localhost", 17000);
        Node b = new Node("b", "localhost", 18000);
        topo.addNode(a);
        topo.addNode(b);
        topo.addNodeSet(new NodeSet("searchers", new Node[] {b}));
        // getNodeSet("a") finds a set only because addNode made one named after the node.
        topo.setDefaultIngestWorkflowNodeSet(topo.getNodeSet("a"));
        topo.setDefaultQueryWorkflowNodeSet(topo.getNodeSet("searchers"));
        topo.setDefaultServiceNodeSet(topo.getNodeSet("*"));
        return topo;
    }

    @Test
    public void everyNodeGetsItsOwnNodeSetAndJoinsTheSetOfAll() {
        Topology topo = twoNodes();
        // The set of all nodes keeps them in the order they were added.
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(topo.getNodeSet("*").asList().get(0).getName(),
            topo.getNodeSet("*").asList().get(1).getName()));
        assertEquals(1, topo.getNodeSet("b").size());
        // equivalentTo compares members, and equals tells the two sets apart although they hold
        // the same node.
        assertTrue(topo.getNodeSet("b").equivalentTo(topo.getNodeSet("searchers")));
        assertFalse(topo.getNodeSet("b").equals(topo.getNodeSet("searchers")));
    }

    @Test
    public void servicesLiveInTheAdminWorkflow() throws Exception {
        Configuration cfg = new Configuration("test");
        // A new configuration has no admin workflow until its first service is added.
        assertNull(cfg.getAdminWorkflow());
        Component c = cfg.addService("log4j", com.bradato.sdk.server.component.Stage.class);
        assertSame(c, cfg.getService("log4j"));
        // addService creates the admin workflow and puts a STAGE reference to the service into it.
        assertEquals(StageType.STAGE, cfg.getAdminWorkflow().get("log4j").getType());
        try {
            cfg.addService("log4j");
            fail("a service was added twice");
        } catch (BradatoException expected) {
            // The refused second add left a single reference in the admin workflow.
            assertEquals(1, cfg.getAdminWorkflow().getReferences().size());
        }
        // a definition that is not in the admin workflow is no service
        cfg.addTemplate("parser", com.bradato.sdk.server.component.Stage.class);
        // addTemplate defines a component without referencing it from the admin workflow, so
        // getService gives null.
        assertNull(cfg.getService("parser"));
    }

    @Test
    public void workflowsWithoutALocationRunOnTheDefaultNodeSetOfTheirUse() throws Exception {
        Configuration cfg = new Configuration("test");
        cfg.setTopology(twoNodes());
        // With no use given, the workflow behaves as an ingest workflow: below it runs only on a,
        // the default ingest set.
        cfg.addWorkflow("ingest");
        cfg.addWorkflow("query", Workflow.WorkflowUse.QUERY);
        Node a = cfg.getTopology().getNode("a");
        Node b = cfg.getTopology().getNode("b");

        assertTrue(cfg.isWorkflowOnNode(a, "ingest"));
        assertFalse(cfg.isWorkflowOnNode(b, "ingest"));
        assertTrue(cfg.isWorkflowOnNode(b, "query"));
        // With no location in the topology, the default query set is used, and the location
        // carries Source Default, which does not prevent a change.
        WorkflowLocation loc = cfg.getDefaultedWorkflowLocation("query");
        assertEquals(AbstractLocation.Source.Default, loc.getSource());
        assertFalse(loc.getSource().shouldPreventChange());
        // the defaulted location is not added to the topology
        assertNull(cfg.getTopology().getWorkflowLocation("query"));

        // An explicit location on "*" now wins over the query default, so node a runs the query
        // workflow too.
        cfg.getTopology().addWorkflowLocation(new WorkflowLocation("query", "scheme", cfg.getTopology().getNodeSet("*")));
        assertTrue(cfg.isWorkflowOnNode(a, "query"));
        // Services default to "*" in twoNodes, so even an unknown service name counts as on node
        // a, and under the admin workflow name as on b.
        assertTrue(cfg.isServiceOnNode(a, "anyService"));
        assertTrue(cfg.isComponentOnNode(b, "admin", "anyService"));
    }

    @Test
    public void aCopyCanBeChangedWithoutChangingTheOriginal() throws Exception {
        Configuration cfg = new Configuration("test");
        cfg.setTopology(twoNodes());
        Workflow wf = cfg.addWorkflow("ingest");
        wf.add("parser", StageType.STAGE);
        cfg.addTemplate("parser", com.bradato.sdk.server.component.Stage.class);
        cfg.getTopology().addWorkflowLocation(new WorkflowLocation("ingest", "scheme", cfg.getTopology().getNodeSet("searchers")));

        // The copy's workflow, template and node set are changed below; the following assertions
        // show the original kept one reference, no property p and one node in searchers.
        Configuration copy = cfg.clone();
        copy.getWorkflow("ingest").add("indexer", StageType.STAGE);
        copy.getTemplate("parser").setProperty("p", "v");
        copy.getTopology().getNodeSet("searchers").add(copy.getTopology().getNode("a"));

        assertEquals(1, cfg.getWorkflow("ingest").getReferences().size());
        assertNull(cfg.getTemplate("parser").getProperty("p"));
        assertEquals(1, cfg.getTopology().getNodeSet("searchers").size());
        // locations of the copy point at the copy's node sets
        assertSame(copy.getTopology().getNodeSet("searchers"), copy.getTopology().getWorkflowLocation("ingest").getNodeSet());
        assertNotSame(cfg.getTopology().getNode("a"), copy.getTopology().getNode("a"));
    }

    @Test
    public void changeTrackingReportsTheWorkflowsFeaturesChanged() throws Exception {
        Configuration cfg = new Configuration("test");
        cfg.addWorkflow("one");
        cfg.addWorkflow("two");
        // Changes made through the wrapper reach cfg and are counted per workflow.
        ChangeTrackingConfiguration tcfg = new ChangeTrackingConfiguration(cfg);

        tcfg.getWorkflow("one").add("a", StageType.STAGE);
        // looking the workflow up again keeps counting on the same wrapper
        tcfg.getWorkflow("one").add("b", StageType.STAGE);
        // A description change is not structural, so workflow two is not reported.
        tcfg.getWorkflow("two").setDescription("not a structural change");
        // The reported list compares equal to the workflow taken from the wrapped cfg.
        assertEquals(Arrays.asList(cfg.getWorkflow("one")), tcfg.getModifiedWorkflows());

        // After the counts are cleared, nothing is reported until the next change.
        tcfg.clearChangeCounts();
        assertTrue(tcfg.getModifiedWorkflows().isEmpty());
        tcfg.addService("svc", com.bradato.sdk.server.component.Stage.class);
        // Adding a service counts as a change to the admin workflow.
        assertEquals(Arrays.asList(cfg.getAdminWorkflow()), tcfg.getModifiedWorkflows());
    }
}
