package com.bradato.platform;

import com.bradato.agent.model.ProcessBuilderInfo;
import com.bradato.app.AieNodeLauncher;
import com.bradato.app.config.global.NodeStartupConfigurationModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Define the startup configuration for an AIE node.
 */
public class NodeStartupConfiguration extends NodeStartupConfigurationModel {
  
  private static final String CONSOLE_LEVEL_PROP = "log.console.threshold";
  
  /**
   * Default constructor.
   */
  public NodeStartupConfiguration() {
  }
  
  /**
   * Construct from just the baseport. Fields will all be null or with defaults.
   */
  public NodeStartupConfiguration(int baseport) {
    // Starts from an empty model, so only the baseport is set.
    this(new NodeStartupConfigurationModel(), baseport);
  }
  
  /**
   * Construct from a {@link NodeStartupConfigurationModel}, updating the baseport.
   * @param cfg the configuration to copy
   * @param baseport the baseport to set
   */
  public NodeStartupConfiguration(NodeStartupConfigurationModel cfg, int baseport) {
    super(cfg);
    setBaseport(baseport);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public ProcessBuilderInfo create() {
    // All five required fields are checked before anything is changed, so a failed check leaves
    // the arguments and properties untouched.
    if (getBaseport() == null) {
      throw new IllegalStateException("baseport is required");
    } 
    if (getHost() == null) {
      throw new IllegalStateException("host is required");
    }
    if (getNode() == null) {
      throw new IllegalStateException("node name required");
    }
    if (getProjectName() == null) {
      throw new IllegalStateException("project name required");
    }
    if (getEnvironment() == null) {
      throw new IllegalStateException("environment is required");
    }
    setClassName(AieNodeLauncher.class.getName());
    // Each call appends "--node" again, so calling create twice repeats the arguments.
    getArguments().add("--node");
    getArguments().add(getNode());
    if (isLogProcessOutput()) {
      // Console logging is TRACE when process output is logged and OFF otherwise.
      getProperties().put(CONSOLE_LEVEL_PROP, "TRACE");
    } else {
      getProperties().put(CONSOLE_LEVEL_PROP, "OFF");
    }
    
    // name the gc log file after the node
    gcLogFileDefault = String.format("gc-%s-%s.log", getNode(), new SimpleDateFormat("y-M-d-Hms").format(new Date()));
    
    // The agent reaches the node it starts on this host, where the listener answers on loopback only.
    info.setAgentListenerUri(AieNodeAgentChild.createAgentListenerURI("127.0.0.1", getBaseport()));
    return super.create();
  }
}
