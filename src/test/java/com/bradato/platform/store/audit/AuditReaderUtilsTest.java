/*
 * Checks AuditReaderUtils.getAll, which reads a client's audit page by page, against an in-memory
 * reader holding records doc0 to doc(n-1) with sequence ids 0 to n-1. The reader counts its page
 * calls, so the tests can check both the records collected and how many pages were fetched.
 */
package com.bradato.platform.store.audit;

import static org.junit.Assert.assertEquals;

import com.bradato.esb.audit.AuditDetailBuilder;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.esb.ProcessingResultCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class AuditReaderUtilsTest {

  /** A reader over records numbered 0..n-1, counting the pages asked for. */
  private static final class Reader implements AuditReaderApi {
    final List<AuditDetail> all = new ArrayList<AuditDetail>();
    int pages = 0;

    Reader(int n) {
      for (int i = 0; i < n; i++) {
        final AuditDetail d = new AuditDetailBuilder().id("doc" + i).resultCode(ProcessingResultCode.CREATED).build();
        final long seq = i;
        // The proxy answers getSequenceId with the record's index and passes every other call to
        // the built detail.
        all.add((AuditDetail) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { AuditDetail.class }, (p, m, a) -> m.getName().equals("getSequenceId") ? seq : m.invoke(d, a)));
      }
    }

    @Override
    public List<AuditDetail> getAuditDetails(UUID clientId, long fromSequenceId, int max) {
      pages++;
      List<AuditDetail> res = new ArrayList<AuditDetail>();
      for (AuditDetail d : all) {
        // Returns up to max records whose sequence id is at least fromSequenceId; from 10 with max
        // 10 gives doc10 to doc19.
        if (d.getSequenceId() >= fromSequenceId && res.size() < max) {
          res.add(d);
        }
      }
      return res;
    }

    @Override
    public List<UUID> getActiveClients() {
      return null;
    }

    @Override
    public List<UUID> getInactiveClients() {
      return null;
    }

    @Override
    public AuditClientSummary getSummary(UUID clientId) {
      return null;
    }

    @Override
    public Iterable<AuditDetail> getAuditDetails(String id, UUID clientId) {
      return null;
    }

    @Override
    public Iterable<AuditDetail> getByCorrelationId(UUID clientId, UUID correlationId) {
      return null;
    }

    @Override
    public Iterable<AuditDetail> getLostDetails(long fromSequenceId, long toSequenceId) {
      return null;
    }
  }

  @Test
  public void readsEveryPageInOrder() throws Exception {
    Reader reader = new Reader(25);
    final List<String> ids = new ArrayList<String>();
    AuditReaderUtils.getAll((index, d) -> {
      // The index is the position across all pages, not within one page.
      assertEquals(ids.size(), index);
      ids.add(d.getId());
      return true;
    }, reader, UUID.randomUUID(), 0L, 10);
    assertEquals(25, ids.size());
    assertEquals("doc24", ids.get(24));
    // 25 records in pages of 10 come as 10, 10 and 5, and the short third page ends the reading
    // without a fourth call.
    assertEquals(3, reader.pages);
  }

  @Test
  public void stopsWhenTheCollectorSaysSo() throws Exception {
    Reader reader = new Reader(25);
    final List<String> ids = new ArrayList<String>();
    AuditReaderUtils.getAll((index, d) -> {
      ids.add(d.getId());
      // Returning false at index 11 stops after the twelfth record, which lies in the second page
      // (indexes 10 to 19), so only 2 pages are fetched.
      return index < 11;
    }, reader, UUID.randomUUID(), 0L, 10);
    assertEquals(12, ids.size());
    assertEquals(2, reader.pages);
  }
}
