/*
 * Builds the admin page that lists search index engines with their status, and gives the Velocity
 * template helpers for showing those statuses, sizes, rates and times. Each request renders the
 * configured admin components as HTML, then fetches every index's status at the same time on a
 * small thread pool that lives only for that request. The servlet is also that pool's
 * ThreadFactory. Results are gathered into a concurrent map that the template reads, and an
 * upgrade flag is worked out from them. The static SizeDisplayer is shared by all requests and
 * turns status objects and raw numbers into display strings.
 */
package com.bradato.app.adminui;

import com.bradato.admin.api.IndexApi;
import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexStatus;
import com.bradato.app.Bradato;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.bus.PsbProperties;
import com.bradato.lucene.LuceneUtils;
import com.bradato.platform.engine.EngineDef;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SearchEngineError;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;

public class EngineServlet extends AbstractAdminViewServlet implements ThreadFactory {

  private static final long serialVersionUID = -640378829785581718L;
  /**
   * The value is in milliseconds and comes from the bus properties, with 30000 as the default. It
   * bounds each future's wait on its own, so one request with many slow indexes can wait longer
   * than this in total.
   */
  private static final long TIMEOUT = PsbProperties.getProperty("engine.servlet.api.timeout", 30000); // timeout after 30 seconds

  @Autowired
  private transient IndexApi api = null;
  
  /**
   * One shared instance is put into every request's context as "sizer". Its unlock timeout is read
   * once, when this class is initialised.
   */
  private static final SizeDisplayer SIZER = new SizeDisplayer();

  private static final long KB = 1024L;
  private static final long MB = KB * KB;
  private static final long GB = MB * KB;

  @Override
  protected String getPageName() {
    return "engines";
  }

  @Override
  protected void populateVelocityContext(final HttpServletRequest request, final VelocityContext context) throws BradatoException {
    super.populateVelocityContext(request, context);

    // display read-only configuration information in the UI for now
    final Map<String, String> componentConfigs = new HashMap<String, String>();
    final Configuration cfg = Bradato.getInstance().getConfiguration();
    for (final ConfigurationReference ref : cfg.getAdminWorkflow().getReferences()) {
      final Component comp = cfg.getTemplate(ref.getName());
      componentConfigs.put(comp.getName(), ConfigurationFactory.getConfigurationAsHTML(comp));
    }


    // This map is concurrent because the pool threads write into it at the same time. An index
    // whose fetch fails or times out gets no entry, and a null status would make the put throw,
    // which ends up in the catch below.
    final Map<String, IndexStatus> allStatus = new ConcurrentHashMap<String, IndexStatus>();
    List<String> indexNames = api.getIndexNames();



    if (!indexNames.isEmpty()) {
      // A new pool of four threads is made per request and shut down in the finally block, so no
      // threads outlive the request.
      final ExecutorService executor = Executors.newFixedThreadPool(4, this);
      try {
        final IndexApi indexApi = api;
        final Map<String, Future<Object>> futures = new HashMap<String, Future<Object>>(indexNames.size());
        for (final String name : indexNames) {
          futures.put(name, executor.submit(new Callable<Object>() {
            @Override
            public Object call() throws BradatoException {
              final IndexStatus cis = indexApi.getIndexStatus(name);
              allStatus.put(name, cis);
              return null;
            }
          }));

        }

        for (final Map.Entry<String, Future<Object>> entry : futures.entrySet()) {
          try {
            // The futures are waited on one after another. A timeout, interruption or
            // BradatoException from one index is logged and the loop moves on to the next.
            entry.getValue().get(TIMEOUT, TimeUnit.MILLISECONDS);
          } catch (Exception e) {
            log.warn(SearchEngineError.ENGINE_ERROR, e, "Unable to get engine stats for %s", entry.getKey());
          }
        }

      } finally {
        // shutdownNow interrupts fetches that are still running after their wait timed out, so
        // late results may still land in allStatus or be dropped.
        executor.shutdownNow();
      }
    }

    // The unlock and upgrade flags are only set when the parameter is exactly "true". Otherwise
    // the key is left out of the context.
    if ("true".equals(request.getParameter("showUnlock"))) {
      context.put("showUnlock", true);
    }

    if ("true".equals(request.getParameter("showUpgrade"))) {
      context.put("showUpgrade", true);
    }

    context.put("indexApi", api);
    context.put("allStatus", allStatus);
    context.put("anyoneNeedsUpgrade", getAnyoneNeedsUpgrade(allStatus));
    context.put("componentConfigs", componentConfigs);
    context.put("sizer", SIZER);
    // A new NumberFormat is made for each request because NumberFormat instances are not
    // thread-safe and the servlet serves requests concurrently.
    final NumberFormat nf = NumberFormat.getIntegerInstance();
    nf.setGroupingUsed(true);
    context.put("Formatter", nf);
  }

