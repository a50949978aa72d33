/*
 * Numbers each incoming audit record with a cluster-wide counter, stores it under its client,
 * copies LOST records to a shared list, and folds each record into the client's summary with a
 * versioned read-modify-write that retries when another node wrote first. Readers list clients,
 * split them into active and inactive by that summary, and page through records in sequence order,
 * which the zero-padded node names make the same as the sorted child order. Purging removes whole
 * clients or the records before a date, and the loss detection mark and the error report use nodes
 * below the same client path.
 */
package com.bradato.platform.store.audit;

import com.bradato.esb.audit.AuditDetailBuilder;
import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.ProcessingResultCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * The audit store of the project, shared by its nodes through ZooKeeper, below
 * <code>stores/audit</code> in the project's path:
 * <ul>
 * <li><code>sequence</code>: the counter that numbers the records of all clients;</li>
 * <li><code>clients/&lt;client id&gt;</code>: the client's summary, kept up to date as records
 * come, with its records below <code>records/&lt;sequence id&gt;</code> and the last sequence
 * judged by loss detection in <code>lossDetection</code>;</li>
 * <li><code>lost/&lt;sequence id&gt;</code>: the records of lost documents and messages.</li>
 * </ul>
 * A client is active while its summary shows documents or messages not yet completed, dropped or
 * lost.
 */
public class ZooKeeperAuditStore implements AuditReaderApi, AuditWriterApi, AieSystemAuditApi {

  static final String PATH = "/stores/audit";
  private static final String CLIENTS = PATH + "/clients";
  private static final String LOST = PATH + "/lost";
  private static final String SEQUENCE = PATH + "/sequence";

  private static String client(UUID clientId) {
    return CLIENTS + "/" + clientId;
  }

  private static String records(UUID clientId) {
    return client(clientId) + "/records";
  }

  /**
   * Pads to 19 digits, the length of Long.MAX_VALUE, so sorting the names as text sorts them as
   * numbers: 42 becomes 0000000000000000042 and comes before 0000000000000000100.
   */
  private static String name(long sequenceId) {
    return String.format("%019d", sequenceId);
  }

  // -------------------------------------------------------------------------------------------
  // writing

  @Override
  public void audit(AuditDetail detail) throws BradatoException {
    if (detail.getClientId() == null) {
      throw new BradatoException(PlatformError.FAILED_WRITE, "Audit record without a client: %s", detail);
    }
    // Copies the record with a fresh sequence id, keeping its date; the id orders the records and
    // names their nodes.
    AuditDetail r = new AuditDetailBuilder().from(detail).date(detail.getDate()).sequenceId(nextSequenceId()).build();
    // The record is stored before the summary is updated, so if the summary update throws, the
    // record stays but is not counted.
    ZooKeeperStoreUtils.put(records(r.getClientId()) + "/" + name(r.getSequenceId()), (Serializable) r);
    if (r.getResultCode() == ProcessingResultCode.LOST) {
      ZooKeeperStoreUtils.put(LOST + "/" + name(r.getSequenceId()), (Serializable) r);
    }
    updateStoredSummary(r.getClientId(), r);
  }

