package com.bradato.platform.store.audit;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;

import java.util.List;
import java.util.UUID;

/**
 * Reads all audit records of a client, page by page, in sequence order.
 */
public final class AuditReaderUtils {

  /** The number of records read per page by default. */
  public static final int DEFAULT_PAGE_SIZE = 1000;

  /** Takes the records one by one. */
  public interface AuditCollector {
    /**
     * @param index the position of the record among those read, from 0
     * @return false to stop reading
     */
    boolean collect(int index, AuditDetail detail);
  }

  private AuditReaderUtils() {
  }

  /** Hands every record of the client to the collector, until it asks to stop. */
  public static void getAll(AuditCollector collector, AuditReaderApi api, UUID clientId) throws BradatoException {
    getAll(collector, api, clientId, 0L, DEFAULT_PAGE_SIZE);
  }

  /**
   * Hands the records of the client from the given sequence id on to the collector, until it asks
   * to stop.
   *
   * @param pageSize how many records to read at a time
   */
  public static void getAll(AuditCollector collector, AuditReaderApi api, UUID clientId, long fromSequenceId, int pageSize)
      throws BradatoException {
    // A page size of zero or less falls back to 1000.
    int size = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    long from = fromSequenceId;
    // Counts across pages, so the collector sees positions 0, 1, 2, ... over the whole read.
    int index = 0;
    while (true) {
      List<AuditDetail> page = api.getAuditDetails(clientId, from, size);
      if (page == null || page.isEmpty()) {
        return;
      }
      // Starts at from, so the next page never starts before this one.
      long max = from;
      for (AuditDetail d : page) {
        // Stops at once; the rest of the page is not handed on.
        if (!collector.collect(index++, d)) {
          return;
        }
        max = Math.max(max, d.getSequenceId());
      }
      // A short page is the last one. A full page is followed by one more read, which may come
      // back empty.
      if (page.size() < size || max < from) {
        return;
      }
      // The next page starts past the highest id seen: a full page of 1000 ending at 5230 reads on
      // from 5231.
      from = max + 1;
    }
  }
}
