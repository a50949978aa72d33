/*
 * Holds the running counts for one audit client, which ZooKeeperAuditStore builds record by record
 * in its count method, stores serialized as the client's summary node and reads back to decide
 * whether the client is active. The first and last sequence ids and action times start at
 * sentinels, so the first record counted replaces them through min and max. Document counts are
 * plain longs, while message counts are maps keyed by message class. A summary compares equal to
 * any AuditClientSummary that shows the same times and counts, whatever its client.
 */
package com.bradato.platform.store.audit;

import com.bradato.sdk.client.audit.AuditClientSummary;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The counts of what the audit records of one client say: documents and messages added,
 * completed, dropped, lost and found, and the outcomes recorded. Two summaries are equal when the
 * counts an {@link AuditClientSummary} shows are.
 */
public class DefaultAuditClientSummary implements AuditClientSummary, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Final and not part of equals or hashCode, so summaries of different clients with the same
   * counts compare equal.
   */
  private final UUID clientId;
  /**
   * -1 means no record has been counted yet; count replaces it with the first sequence id it sees
   * and after that keeps the lowest, while lastSequenceId keeps the highest.
   */
  private long firstSequenceId = -1;
  private long lastSequenceId = -1;
  /**
   * Starts at Long.MAX_VALUE, and lastAction at 0, so that the min and max taken in count adopt
   * the first record's time; for example, a first record dated 1000 sets both to 1000.
   */
  private long firstAction = Long.MAX_VALUE;
  private long lastAction = 0L;
  private long notHandledCount;
  private long okCount;
  private long warningCount;
  private long failureCount;
  /**
   * Counts CREATED records of documents that name no component; childDocumentAdds below is public
   * and is incremented in place by the store, which has no setter for it.
   */
  private long documentAdds;
  /** Documents made by components rather than fed by the client. */
  public long childDocumentAdds;
  private long completedCount;
  private long dropCount;
  private long lostCount;
  private long foundCount;
  private long refeedCount;
  /**
   * Each map is counted per message class of the record; the store seeds sent, completed, dropped
   * and found with an "all" entry at 0, which adds nothing to their sums.
   */
  private Map<String, Long> msgsSent = new HashMap<String, Long>();
  private Map<String, Long> msgsCompleted = new HashMap<String, Long>();
  private Map<String, Long> msgsDropped = new HashMap<String, Long>();
  private Map<String, Long> msgsLost = new HashMap<String, Long>();
  private Map<String, Long> msgsFound = new HashMap<String, Long>();

  public DefaultAuditClientSummary(UUID clientId) {
    this.clientId = clientId;
  }

  public UUID getClientId() {
    return clientId;
  }

  public long getFirstSequenceId() {
    return firstSequenceId;
  }

  public void setFirstSequenceId(long firstSequenceId) {
    this.firstSequenceId = firstSequenceId;
  }

  public long getLastSequenceId() {
    return lastSequenceId;
  }

  public void setLastSequenceId(long lastSequenceId) {
    this.lastSequenceId = lastSequenceId;
  }

  /** @return the time of the first record, in milliseconds; Long.MAX_VALUE before any */
  public long getFirstAction() {
    return firstAction;
  }

  public void setFirstAction(long firstAction) {
    this.firstAction = firstAction;
  }

  /** @return the time of the last record, in milliseconds; 0 before any */
  public long getLastAction() {
    return lastAction;
  }

  public void setLastAction(long lastAction) {
    this.lastAction = lastAction;
  }

  @Override
  public Date getFirstActionTime() {
    // A summary with no record yet shows the epoch rather than a date at the far end of the long
    // range.
    return new Date(firstAction == Long.MAX_VALUE ? 0L : firstAction);
  }

  @Override
  public Date getLastActionTime() {
    // Before any record or heartbeat this is the epoch, so such a client looks idle for as long as
    // the clock has run.
    return new Date(lastAction);
  }

  public long getNotHandledCount() {
    return notHandledCount;
  }

  public void setNotHandledCount(long notHandledCount) {
    this.notHandledCount = notHandledCount;
  }

  public long getOkCount() {
    return okCount;
  }

  public void setOkCount(long okCount) {
    this.okCount = okCount;
  }

  public long getWarningCount() {
    return warningCount;
  }

  public void setWarningCount(long warningCount) {
    this.warningCount = warningCount;
  }

  public long getFailureCount() {
    return failureCount;
  }

  public void setFailureCount(long failureCount) {
    this.failureCount = failureCount;
  }

  @Override
  public long getDocumentAdds() {
    return documentAdds;
  }

  public void setDocumentAdds(long documentAdds) {
    this.documentAdds = documentAdds;
  }

  @Override
  public long getChildDocumentAdds() {
    return childDocumentAdds;
  }

  @Override
  public long getCompletedCount() {
    return completedCount;
  }

  public void setCompletedCount(long completedCount) {
    this.completedCount = completedCount;
  }

  @Override
  public long getDropCount() {
    return dropCount;
  }

  public void setDropCount(long dropCount) {
    this.dropCount = dropCount;
  }

  @Override
  public long getLostCount() {
    return lostCount;
  }

  public void setLostCount(long lostCount) {
    this.lostCount = lostCount;
  }

  @Override
  public long getFoundCount() {
    return foundCount;
  }

  public void setFoundCount(long foundCount) {
    this.foundCount = foundCount;
  }

  public long getRefeedCount() {
    return refeedCount;
  }

  public void setRefeedCount(long refeedCount) {
    this.refeedCount = refeedCount;
  }

  @Override
  public Map<String, Long> getSentMessageCounts() {
    return msgsSent;
  }

  /**
   * Keeps the given map itself rather than a copy, so later changes to that map show in this
   * summary.
   */
  public void setMsgsSent(Map<String, Long> msgsSent) {
    this.msgsSent = msgsSent;
  }

  @Override
  public Map<String, Long> getCompletedMessageCounts() {
    return msgsCompleted;
  }

  public void setMsgsCompleted(Map<String, Long> msgsCompleted) {
    this.msgsCompleted = msgsCompleted;
  }

  @Override
  public Map<String, Long> getDroppedMessageCounts() {
    return msgsDropped;
  }

  public void setMsgsDropped(Map<String, Long> msgsDropped) {
    this.msgsDropped = msgsDropped;
  }

  @Override
  public Map<String, Long> getLostMessageCounts() {
    return msgsLost;
  }

  @Override
  public Map<String, Long> getFoundMessageCounts() {
    return msgsFound;
  }

  public void setMsgsFound(Map<String, Long> msgsFound) {
    this.msgsFound = msgsFound;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Accepts any AuditClientSummary, not only this class, and compares through its getters;
    // sequence ids, refeeds, outcome counts and the client id are left out.
    if (!(o instanceof AuditClientSummary)) {
      return false;
    }
    AuditClientSummary s = (AuditClientSummary) o;
    // Times are compared as Dates, so a summary with no first action (MAX_VALUE, shown as 0)
    // equals one whose first action is 0.
    return getFirstActionTime().equals(s.getFirstActionTime()) && getLastActionTime().equals(s.getLastActionTime())
        && documentAdds == s.getDocumentAdds() && childDocumentAdds == s.getChildDocumentAdds()
        && completedCount == s.getCompletedCount() && dropCount == s.getDropCount() && lostCount == s.getLostCount()
        && foundCount == s.getFoundCount() && Objects.equals(msgsSent, s.getSentMessageCounts())
        && Objects.equals(msgsCompleted, s.getCompletedMessageCounts())
        && Objects.equals(msgsDropped, s.getDroppedMessageCounts()) && Objects.equals(msgsLost, s.getLostMessageCounts())
        && Objects.equals(msgsFound, s.getFoundMessageCounts());
  }

  @Override
  public int hashCode() {
    // Hashes a subset of what equals compares, with lastAction giving the same millis as
    // getLastActionTime, so summaries that are equal hash equally.
    return Objects.hash(getFirstActionTime(), lastAction, documentAdds, childDocumentAdds, completedCount, dropCount,
        lostCount, foundCount);
  }

  @Override
  public String toString() {
    return String.format("[client=%s seq=%d..%d adds=%d childAdds=%d completed=%d dropped=%d lost=%d found=%d refed=%d "
        + "ok=%d warn=%d fail=%d notHandled=%d msgsSent=%s]", clientId, firstSequenceId, lastSequenceId, documentAdds,
        childDocumentAdds, completedCount, dropCount, lostCount, foundCount, refeedCount, okCount, warningCount,
        failureCount, notHandledCount, msgsSent);
  }
}
