/*
 * Tests reading a topology XML element into a Topology and writing it back. read parses a string
 * and fills a fresh Topology through fromElement. The round-trip tests write that Topology with
 * getConfigurationAsElement, read the result into a second one and expect diff to find nothing.
 * The last test feeds malformed topologies and expects each to be refused with a BradatoException.
 */
package com.bradato.app.config.modelutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.app.config.global.AbstractLocation;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.sdk.BradatoException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Reading and writing the topology of a configuration file.
 */
public class TopologyElementTest {

    /**
     * Two nodes, a nodeset holding only n2, defaults for ingest, query and service, and one
     * workflow location set in the file; the first test checks values read from each part.
     */
    private static final String TOPOLOGY =
        "<topology agentPort='17999'>"
        + "<nodes><node name='n1' host='localhost' baseport='17000'/>"
        + "<node name='n2' host='localhost' baseport='18000' maxmem='2g'/></nodes>"
        + "<nodesets><nodeset name='searchers'><include name='n2'/></nodeset></nodesets>"
        + "<layout default-ingest-nodeset='n1' default-query-nodeset='searchers' default-service-nodeset='*'>"
        + "<workflow-location name='query' nodeset='searchers'/></layout>"
        + "</topology>";

    private static Topology read(String xml) throws Exception {
        Topology topo = new Topology();
        // fromElement fills the Topology it is given instead of returning one, so the caller
        // creates it first.
        TopologyElement.fromElement(topo, DocumentHelper.parseText(xml).getRootElement());
        return topo;
    }

    @Test
    public void aTopologyIsReadAndWrittenBackUnchanged() throws Exception {
        Topology topo = read(TOPOLOGY);
        assertEquals(17999, topo.getAgentPort().intValue());
        // The * set holds every node, here n1 and n2.
        assertEquals(2, topo.getNodeSet("*").size());
        // maxmem 2g is read as 2048, the value in megabytes.
        assertEquals(Long.valueOf(2048), topo.getNode("n2").getStartupCfg().getMaxMemory());
        assertEquals("searchers", topo.getDefaultQueryWorkflowNodeSet().getName());
        WorkflowLocation loc = topo.getWorkflowLocation("query");
        // The location names no scheme, so it gets the default scheme name, and it is marked as
        // set by the user since it appears in the file.
        assertEquals("defaultDistributionScheme", loc.getSchemeName());
        assertEquals(AbstractLocation.Source.SetByUser, loc.getSource());

        Element written = TopologyElement.getConfigurationAsElement(topo, true, true);
        Topology again = new Topology();
        TopologyElement.fromElement(again, written);
        // diff returns the differences it finds; an empty result means writing and reading back
        // gave the same topology.
        assertTrue(TopologyElement.diff(topo, again, true, true).isEmpty());
    }

    @Test
    public void aConfigServerWithoutAttributesTakesTheListDefaults() throws Exception {
        // A zookeeper element with no attributes still yields a config server entry, filled from
        // the list defaults.
        Topology topo = read("<topology><zookeepers autoPurgeIntervalMs='5000'><zookeeper/></zookeepers></topology>");
        assertNotNull(topo.getBaseCluster().getConfigServerSet().getConfigServers().get(0));

        Topology again = new Topology();
        TopologyElement.fromElement(again, TopologyElement.getConfigurationAsElement(topo, true, true));
        assertTrue(TopologyElement.diff(topo, again, true, true).isEmpty());
    }

    @Test
    public void badTopologiesAreRefused() throws Exception {
        // Each string breaks one rule: a node with no base port, a duplicated node name, a maxmem
        // of 1000k, a port of 70000, a nodeset including an unknown node, and a workflow location
        // naming an unknown nodeset.
        String[] bad = {
            "<topology><nodes><node name='n1' host='h'/></nodes></topology>",
            "<topology><nodes><node name='n1' host='h' baseport='1'/><node name='n1' host='h' baseport='2'/></nodes></topology>",
            "<topology><nodes><node name='n1' host='h' baseport='1' maxmem='1000k'/></nodes></topology>",
            "<topology><nodes><node name='n1' host='h' baseport='70000'/></nodes></topology>",
            "<topology><nodesets><nodeset name='s'><include name='nobody'/></nodeset></nodesets></topology>",
            "<topology><layout><workflow-location name='w' nodeset='none'/></layout></topology>",
        };
        for (String xml : bad) {
            try {
                read(xml);
                // fail throws an AssertionError, which the catch for BradatoException does not
                // take, so an accepted topology ends the test.
                fail("accepted " + xml);
            } catch (BradatoException expected) {
                // refused
            }
        }
    }
}
