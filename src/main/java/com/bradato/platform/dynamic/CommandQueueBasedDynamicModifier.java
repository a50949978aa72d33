/*
 * Collects configuration commands as serialized XML strings and submits them to a coordinated
 * command queue as one batch. beginModification must run first: it creates the list and queues the
 * change-commencing marker. addCommand then encodes and appends each command, and endModification
 * submits the batch and waits. On failure it logs the failing command and worker errors,
 * deserializes that command, and throws a DynamicModificationException carrying it.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.CommandQueueException;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

public class CommandQueueBasedDynamicModifier implements AieDynamicModifier {
  private final CoordinatedCommandQueue commandQueue;
  /**
   * Recreated by each beginModification and null before the first call, so addCommand or
   * endModification before beginModification throws a NullPointerException.
   */
  private ArrayList<String> commands;
  /**
   * Names of workflows added since the last notify command; beginModification does not reset this
   * list.
   */
  private final List<String> addedWorkflows = new ArrayList<String>();
  private static final BradatoLogger log = BradatoLogger.getLogger(CommandQueueBasedDynamicModifier.class);
  
  public CommandQueueBasedDynamicModifier(CoordinatedCommandQueue commandQueue) {
    this.commandQueue = commandQueue;
  }
  @Override
  public void beginModification() throws BradatoException {
    commands = new ArrayList<String>();
    sendIt(new DynamicChangeCommencingCommand());
  }

  @Override
  public void addCommand(ConfigurationCommand command) throws BradatoException {
    // URIs are encoded before serialization so the queued command can run on any host.
    command.encodeLocalUris();
    sendIt(command);
    // Example: adding workflows A and B and then a notify command queues the notify command
    // followed by a trigger for [A, B]. sendIt serializes the trigger before the list is cleared.
    if (command instanceof AddWorkflowCommand) {
      addedWorkflows.add(((AddWorkflowCommand) command).getWorkflow().getName());
    } else if (command instanceof NotifyRuntimeConfigurationAwareCommand) {
      sendIt(new TriggerAllStartedCommand(addedWorkflows));
      // clear so the same workflows are not triggered twice
      addedWorkflows.clear();
    }

    
  }

  @Override
  public void endModification() throws BradatoException {
    String id = commandQueue.submitWork(commands);
    try {
      commandQueue.waitForCompletion(id);
    } catch (CommandQueueException ex) {
      // this is a failure.  Need to rollback and report the failure.
      
      String cmd = commands.get(ex.getCommandIdx());
      // The failed index refers to the submitted list, where entry 0 is always the commencing
      // marker.
      log.error(PlatformError.DYNAMIC_CHANGE_FAILED, "Dynamic change failed, attempting rollback.  Command that failed: %s\n  Exceptions:", cmd);
      for (Exception subex : ex.getWorkerExceptions()) {
        log.error(PlatformError.DYNAMIC_CHANGE_FAILED, subex, "Worker exception:");
      }
      
      ConfigurationCommand cc;
      try {
        // If the failing command cannot be deserialized, the exception is thrown with a null
        // command.
        cc = (ConfigurationCommand) XMLSerializer.getInstance().deserialize(cmd);
      } catch (Exception e) {
        throw new DynamicModificationException(e, "Dynamic change " + id + " failed.  Could not deserialize command: " + cmd, null);
      }
      throw new DynamicModificationException(ex, "Dynamic change " + id + " failed", cc);
    }
  }
  
  private void sendIt(ConfigurationCommand cc) throws BradatoException {
    commands.add(XMLSerializer.getInstance().serialize(cc));
  }

}
