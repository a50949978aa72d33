package com.bradato.platform.store.audit;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.app.Bradato;
import com.bradato.bus.PsbProperties;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.queue.DistributedQueue;
import org.apache.curator.framework.recipes.queue.QueueBuilder;
import org.apache.curator.framework.recipes.queue.QueueConsumer;
import org.apache.curator.framework.recipes.queue.QueueSerializer;

/**
 * Starts rounds of loss detection: each time it runs, it puts the id of every active client that
 * has been idle for longer than {@link #getMaxIdleClientMs()} into the loss detection queue. The
 * queue is shared through ZooKeeper when the node has a global state client, so that one node of
 * the cluster takes each round; otherwise the rounds go to the listeners of this process.
 */
public class ActiveClientPoller implements Runnable {

  private static final BradatoLogger log = BradatoLogger.getLogger(ActiveClientPoller.class);

  /** Property: milliseconds between two pollings. */
  public static final String POLLING_INTERVAL_PROPERTY = "bradato.ft.loss.detection.polling.interval";
  /**
   * One minute.
   */
  public static final long DEFAULT_POLLING_INTERVAL = 60000L;
  /** Property: milliseconds a client must be idle before its work is checked for losses. */
  public static final String MAX_IDLE_PROPERTY = "bradato.ft.loss.detection.max.idle";
  /**
   * Five minutes.
   */
  public static final long DEFAULT_MAX_IDLE = 300000L;
  /** The path of the loss detection queue, relative to the project in ZooKeeper. */
  public static final String QUEUE_PATH = "lossDetection/rounds";

  /**
   * Static, so every poller of the process hands rounds to the same listeners. Copy-on-write lets
   * a listener be added or closed while a round is being handed out.
   */
  private static final List<QueueConsumer<UUID>> localConsumers = new CopyOnWriteArrayList<QueueConsumer<UUID>>();

  private static final QueueSerializer<UUID> SERIALIZER = new QueueSerializer<UUID>() {
    @Override
    public byte[] serialize(UUID item) {
      // A UUID travels as its text in UTF-8; bytes that are no UUID text make deserialize throw
      // IllegalArgumentException.
      return item.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public UUID deserialize(byte[] bytes) {
      return UUID.fromString(new String(bytes, StandardCharsets.UTF_8));
    }
  };

  /** @return milliseconds between two pollings */
  public long getLossDetectionPollingInterval() {
    return PsbProperties.getProperty(POLLING_INTERVAL_PROPERTY, DEFAULT_POLLING_INTERVAL);
  }

  /** @return milliseconds a client must be idle before its work is checked for losses */
  public static long getMaxIdleClientMs() {
    return PsbProperties.getProperty(MAX_IDLE_PROPERTY, DEFAULT_MAX_IDLE);
  }

  /**
   * Puts each active client that has been idle long enough into the loss detection queue.
   */
  @Override
  public void run() {
    try {
      AuditReaderApi reader = ServiceFactory.getService(AuditReaderApi.class);
      long now = System.currentTimeMillis();
      long maxIdle = getMaxIdleClientMs();
      // Made only once the first idle client is found, so a round with no idle client opens no
      // queue.
      DistributedQueue<UUID> queue = null;
      try {
        for (UUID clientId : reader.getActiveClients()) {
          AuditClientSummary summary = reader.getSummary(clientId);
          // A client without a summary, such as one purged since the listing, is skipped. Example:
          // now 1,000,000, last action 800,000, max idle 300,000. The idle time of 200,000 is
          // below the limit, so the client is skipped. A last action of 0 counts as idle since the
          // epoch.
          if (summary == null || now - summary.getLastActionTime().getTime() < maxIdle) {
            continue;
          }
          GlobalStateClient gsc = globalStateClient();
          if (gsc == null) {
            // Listeners run on this thread, one after the other. An exception from one ends the
            // whole round, including the clients after it.
            for (QueueConsumer<UUID> c : localConsumers) {
              c.consumeMessage(clientId);
            }
          } else {
            if (queue == null) {
              // A queue without a consumer only puts; the listening nodes take the items.
              queue = newQueue(gsc, null);
            }
            queue.put(clientId);
          }
        }
      } finally {
        if (queue != null) {
          // Closed even after a failure, so no started queue is left behind.
          queue.close();
        }
      }
    } catch (Exception e) {
      // run() throws nothing, so a failed round is only logged and the next run starts afresh.
      log.warn(PlatformError.FAILED_LOST_TRIGGER, e, "Could not start a round of loss detection");
    }
  }

  /**
   * Makes the consumer take the rounds of loss detection.
   *
   * @return what stops the consumer from taking rounds when closed
   */
  public static Closeable listenForLostDetectionRound(final QueueConsumer<UUID> consumer) throws BradatoException {
    GlobalStateClient gsc = globalStateClient();
    // Without a global state client the consumer hears only rounds polled in this process.
    if (gsc == null) {
      localConsumers.add(consumer);
      return new Closeable() {
        @Override
        public void close() {
          localConsumers.remove(consumer);
        }
      };
    }
    try {
      // The returned queue consumes until closed. As a distributed queue, it gives each round to
      // one consumer in the cluster.
      return newQueue(gsc, consumer);
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FAILED_LOST_TRIGGER, e, "Could not listen for loss detection rounds");
    }
  }

  private static DistributedQueue<UUID> newQueue(GlobalStateClient gsc, QueueConsumer<UUID> consumer) throws Exception {
    QueueBuilder<UUID> builder = QueueBuilder.builder(gsc.getCurator(), consumer, SERIALIZER, gsc.resolve(QUEUE_PATH));
    DistributedQueue<UUID> queue = builder.buildQueue();
    // A Curator queue must be started before it puts or consumes.
    queue.start();
    return queue;
  }

  private static GlobalStateClient globalStateClient() {
    ConfigurationManager mgr = Bradato.getInstance().getConfigurationManager();
    // No configuration manager counts the same as no global state client.
    return mgr == null ? null : mgr.getGlobalStateClient();
  }
}
