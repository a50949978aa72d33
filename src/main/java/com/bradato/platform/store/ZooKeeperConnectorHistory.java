package com.bradato.platform.store;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;

/**
 * The history of the project's connector runs, shared by its nodes through ZooKeeper: below
 * <code>stores/connectors/history/&lt;name&gt;</code>, <code>current</code> holds the run in
 * progress and <code>latest</code> the last finished one. A run is recorded from its first report
 * (sent count, pause or resume) and moves to <code>latest</code> when it completes.
 */
public class ZooKeeperConnectorHistory implements ConnectorHistoryApi {

  static final String PATH = "/stores/connectors/history";

  /**
   * The name is encoded into a single path element, so a name holding "/" or ".." cannot reach
   * another connector's nodes.
   */
  private static String path(String connectorName, String which) {
    return PATH + "/" + ZooKeeperStoreUtils.encode(connectorName) + "/" + which;
  }

  @Override
  public ConnectorExecutionRecord getCurrentExecutionRecord(String connectorName) throws BradatoException {
    return ZooKeeperStoreUtils.get(path(connectorName, "current"));
  }

  @Override
  public ConnectorExecutionRecord getLatestHistory(String connectorName) throws BradatoException {
    return ZooKeeperStoreUtils.get(path(connectorName, "latest"));
  }

  /** @return the run in progress, or a new running one */
  private Run current(String connectorName) throws BradatoException {
    Run run = ZooKeeperStoreUtils.get(path(connectorName, "current"));
    // With no run in progress, any report starts a new RUNNING run; pausing a connector with no
    // run in progress records a PAUSED run from then on.
    return run != null ? run : new Run(connectorName);
  }

  /** Updates the run in progress; a null status or count is left as it is. */
  private void update(String connectorName, ConnectorExecutionStatus status, Long documentsSent) throws BradatoException {
    Run run = current(connectorName);
    if (status != null) {
      run.status = status;
    }
    if (documentsSent != null) {
      run.documentsSent = documentsSent.longValue();
    }
    // Every report moves the timestamp forward, even one that only repeats the status already
    // held.
    run.timestamp = System.currentTimeMillis();
    ZooKeeperStoreUtils.put(path(connectorName, "current"), run);
  }

  @Override
  public void updateSentCount(String connectorName, long documentsSent) throws BradatoException {
    update(connectorName, null, Long.valueOf(documentsSent));
  }

  @Override
  public void connectorPaused(String connectorName) throws BradatoException {
    update(connectorName, ConnectorExecutionStatus.PAUSED, null);
  }

  @Override
  public void connectorResumed(String connectorName) throws BradatoException {
    update(connectorName, ConnectorExecutionStatus.RUNNING, null);
  }

  @Override
  public void connectorCompleted(String connectorName, long documentsSent) throws BradatoException {
    // Completing with no run in progress still records a finished run in latest.
    Run run = current(connectorName);
    run.status = ConnectorExecutionStatus.NOT_RUNNING;
    run.documentsSent = documentsSent;
    run.finishTime = System.currentTimeMillis();
    run.timestamp = run.finishTime;
    // The finished run is written to latest before current goes, so a failure between the two
    // leaves the run in both places rather than in neither.
    ZooKeeperStoreUtils.put(path(connectorName, "latest"), run);
    ZooKeeperStoreUtils.delete(path(connectorName, "current"));
  }

  @Override
  public void clearHistory(String connectorName) throws BradatoException {
    // Removes the connector's whole node, so both current and latest go.
    ZooKeeperStoreUtils.delete(PATH + "/" + ZooKeeperStoreUtils.encode(connectorName));
  }

  /** One run of a connector run by the node; who it fed and through which workflow are not reported. */
  static final class Run extends DefaultConnectorExecutionRecord {
    private static final long serialVersionUID = 1L;

    /**
     * A new run counts as running until a report says otherwise.
     */
    private ConnectorExecutionStatus status = ConnectorExecutionStatus.RUNNING;
    /**
     * Zero until the run completes.
     */
    private long finishTime;
    private long documentsSent;
    private long timestamp = System.currentTimeMillis();

    Run(String name) {
      super(name);
    }

    @Override
    public ConnectorExecutionStatus getStatus() {
      return status;
    }

    @Override
    public long getFinishTime() {
      return finishTime;
    }

    @Override
    public long getDocumentsSent() {
      return documentsSent;
    }

    @Override
    public long getTimestamp() {
      return timestamp;
    }

    @Override
    public String toString() {
      return String.format("[%s %s sent=%d finished=%d]", getName(), status, documentsSent, finishTime);
    }
  }
}
