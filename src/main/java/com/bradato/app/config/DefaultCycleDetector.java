package com.bradato.app.config;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.mule.CallSubflowSynchronously;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.transformer.CallSubflow;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.platform.transport.NodeTransport;
import com.bradato.platform.util.Pair;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implements a cycle detector for Tempest workflows.
 *
 * @see {@link CycleDetector}
 *
 */
public class DefaultCycleDetector implements CycleDetector, RuntimeConfigurationAware {

  private final static BradatoLogger log = BradatoLogger.getLogger(DefaultCycleDetector.class);
  private transient Map<String,Boolean> cycleCache = new ConcurrentHashMap<String,Boolean>();

  private Configuration current = null;


  @Override
  public boolean checkForCycles(String qualifiedComponentName, String destUri) {
    if (destUri.startsWith("node")) {
      NodeTransport nt = (NodeTransport)BradatoConnector.getTransport("node");
      try {
        NodeTransport.NodeSender sender = nt.createSender(
            URI.create(destUri), false);
        if (sender != null && sender.nodes.length != 0) {
          destUri = sender.nodes[0].uri.toString();
        }
      } catch (TransportException e) {
        nt = null;
      }
    }
    if (destUri.startsWith(MessageUtils.getDefaultTransportProtocol())) {
      // Strip the protocol prefix so only the destination name is compared
      int qidx = destUri.indexOf("://");
      if (qidx >= 0) {
        destUri = destUri.substring(qidx+3);
      }
    }
    try {
      // Until a configuration has been supplied no cycle can be judged, so every edge is allowed.
      if (current==null) {
        return false;
      } else {
        return hasCycle(qualifiedComponentName, destUri);
      }
    } catch (BradatoException ex) {
      throw new BradatoRuntimeException(ex);
    }
  }

  /**
   * A check to see whether adding an edge to "destUri" from "component" results in a cycle.
   * Note that cases where a dynamic component is sending a message to itself are allowed.
   * @param qualifiedName fully qualified component name
   * @param destUri URI of the destination (either component name or qualified name)
   * @return true if adding the edge creates a loop
   * @throws BradatoException
   */
  public boolean hasCycle(final String qualifiedName, String destUri) throws BradatoException {
    // Results are cached per source and destination pair; the cache is cleared when a new
    // configuration arrives.
    final String key = qualifiedName+"=>"+destUri;
    final Boolean cached = cycleCache.get(key);
    if (cached != null) {
      return cached;
    }

    Pair<String, String> parsedName = Workflow.parseQualifiedName(qualifiedName);
    Workflow wf = current.getWorkflow(parsedName.getFirst());

    ConfigurationReference startRef = wf.get(parsedName.getSecond());
    if (startRef==null) {
      String nm = parsedName.getSecond();
      // A component name ending in a dash and one digit, such as "parser-2", falls back to the
      // base name "parser" when the exact name is not in the workflow.
      if (nm.matches(".*-\\d")) {
        int idx = nm.lastIndexOf("-");
        startRef = (wf.get(nm.substring(0,idx)));
      }
    }
    if (startRef==null) {
      throw new BradatoException(PlatformError.CODE_ERROR, "Component %s is not part of workflow %s", parsedName.getSecond(), wf.getName());
    }
    if (startRef.getType()==StageType.SUBFLOW) {
      return false; // the subflow cannot be part of any loop because it creates its own workflow
    }
    // Only components with a workflow queue map can route onward, so those without one cannot
    // close a loop.
    Component cc = current.getTemplate(startRef.getName());
    final WorkflowQueueMap qmap = ConfigurationFactory.findWorkflowQueueMap(current, cc);
    final boolean res;
    if (qmap == null) {
      // this feeds a subflow which cannot be part of a cycle
      res = false;
    } else {
      // If this starting sequence isn't part of a cycle it will return false
      res = hasCycle(wf, startRef, startRef, destUri, new ArrayList<String>());
    }
    log.debug("cycle=%b for %s", res, key);
    cycleCache.put(key, res);
    return res;
  }


  /**
   * Recurse in to the reference and check for a cycle.
   * Check for a cycle back into inputUris.
   * @return true if a cycle is detected
   */
  private boolean refHasCycleOrFollowOnsDo(Workflow wf, ConfigurationReference startRef,
      ConfigurationReference cycleRef, ArrayList<String> parents) throws BradatoException {
    ArrayList<ConfigurationReference> refs = wf.getReferences();
    // The search continues from the destination reference through every later reference in the
    // same workflow, because a message entering there flows through all of them.
    int startIdx = refs.indexOf(startRef);
    if (startIdx<0) {
      // the start reference has to be part of the workflow we are checking
      // otherwise we could be adding cycle checks over and over
      // when the same subflow is added to multiple workflows (in a subflow)
      return false;
    }
    for (int i=startIdx; i<refs.size(); i++) {
      if (hasCycle(wf, refs.get(i), cycleRef, null, parents)==true) {
        return true;
      }
    }
    return false;
  }