  private long nextSequenceId() throws BradatoException {
    try {
      // Increments the shared counter, retrying up to 100 times 10 ms apart when other writers
      // change it at the same moment; postValue is the value after the increment, so each caller
      // gets a different id.
      AtomicValue<Long> v = new DistributedAtomicLong(ZooKeeperStoreUtils.curator(), SEQUENCE, new RetryNTimes(100, 10)).increment();
      if (v.succeeded()) {
        return v.postValue().longValue();
      }
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to number an audit record");
    }
    // Reached when the retries ran out without a successful increment.
    throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, "Failed to number an audit record: too many writers at once");
  }

  /** Counts the record in the client's summary, or notes the time when the record is null. */
  private void updateStoredSummary(UUID clientId, AuditDetail r) throws BradatoException {
    String path = client(clientId);
    try {
      while (true) {
        Stat stat = new Stat();
        byte[] data;
        try {
          // The Stat receives the node's version, which the write below must match.
          data = ZooKeeperStoreUtils.curator().getData().storingStatIn(stat).forPath(path);
        } catch (KeeperException.NoNodeException e) {
          try {
            // Makes an empty node and reads again; an empty node is then taken as a new summary.
            ZooKeeperStoreUtils.curator().create().creatingParentsIfNeeded().forPath(path, new byte[0]);
          } catch (KeeperException.NodeExistsException e2) {
            // made by another writer
          }
          continue;
        }
        DefaultAuditClientSummary s = data == null || data.length == 0 ? newSummary(clientId)
            : (DefaultAuditClientSummary) SerializationUtils.deserialize(data);
        if (r == null) {
          // A heartbeat only moves the last action time forward to now, so ActiveClientPoller
          // measures idleness from the heartbeat.
          s.setLastAction(Math.max(s.getLastAction(), System.currentTimeMillis()));
        } else {
          count(s, r);
        }
        try {
          // Writes only if no one has written the node since it was read; otherwise
          // BadVersionException sends the loop back to read the newer summary and count the record
          // again on it, so concurrent counts are not overwritten.
          ZooKeeperStoreUtils.curator().setData().withVersion(stat.getVersion()).forPath(path, SerializationUtils.serialize(s));
          return;
        } catch (KeeperException.BadVersionException e) {
          // written by another node meanwhile: count again on its summary
        }
      }
    } catch (BradatoException e) {
      // Passes the store's own exceptions through unwrapped; anything else becomes a write failure
      // that names the client.
      throw e;
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to update the audit summary of client %s", clientId);
    }
  }

  /** @return an empty summary, its message counts seeded with "all" as loss detection seeds its own */
  private static DefaultAuditClientSummary newSummary(UUID clientId) {
    DefaultAuditClientSummary s = new DefaultAuditClientSummary(clientId);
    for (Map<String, Long> counts : Arrays.asList(s.getSentMessageCounts(), s.getCompletedMessageCounts(),
        s.getDroppedMessageCounts(), s.getFoundMessageCounts())) {
      // The lost counts are not seeded, and the zero entries add nothing to the sums that isActive
      // takes.
      counts.put("all", 0L);
    }
    return s;
  }

  /** Counts a record as loss detection counts it. */
  static void count(DefaultAuditClientSummary s, AuditDetail d) {
    // A negative first id means nothing has been counted yet. Example: an empty summary counting
    // sequence 7 gets first 7 and last 7; a later record 5 makes first 5 and leaves last at 7.
    if (s.getFirstSequenceId() < 0 || d.getSequenceId() < s.getFirstSequenceId()) {
      s.setFirstSequenceId(d.getSequenceId());
    }
    s.setLastSequenceId(Math.max(s.getLastSequenceId(), d.getSequenceId()));
    s.setFirstAction(Math.min(s.getFirstAction(), d.getDate().getTime()));
    s.setLastAction(Math.max(s.getLastAction(), d.getDate().getTime()));
    // A record with a message class counts as a message, by class; a record without one counts as
    // a document.
    boolean msg = d.getMessageClass() != null;
    switch (d.getResultCode()) {
    case NOT_HANDLED:
      s.setNotHandledCount(s.getNotHandledCount() + 1);
      break;
    case OK:
      s.setOkCount(s.getOkCount() + 1);
      break;
    case WARN:
      s.setWarningCount(s.getWarningCount() + 1);
      break;
    case FAIL:
      s.setFailureCount(s.getFailureCount() + 1);
      break;
    case CREATED:
      if (msg) {
        increment(s.getSentMessageCounts(), d.getMessageClass());
      } else if (d.getComponent() != null) {
        s.childDocumentAdds++;
      } else {
        s.setDocumentAdds(s.getDocumentAdds() + 1);
      }
      break;
    case FOUND:
      if (msg) {
        increment(s.getFoundMessageCounts(), d.getMessageClass());
      } else {
        s.setFoundCount(s.getFoundCount() + 1);
      }
      break;
    case COMPLETED:
      if (msg) {
        increment(s.getCompletedMessageCounts(), d.getMessageClass());
      } else {
        s.setCompletedCount(s.getCompletedCount() + 1);
      }
      break;
    case DROP:
      if (msg) {
        increment(s.getDroppedMessageCounts(), d.getMessageClass());
      } else {
        s.setDropCount(s.getDropCount() + 1);
      }
      break;
    case LOST:
      if (msg) {
        increment(s.getLostMessageCounts(), d.getMessageClass());
      } else {
        s.setLostCount(s.getLostCount() + 1);
      }
      break;
    case REFEED:
      // Refeeds are counted for documents only; a refed message changes no count.
      if (!msg) {
        s.setRefeedCount(s.getRefeedCount() + 1);
      }
      break;
    // Any other result code changes only the sequence ids and times set above.
    default:
      break;
    }
  }

  private static <K> void increment(Map<K, Long> counts, K key) {
    // A missing key starts at 1.
    Long cur = counts.get(key);
    counts.put(key, cur == null ? 1L : cur + 1L);
  }

  @Override
  public void clientHeartbeat(UUID clientId) throws BradatoException {
    updateStoredSummary(clientId, null);
  }

  @Override
  public void purge(UUID clientId) throws BradatoException {
    // Deletes the summary, records and loss detection mark together, then scans the shared lost
    // list for the client's entries, which sit outside its path.
    ZooKeeperStoreUtils.delete(client(clientId));
    purgeLost(clientId, null);
  }

  @Override
  public void purge(UUID clientId, Date before) throws BradatoException {
    // Without a date, a null client clears every client and the whole lost list, and a given
    // client is purged entirely.
    if (before == null) {
      if (clientId == null) {
        ZooKeeperStoreUtils.delete(CLIENTS);
        ZooKeeperStoreUtils.delete(LOST);
      } else {
        purge(clientId);
      }
      return;
    }
    List<UUID> clients = new ArrayList<UUID>();
    if (clientId == null) {
      clients.addAll(allClients());
    } else {
      clients.add(clientId);
    }
    for (UUID c : clients) {
      for (String name : ZooKeeperStoreUtils.children(records(c))) {
        AuditDetail d = ZooKeeperStoreUtils.get(records(c) + "/" + name);
        // Only records dated before the cutoff are removed; the summary is left as it was, so its
        // counts still include them.
        if (d != null && d.getDate().before(before)) {
          ZooKeeperStoreUtils.delete(records(c) + "/" + name);
        }
      }
      purgeLost(c, before);
    }
  }

  /** Removes the client's lost records older than the date, all if the date is null. */
  private void purgeLost(UUID clientId, Date before) throws BradatoException {
    for (String name : ZooKeeperStoreUtils.children(LOST)) {
      AuditDetail d = ZooKeeperStoreUtils.get(LOST + "/" + name);
      // clientId must not be null here, and both callers pass a client. Every lost record of every
      // client is read to find the matching ones.
      if (d != null && clientId.equals(d.getClientId()) && (before == null || d.getDate().before(before))) {
        ZooKeeperStoreUtils.delete(LOST + "/" + name);
      }
    }
  }

  @Override
  public int purgeInactiveClients(long lastTimeToKeep) throws BradatoException {
    int n = 0;
    for (UUID c : allClients()) {
      AuditClientSummary s = getSummary(c);
      // Inactive here means idle since before the given time, judged by the last action time alone
      // and not by isActive; clients without a summary are kept.
      if (s != null && s.getLastActionTime().getTime() < lastTimeToKeep) {
        purge(c);
        n++;
      }
    }
    return n;
  }

  // -------------------------------------------------------------------------------------------
  // reading

  private List<UUID> allClients() throws BradatoException {
    List<UUID> res = new ArrayList<UUID>();
    for (String name : ZooKeeperStoreUtils.children(CLIENTS)) {
      // Each child name is a client id as written by client(), parsed back into a UUID.
      res.add(UUID.fromString(name));
    }
    return res;
  }

  /** @return whether the summary shows documents or messages not completed, dropped or lost */
  private static boolean isActive(AuditClientSummary s) {
    // Documents still open are those added by the client or by components plus those found, minus
    // those completed, dropped or lost. Example: 5 adds, 2 child adds and 1 found, less 6
    // completed and 1 dropped, gives 1, so the client is active.
    long docs = s.getDocumentAdds() + s.getChildDocumentAdds() + s.getFoundCount() - s.getCompletedCount() - s.getDropCount()
        - s.getLostCount();
    // Message counts are summed over all classes, including any "all" entry.
    long msgs = sum(s.getSentMessageCounts()) + sum(s.getFoundMessageCounts()) - sum(s.getCompletedMessageCounts())
        - sum(s.getDroppedMessageCounts()) - sum(s.getLostMessageCounts());
    return docs > 0 || msgs > 0;
  }

  private static long sum(Map<String, Long> counts) {
    long n = 0;
    for (Long v : counts.values()) {
      n += v.longValue();
    }
    return n;
  }

  private List<UUID> clients(boolean active) throws BradatoException {
    List<UUID> res = new ArrayList<UUID>();
    for (UUID c : allClients()) {
      AuditClientSummary s = getSummary(c);
      // A client whose summary node is missing or empty appears in neither list.
      if (s != null && isActive(s) == active) {
        res.add(c);
      }
    }
    return res;
  }

  @Override
  public List<UUID> getActiveClients() throws BradatoException {
    return clients(true);
  }

  @Override
  public List<UUID> getInactiveClients() throws BradatoException {
    return clients(false);
  }

  @Override
  public AuditClientSummary getSummary(UUID clientId) throws BradatoException {
    return ZooKeeperStoreUtils.get(client(clientId));
  }

  @Override
  public List<AuditDetail> getAuditDetails(UUID clientId, long fromSequenceId, int max) throws BradatoException {
    List<AuditDetail> res = new ArrayList<AuditDetail>();
    for (String name : ZooKeeperStoreUtils.children(records(clientId))) {
      // Names come sorted in sequence order, so this returns up to max records from fromSequenceId
      // on, in order; a max of 0 or less returns none, and AuditReaderUtils pages by asking again
      // from the highest id plus one.
      if (res.size() >= max) {
        break;
      }
      if (Long.parseLong(name) >= fromSequenceId) {
        AuditDetail d = ZooKeeperStoreUtils.get(records(clientId) + "/" + name);
        if (d != null) {
          res.add(d);
        }
      }
    }
    return res;
  }

  /** @return the client's records whose document or message id, or else correlation id, is the given one */
  private List<AuditDetail> find(UUID clientId, String id, UUID correlationId) throws BradatoException {
    List<AuditDetail> res = new ArrayList<AuditDetail>();
    for (String name : ZooKeeperStoreUtils.children(records(clientId))) {
      AuditDetail d = ZooKeeperStoreUtils.get(records(clientId) + "/" + name);
      // A non-null id is matched against the record's id; otherwise the correlation id is matched.
      // Every record of the client is read.
      if (d != null && (id != null ? id.equals(d.getId()) : correlationId.equals(d.getCorrelationId()))) {
        res.add(d);
      }
    }
    return res;
  }

  @Override
  public Iterable<AuditDetail> getAuditDetails(String id, UUID clientId) throws BradatoException {
    return find(clientId, id, null);
  }

  @Override
  public Iterable<AuditDetail> getByCorrelationId(UUID clientId, UUID correlationId) throws BradatoException {
    return find(clientId, null, correlationId);
  }

  @Override
  public Iterable<AuditDetail> getLostDetails(long fromSequenceId, long toSequenceId) throws BradatoException {
    List<AuditDetail> res = new ArrayList<AuditDetail>();
    for (String name : ZooKeeperStoreUtils.children(LOST)) {
      long seq = Long.parseLong(name);
      // Both ends of the range are included.
      if (seq >= fromSequenceId && seq <= toSequenceId) {
        AuditDetail d = ZooKeeperStoreUtils.get(LOST + "/" + name);
        if (d != null) {
          res.add(d);
        }
      }
    }
    return res;
  }

  // -------------------------------------------------------------------------------------------
  // administration

  @Override
  public long getLastLossDetectionSequence(UUID clientId) throws BradatoException {
    Long seq = ZooKeeperStoreUtils.get(client(clientId) + "/lossDetection");
    // Returns -1 when no mark has been stored, for example before the first loss detection round
    // or after the client was purged.
    return seq == null ? -1L : seq.longValue();
  }

  @Override
  public void setLastLossDetectionSequence(UUID clientId, long sequenceId) throws BradatoException {
    ZooKeeperStoreUtils.put(client(clientId) + "/lossDetection", Long.valueOf(sequenceId));
  }

  @Override
  public void updateSummary(AuditClientSummary summary) throws BradatoException {
    if (!(summary instanceof DefaultAuditClientSummary)) {
      // Only this class carries the client id that the node path needs.
      throw new BradatoException(PlatformError.FAILED_WRITE, "The audit summary %s names no client", summary);
    }
    // Replaces the summary without the version check that updateStoredSummary uses.
    ZooKeeperStoreUtils.put(client(((DefaultAuditClientSummary) summary).getClientId()), (DefaultAuditClientSummary) summary);
  }

  @Override
  public List<ErrorRow> getErrorSummary(UUID clientId) throws BradatoException {
    // Keyed by the list of error code, exception class and message, nulls included; the
    // LinkedHashMap keeps the rows in the order each error first appears in sequence order.
    Map<List<String>, Long> counts = new LinkedHashMap<List<String>, Long>();
    for (String name : ZooKeeperStoreUtils.children(records(clientId))) {
      AuditDetail d = ZooKeeperStoreUtils.get(records(clientId) + "/" + name);
      // Records with none of the three error fields are not errors and are skipped.
      if (d == null || (d.getErrorCode() == null && d.getErrorMessage() == null && d.getExceptionClass() == null)) {
        continue;
      }
      List<String> key = new ArrayList<String>();
      key.add(d.getErrorCode() == null ? null : d.getErrorCode().toString());
      key.add(d.getExceptionClass());
      key.add(d.getErrorMessage());
      increment(counts, key);
    }
    List<ErrorRow> rows = new ArrayList<ErrorRow>();
    for (Map.Entry<List<String>, Long> e : counts.entrySet()) {
      rows.add(new ErrorRow(e.getKey().get(0), e.getKey().get(1), e.getKey().get(2), e.getValue().longValue()));
    }
    return rows;
  }
}
