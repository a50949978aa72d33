/*
 * Builds the multinode topology page. The costly per-node summaries are kept in a cached base
 * context. That cache is built at init and again whenever the source configuration changes,
 * through the SourceConfigurationAware callback. Each request adds the live list of active nodes
 * and copies the cached entries into the Velocity context. Node hosts are rewritten on the way,
 * from localhost or an IPv6 address to addresses that can be shown to the browser. The servlet
 * also serves as the name comparator used to sort the nodes.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.MultinodeMonitoringApi;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.spring.SourceConfigurationAware;
import com.bradato.sdk.BradatoException;
import com.bradato.service.Platform;
import com.bradato.util.IOUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Servlet for Multinode page
 *
 */
public class MultinodeServlet extends AbstractAdminViewServlet implements Comparator<Node>, SourceConfigurationAware
{
  private static final long serialVersionUID = 9144947664545846004L;
  /**
   * The whole map is replaced on each rebuild and is read by requests without locking, which is
   * why the field is volatile.
   */
  private volatile Map<String, Object> baseContext = null;
  @Autowired
  private transient volatile ConfigurationApi api = null;
  @Autowired
  private transient volatile MultinodeMonitoringApi monitoringApi;

  @Override
  protected String getPageName() {
    return "multinode";
  }

  @Override
  public void init() throws ServletException {
    super.init();
    // Builds the cached context eagerly, so the first request does not have to.
    updateSourceConfiguration(null);
  }

  @Override
  protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
    super.populateVelocityContext(request, context);
    
    // Builds the cache lazily if it is still missing.
    if(baseContext == null) {
      updateSourceConfiguration(null);
    }
    
    // Update the active node listing dynamically
    context.put("activeNodes", monitoringApi.getActiveNodes());
    
    for(Map.Entry<String, Object> entry: baseContext.entrySet()) {
      if (entry.getKey().equals("nodes")) {
        Collection<Node> nodes  = (Collection<Node>) entry.getValue();
        
        // A single node whose host is "local" is left unchanged.
        if (!(nodes.size() == 1 && nodes.iterator().next().getHost().equals("local"))) {
          
          Collection<Node> hostAdjustedNodes = new ArrayList<Node>();
          for(Node n: nodes) {
            // Works on copies, so the sorted nodes cached in baseContext are never changed by
            // per-request host rewriting.
            Node tmp = new Node(n.getName(), n.getHost(), n.getBasePort());
            if(n.getHost().equals("localhost")) {
              // "localhost" is replaced by the local address this request arrived on.
              tmp.setHost(request.getLocalAddr());
            }
            log.debug("node hostname " + n.getHost() + ", request.getLocalAddr: " + request.getLocalAddr() + ", Inet4Address : " + IOUtils.getIpAddress());
            if(ServletUtils.isIPV6Address(tmp.getHost())) {
              // An IPv6 host is replaced by the address returned from IOUtils.getIpAddress().
              tmp.setHost(IOUtils.getIpAddress());
            }
            hostAdjustedNodes.add(tmp);
          }
          nodes = hostAdjustedNodes;
          context.put("nodes", nodes);
          // Skips the generic put below, so "nodes" is not overwritten with the unadjusted list.
          continue;
        }
      }
      context.put(entry.getKey(), entry.getValue());
    }
  }
  
  @Override
  public int compare(Node o1, Node o2) {
    // Orders nodes by name. updateSourceConfiguration uses it to sort the node list.
    return o1.getName().compareTo(o2.getName());
  }

  @Override
  public synchronized void updateSourceConfiguration(Configuration cfg) {
    Topology topo = api.getTopology();
    ArrayList<Node> nodes = new ArrayList<Node>(topo.getNodes());
    Collections.sort(nodes, this);
    baseContext = new HashMap<String, Object>();
    baseContext.put("nodes", nodes);
    baseContext.put("instanceName", Platform.instance.getNodeName());

    Map<Node, String> nodesets = new HashMap<Node, String>();
    for(Node node: nodes) {
      Set<String> set = new TreeSet<String>();
      for(NodeSet ns: topo.getNodeSets()) {
        // The wildcard set "*" and the set named after the node itself are left out. The remaining
        // names are collected in a TreeSet, so they come out sorted.
        if(ns.contains(node) && !ns.getName().equals("*") && !ns.getName().equals(node.getName())) {
          set.add(ns.getName());
        }
      }
      // Each node maps to a comma-separated sorted string, for example "east, primary". A node in
      // no other set maps to "".
      nodesets.put(node, StringUtils.join(set, ", "));
    }
    baseContext.put("nodesets", nodesets);

    Map<Node, String> connectors = new HashMap<Node, String>();
    for(Node node: nodes) {
      Set<String> set = new TreeSet<String>();
      for(String conn: api.getConnectorNames()) {
        // A connector counts for a node when the node set of its defaulted location contains that
        // node.
        if(api.getDefaultedConnectorLocation(conn).getNodeSet().contains(node)) {
          set.add(conn);
        }
      }
      connectors.put(node, StringUtils.join(set, ", "));
    }
    baseContext.put("connectors", connectors);

    Map<Node, String> services = new HashMap<Node, String>();
    for(Node node: nodes) {
      Set<String> set = new TreeSet<String>();
      // Only components of the "admin" runtime workflow are checked as services.
      for(String name: api.getRuntimeWorkflow("admin").getComponentNames()) {
        if(api.isServiceOnNode(node, name)) {
          set.add(name);
        }
      }
      services.put(node, StringUtils.join(set, ", "));
    }
    baseContext.put("services", services);

    Map<Node, String> workflows = new HashMap<Node, String>();
    for(Node node: nodes) {
      Set<String> set = new TreeSet<String>();
      for(String wfName: api.getWorkflowNames()) {
        // Each workflow name is checked against each node, and the matches are joined sorted in
        // the same way as the maps above.
        if(api.isWorkflowOnNode(node, wfName)) {
          set.add(wfName);
        }
      }
      workflows.put(node, StringUtils.join(set, ", "));
    }
    baseContext.put("workflows", workflows);
  }
}