  /**
   * Returns true as soon as any fetched status needs an upgrade. It returns false for an empty
   * map. Indexes whose status could not be fetched do not count.
   */
  private boolean getAnyoneNeedsUpgrade(final Map<String, IndexStatus> allStatus) {
    for (final IndexStatus cis : allStatus.values()) {
      if (cis.needsUpgrade()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Thread newThread(final Runnable r) {
    final Thread t = new Thread(r);
    t.setName("IndexApi-via-AdminUI");
    return t;
  }

  public static final class SizeDisplayer {
    /**
     * Read once per instance. It is compared with an engine's uptime to tell a starting engine
     * from a locked one.
     */
    private final long unlockTimeout = EngineDef.getUnlockTimeout();
    public static final long sec = 1000;
    public static final long min = 60 * sec;
    public static final long hour = 60 * min;

    /**
     * Indexing takes precedence, and its label is chosen in the order optimizing, committing, then
     * plain indexing, with " + SEARCHING" added when the index also searches. For example,
     * optimizing while searching gives "OPTIMIZING + SEARCHING".
     */
    public String displayStatus(final IndexStatus status) {
      if (status.isIndexing()) {
        final StringBuilder buffer = new StringBuilder();
        if (status.isOptimizing()) {
          buffer.append("OPTIMIZING");
        } else if (status.isCommitting()) {
          buffer.append("COMMITTING");
        } else {
          buffer.append("INDEXING");
        }
        if (status.isSearching()) {
          buffer.append(" + SEARCHING");
        }
        return buffer.toString();
      } else if (status.isSearching()) {
        return "SEARCHING";
      }
      return "INACTIVE";
    }
    
    public boolean isStarting(final IndexEngineStatus status) {
      // Together with isLocked this splits engines that hold a lock URI by uptime: uptime up to
      // and including unlockTimeout counts as starting, and anything above counts as locked. The
      // two can never both be true.
      return status.getLockUri() != null && status.getUptime() <= this.unlockTimeout;
    }
    
    public boolean isLocked(final IndexEngineStatus status) {
      return status.getLockUri() != null && status.getUptime() > this.unlockTimeout;
    }

    public String displayStatus(final IndexEngineStatus status) {
      if (status.isIndexing()) {
        final StringBuilder buffer = new StringBuilder();
        if (status.isRecovering()) {
          final long size = status.getRecoverySize();
          if (size > 0) {
            // A recovery size of zero or less shows just "RECOVERING", so nothing is divided by
            // zero. For example, progress 250 of size 1000 gives "RECOVERING (25.0%)".
            final double percent = (double) status.getRecoveryProgress() / size;
            buffer.append(String.format("RECOVERING (%.1f%%)", percent * 100d));
          } else {
            buffer.append("RECOVERING");
          }
        } else if (status.isOptimizing()) {
          buffer.append("OPTIMIZING");
        } else if (status.isCommitting()) {
          buffer.append("COMMITTING");
        } else if (status.isMerging()) {
          buffer.append("MERGING");
        } else {
          buffer.append("INDEXING");
        }
        if (status.isSearching()) {
          buffer.append(" + SEARCHING");
        }
        return buffer.toString();
      } else if (status.isSearching()) {
        return "SEARCHING";
      } else if (isStarting(status)) {
        return "<a href=\"" + status.getLockUri() + "\" target=\"_blank\">STARTING</a>";
      } else if (isLocked(status)) {
        return "<a href=\"" + status.getLockUri() + "\" target=\"_blank\">LOCKED</a>";
      } else if (status.getErrorMessage() != null) {
        return "ERROR";
      }
      return "INACTIVE";
    }

    public String dataRate(final long bytes, final long ms) {
      return LuceneUtils.dataRate(bytes, ms);
    }

    /**
     * Every threshold uses a strict greater-than, so exactly 1024 shows as "1024 bytes". KB and MB
     * values are cut down by integer division, so 1536 shows as "1 KB", while GB keeps one
     * decimal, so 1.5 GiB shows as "1.5 GB". Negative sizes show as "NA".
     */
    public String displaySize(final long size) {
      if (size > GB) {
        return String.format("%.1f GB", (double) size / GB);
      } else if (size > MB) {
        return Long.toString(size / MB) + " MB";
      } else if (size > KB) {
        return Long.toString(size / KB) + " KB";
      } else if (size > -1L) {
        return Long.toString(size) + " bytes";
      }
      return "NA";
    }

    public String displayAvgTime(final long totalTime, final long count) {
      // Uses integer division for the average, so a total of 10 ms over 3 counts shows as "3ms". A
      // count of zero gives "NA".
      if (count > 0) {
        return displayTime(totalTime / count);
      }
      return "NA";
    }

    public String formatRatio(final long numerator, final long denominator) {
      if (denominator > 0L) {
        // For example, 1 over 3 gives "33.3%". A denominator of zero or less gives "NA".
        return String.format("%.1f%%", ((double) numerator / denominator) * 100);
      }
      return "NA";
    }

    public String displayTime(final long time) {
      // Splits milliseconds into hours, minutes, seconds and ms, and leaves out any part that is
      // zero. For example, 3723004 gives "1h 2m 3s 4ms". The trim removes the leading space when
      // there are no hours, and zero or negative input gives "NA".
      if (time > 0) {
        final StringBuilder sb = new StringBuilder();
        long hours = time / hour;
        if (hours > 0) {
          sb.append(hours).append("h");
        }
        long minutes = (time - (hours * hour)) / min;
        if (minutes > 0) {
          sb.append(" ").append(minutes).append("m");
        }
        long seconds = (time - (hours * hour) - (minutes * min)) / sec;
        if (seconds > 0) {
          sb.append(" ").append(seconds).append("s");
        }
        final long ms = time % sec;
        if (ms > 0) {
          sb.append(" ").append(ms).append("ms");
        }
        return sb.toString().trim();
      }
      return "NA";
    }
  }
}
