package com.bradato.platform.transformer;

import com.bradato.sdk.esb.WorkflowQueue;

import java.util.LinkedHashMap;

/**
 * The branches of a router: each routing value maps to the workflow queue a message with that
 * value takes. Messages matching no value take the default queue, if there is one.
 */
public class WorkflowQueueMap extends LinkedHashMap<String, WorkflowQueue> {
  private static final long serialVersionUID = 1L;

  /**
   * Kept outside the map's entries, so equals, hashCode and toString add it themselves.
   */
  private WorkflowQueue defaultWorkflowQueue = null;

  /** @return the queue of messages that match no routing value, or null */
  public WorkflowQueue getDefaultWorkflowQueue() {
    return defaultWorkflowQueue;
  }

  public void setDefaultWorkflowQueue(WorkflowQueue defaultWorkflowQueue) {
    this.defaultWorkflowQueue = defaultWorkflowQueue;
  }

  /** @return the first destination of the default queue, or null if there is no default queue */
  public String getDefaultBranch() {
    return defaultWorkflowQueue == null ? null : defaultWorkflowQueue.getFirst();
  }

  @Override
  public boolean equals(Object o) {
    // super.equals compares only the entries. Maps with equal entries but different default queues
    // are unequal.
    if (!super.equals(o) || !(o instanceof WorkflowQueueMap)) {
      return false;
    }
    WorkflowQueue other = ((WorkflowQueueMap) o).defaultWorkflowQueue;
    return defaultWorkflowQueue == null ? other == null : defaultWorkflowQueue.equals(other);
  }

  @Override
  public int hashCode() {
    // Matches equals: maps that are equal, default queue included, hash alike.
    return 31 * super.hashCode() + (defaultWorkflowQueue == null ? 0 : defaultWorkflowQueue.hashCode());
  }

  @Override
  public String toString() {
    // Prints as, for example, "{a=q1} else q2".
    return super.toString() + (defaultWorkflowQueue == null ? "" : " else " + defaultWorkflowQueue);
  }
}
