package com.bradato.platform.transformer;

import com.bradato.app.Bradato;
import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.mule.CallSubflowSynchronously;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.service.Platform;

import java.util.ArrayList;
import java.util.List;

@ComponentDescription(
  groups = "MISCELLANEOUS", 
  description = "Given a list of subflows, this component will find the first one that runs on the current node and transfer control to it."
)

public class ChooseLocalSubflow extends CallSubflowSynchronously {
  
  //
  // Required properties
  //
  private List<String> subflows = new ArrayList<String>();
  
  
  @Override
  public void allLocalInstancesStarted() throws BradatoException {
    // An empty or null list is a configuration error, raised before any node lookup.
    if (subflows == null || subflows.size() < 1) {
      throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "subflows list property must have at least on subflow");
    }
    
    Configuration cfg = Bradato.getInstance().getConfiguration();
    Topology topo = cfg.getTopology();
    Node curNode = topo.getNode(Platform.instance.getNodeName());
    
    // Each name must exist as a workflow even if an earlier one already matched. The subflow is
    // set on every pass, so if none runs on this node the last name in the list wins, addressed on
    // the nodes that run it.
    for (String subflow : subflows) {
      Workflow wf = cfg.getWorkflow(subflow);
      if (wf == null) {
        throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, "Workflow %s does not exist, it cannot be referenced as a subflow", subflow);
      }
      
      WorkflowLocation wl = cfg.getDefaultedWorkflowLocation(subflow);
      // A workflow deployed here is named as such, so it is called in this thread like any local
      // subflow; another is addressed on the nodes that run it.
      setSubflow(wl.getNodeSet().contains(curNode) ? subflow : "node://" + subflow);
      if (wl.getNodeSet().contains(curNode)) {
        break;
      }
    }
    
    // The parent start runs only after a subflow has been chosen.
    super.allLocalInstancesStarted();
  }
  
  public List<String> getSubflows() {
    return subflows;
  }
  
  public void setSubflows(List<String> subflows) {
    this.subflows = subflows;
  }
}