  /**
   * Recursive call to find a cycle
   * @param wf the current workflow
   * @param ref the current component reference
   * @param cycleRef the bottom of the throughput stack that connects back to our sequence
   * @param branchPath identifies the branch path to check (if not null, this parameter must be an inputUri for 'ref')
   * @param parents the ancestors of ref so we don't skip up the throughput stack
   * @return true if a cycle is detected
   * @throws BradatoException
   */
  private boolean hasCycle(Workflow wf, ConfigurationReference ref, ConfigurationReference cycleRef,
      String branchPath, ArrayList<String> parents) throws BradatoException {

    // Reaching the cycle reference again, other than on the first branch-restricted step, means
    // the path has looped back.
    if (branchPath == null && ref.equals(cycleRef)) {
      // just a precaution -- should not actually happen since the top of the throughput stack should be the cycleRef
      return true;
    }

    // The parents list only grows during one search, so any component already visited on this
    // search is never followed again.
    parents.add(wf.getQualifiedName(ref));
    Component cc = current.getTemplate(ref.getName());
    final WorkflowQueueMap qmap = ConfigurationFactory.findWorkflowQueueMap(current, cc);
    if (qmap != null) {
      for (WorkflowQueue wfq : qmap.values()) {
        for (String dest : wfq) {
          // With a branch path set, only the queue equal to it is followed and all other outputs
          // are skipped.
          if (branchPath != null && !branchPath.equals(dest)) {
            continue;
          }
          Pair<Workflow,ConfigurationReference > dst = findDestination(dest);
          if (dst==null) {
            throw new BradatoException(PlatformError.CODE_ERROR, "No destination component found for %s", dest);
          }
          String qualifedDstName = dst.getFirst().getQualifiedName(dst.getSecond());
          // make sure we aren't skipping up our own input stack
          if ((branchPath == null && dst.getSecond().equals(cycleRef)) || !parents.contains(qualifedDstName)) {
            if (refHasCycleOrFollowOnsDo(dst.getFirst(), dst.getSecond(), cycleRef, parents)) {
              return true;
            }
          }
        }
      }
      // check the default connection too
      WorkflowQueue defaultWorkflowQueue = qmap.getDefaultWorkflowQueue();
      if (defaultWorkflowQueue != null) {
        for (String dest : defaultWorkflowQueue) {
          if (branchPath != null && !branchPath.equals(dest)) {
            continue;
          }
          Pair<Workflow,ConfigurationReference > dst = findDestination(dest);
          if (dst==null) {
            throw new BradatoException(PlatformError.CODE_ERROR, "No destination component found for %s", dest);
          }
          if ((branchPath == null && dst.getSecond().equals(cycleRef))
              || !parents.contains(dst.getFirst().getQualifiedName(dst.getSecond()))) {
            if (refHasCycleOrFollowOnsDo(dst.getFirst(), dst.getSecond(), cycleRef, parents)) {
              return true;
            }
          }
        }
      }

    } else if (ref.getType()==StageType.SUBFLOW) {
      // A subflow reference is expanded into every component of the named subflow.
      Workflow subflow = current.getWorkflow(ref.getName());
      for (ConfigurationReference subref : subflow.getReferences()) {
        if (hasCycle(subflow, subref, cycleRef, null, parents)) {
          return true;
        }
      }
    } else if (cc.getImplementingClassName().equals(CallSubflow.class.getName()) ||
        cc.getImplementingClassName().equals(CallSubflowSynchronously.class.getName())) {
      // Components that call a subflow by property are expanded the same way, using the subflow
      // named in their "subflow" property.
      String subflowName = cc.getProperty("subflow");
      Workflow subflow = current.getWorkflow(subflowName);
      for (ConfigurationReference subref : subflow.getReferences()) {
        if (hasCycle(subflow, subref, cycleRef, null, parents)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Find and return the destination workflow and component reference for destQueue.
   * @param destQueue the uri of the the destination
   * @return Pair of the destination workflow and the destination component reference
   */
  private Pair<Workflow, ConfigurationReference> findDestination(String destQueue) {
    // Matching order is workflow input URIs, then component input URIs, then the workflow name;
    // the first match across workflows wins.
    for (Workflow wf : current.getWorkflows()) {
      for (String ep : wf.getInputUris()) {
        if (ep.equals(destQueue)) {

          // Entering through a workflow input lands on its first reference, so an empty workflow
          // would fail here.
          return new Pair(wf, wf.getReferences().get(0));
        }
      }
      // Check the input uris of each component in the workflow
      for (ConfigurationReference ref : wf.getReferences()) {
        Component cc = current.getTemplate(ref.getName());
        for (String ep : cc.getInputUris()) {
          if (ep.equals(destQueue)) {
            return new Pair(wf, ref);
          }
        }
      }
      if (wf.getName().equals(destQueue)) {
        // this is output to another subflow
        return new Pair(wf, wf.getReferences().get(0));
      }
    }
    return null;
  }


  @Override
  public void updateRuntimeConfiguration(Configuration cfg) {
    current = cfg;
    cycleCache.clear();

  }
}
