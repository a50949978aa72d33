/*
 * Runs a list of commands on every registered node as one batch that all commit or all roll back,
 * coordinating through ZooKeeper nodes polled every 100 ms. A submitter calls submitWork, which
 * takes a cluster-wide lock and writes the batch, then waitForCompletion, which gathers each
 * expected worker's result, writes the decision and releases the lock, so the two calls must be
 * paired. On each node registerWorker watches the batches node and hands each new batch to one
 * daemon thread running work: execute the commands, report, wait for the decision, and roll back
 * unless it is commit. close ends the polling loops through the closed flag and removes this
 * node's registration.
 */
package com.bradato.app.config.zookeeper.commandqueue;

import com.bradato.app.config.CommandQueueException;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * A {@link CoordinatedCommandQueue} shared by the nodes of a project through ZooKeeper, under
 * <code>&lt;name&gt;</code> in the project:
 * <ul>
 * <li><code>workers/w-N</code>: one ephemeral node per registered worker (one per node);</li>
 * <li><code>batches/b-N</code>: a submitted batch, holding its commands, with
 * <code>expected</code> (the workers alive at submission), <code>submitter</code> (ephemeral, while
 * the submitter waits), <code>results/&lt;worker&gt;</code> and <code>decision</code>.</li>
 * </ul>
 * Every worker runs the batch. A worker whose command fails rolls back what it ran and reports
 * the failure; the submitter then decides "rollback" and the workers that succeeded roll back all
 * the commands, in reverse order. Otherwise it decides "commit". One batch is submitted at a time.
 */
public class ZooKeeperCommandQueue implements CoordinatedCommandQueue {

    private static final BradatoLogger log = BradatoLogger.getLogger(ZooKeeperCommandQueue.class);

    /**
     * Result texts: OK alone, or FAIL, the failing command index and the encoded exception on
     * three lines.
     */
    private static final String OK = "OK";
    private static final String FAIL = "FAIL";
    /**
     * Decision texts written by the submitter; workers treat anything but commit, including no
     * decision at all, as rollback.
     */
    private static final String COMMIT = "commit";
    private static final String ROLLBACK = "rollback";
    /**
     * Poll interval of both the submitter's result loop and the workers' waitFor loop.
     */
    private static final long POLL_MS = 100L;
    /**
     * Batches beyond the newest 20 are removed by cleanUp once they have a decision.
     */
    private static final int KEEP_BATCHES = 20;
    /**
     * How long a worker waits for expected on a batch node before giving up, counted from the
     * node's creation time.
     */
    private static final long SUBMIT_TIMEOUT_MS = 60000L;

    private final GlobalStateClient client;
    private final String name;
    private final String batches;
    /**
     * Taken in submitWork and released by waitForCompletion or on a failed submit, so the hold
     * spans two calls; Curator's semaphore mutex is not reentrant, so a second submitWork before
     * the matching waitForCompletion blocks.
     */
    private final InterProcessSemaphoreMutex submitLock;

    /**
     * Set once by registerWorker; while it is non-null a second registration is refused.
     */
    private CommandHandler handler = null;
    /**
     * Name of this node's ephemeral registration, such as w-0000000003; it is the name a batch's
     * expected list carries.
     */
    private String workerId = null;
    private PathChildrenCache watch = null;
    /**
     * A single thread, so this node runs batches one at a time in the order their events arrive.
     */
    private ExecutorService worker = null;
    /**
     * Volatile because close sets it while the worker thread reads it inside waitFor.
     */
    private volatile boolean closed = false;

    public ZooKeeperCommandQueue(GlobalStateClient client, String name) {
        this.client = client;
        this.name = name;
        // All queue paths are relative to the client; batches is also the node each worker
        // watches.
        this.batches = name + "/batches";
        // The lock node sits at <name>/submit, beside workers and batches.
        this.submitLock = new InterProcessSemaphoreMutex(client.getCurator(), client.resolve(name + "/submit"));
    }

    /**
     * Registers the worker of this node: it runs every batch submitted from now on.
     *
     * @throws IllegalStateException if the worker can not be registered in ZooKeeper
     */
    @Override
    public synchronized void registerWorker(CommandHandler commandHandler) {
        if (handler != null) {
            throw new IllegalStateException("A worker is already registered on command queue " + name);
        }
        handler = commandHandler;
        try {
            // Ephemeral sequential: ZooKeeper appends a unique counter, and the node vanishes with
            // the session, which waitForCompletion reads as the worker having gone away.
            String created = client.createWithParents(name + "/workers/w-", new byte[0], CreateMode.EPHEMERAL_SEQUENTIAL);
            workerId = ZKPaths.getNodeFromPath(created);
            // Creates the batches path if missing so the children cache has a parent to watch.
            client.getCurator().createContainers(client.resolve(batches));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to register a worker on command queue " + name, e);
        }
        worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // workerId is already set here, so the thread name carries it; as a daemon the
                // thread does not keep the JVM running.
                Thread t = new Thread(r, "command-queue-" + name + "-" + workerId);
                t.setDaemon(true);
                return t;
            }
        });
        // false: child data is not cached, since work reads the batch node directly.
        watch = new PathChildrenCache(client.getCurator(), client.resolve(batches), false);
        watch.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework c, PathChildrenCacheEvent event) {
                // Only additions matter; each new batch is queued on the worker thread rather than
                // run on the cache's event thread, so a long batch does not hold up event
                // delivery.
                if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED) {
                    final String batch = ZKPaths.getNodeFromPath(event.getData().getPath());
                    worker.submit(new Runnable() {
                        @Override
                        public void run() {
                            work(batch);
                        }
                    });
                }
            }
        });
        try {
            // BUILD_INITIAL_CACHE loads the existing batches before returning without posting
            // events for them, so earlier batches are not run; work also skips any batch whose
            // expected list lacks this worker.
            watch.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to watch command queue " + name, e);
        }
    }

    @Override
    public String submitWork(List<String> commands) throws BradatoException {
        try {
            // Blocks until no other submitter in the cluster holds the queue; the lock stays held
            // until waitForCompletion returns.
            submitLock.acquire();
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to lock command queue %s", name);
        }
        try {
            // Pruning runs under the lock, so no other submitter creates batches meanwhile.
            cleanUp();
            // The workers alive now are the ones waited for; a worker registering later is not
            // expected and skips this batch, and sorting puts the names in registration order.
            List<String> workers = new ArrayList<String>(client.getChildren(name + "/workers", null));
            Collections.sort(workers);
            // The batch node's data is the encoded command list; the sequential suffix gives ids
            // like b-0000000012 that sort in submission order.
            String path = client.createWithParents(batches + "/b-", encode(commands), CreateMode.PERSISTENT_SEQUENTIAL);
            String id = ZKPaths.getNodeFromPath(path);
            // Ephemeral: if the submitter's session ends, the node disappears and workers stop
            // waiting for a decision.
            client.create(batches + "/" + id + "/submitter", new byte[0], CreateMode.EPHEMERAL);
            client.create(batches + "/" + id + "/results", new byte[0], CreateMode.PERSISTENT);
            // written last: a worker starts on a batch once it finds itself expected
            client.create(batches + "/" + id + "/expected", String.join("\n", workers).getBytes(StandardCharsets.UTF_8), CreateMode.PERSISTENT);
            // Returns with the submit lock still held.
            return id;
        } catch (KeeperException | InterruptedException | RuntimeException e) {
            // The lock is released only on failure; a batch left without expected is dropped by
            // workers 60 s after its creation.
            releaseSubmitLock();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to submit commands to queue %s", name);
        }
    }

    @Override
    public void waitForCompletion(String id) throws CommandQueueException {
        String batch = batches + "/" + id;
        try {
            // An empty expected list skips the loop, so a batch with no workers commits at once.
            List<String> expected = readLines(batch + "/expected");
            List<String> pending = new ArrayList<String>(expected);
            List<Exception> failures = new ArrayList<Exception>();
            int failedIdx = -1;
            while (!pending.isEmpty()) {
                for (String w : new ArrayList<String>(pending)) {
                    // Results are keyed by worker name under results.
                    String result = read(batch + "/results/" + w);
                    if (result != null) {
                        pending.remove(w);
                        if (result.startsWith(FAIL)) {
                            // Limit 3 keeps any newlines inside the exception text in the third
                            // part.
                            String[] parts = result.split("\n", 3);
                            int idx = Integer.parseInt(parts[1]);
                            // Keeps the lowest failing index across workers; failures at 2 and 0
                            // report 0.
                            failedIdx = failedIdx < 0 ? idx : Math.min(failedIdx, idx);
                            failures.add(decodeException(w, parts.length > 2 ? parts[2] : ""));
                        }
                    } else if (client.exists(name + "/workers/" + w, null) == null) {
                        log.warn(PlatformError.DYNAMIC_CHANGE_FAILED, "Worker %s of command queue %s went away during batch %s", w, name, id);
                        pending.remove(w);
                    }
                }
                if (!pending.isEmpty()) {
                    Thread.sleep(POLL_MS);
                }
            }
            boolean failed = !failures.isEmpty();
            // Written before finally removes the submitter node, so a worker that sees the
            // submitter gone can still find the decision.
            client.create(batch + "/decision", (failed ? ROLLBACK : COMMIT).getBytes(StandardCharsets.UTF_8), CreateMode.PERSISTENT);
            if (failed) {
                throw new CommandQueueException(id, failedIdx, failures);
            }
        } catch (KeeperException | InterruptedException | RuntimeException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            try {
                // Best effort: the decision may already exist or ZooKeeper may be unreachable.
                client.create(batch + "/decision", ROLLBACK.getBytes(StandardCharsets.UTF_8), CreateMode.PERSISTENT);
            } catch (Exception ignored) {
                // the workers roll back when the submitter goes away
            }
            // Failures outside the workers' commands are reported with index 0 and the caught
            // exception as the only cause.
            throw new CommandQueueException(id, 0, Collections.<Exception>singletonList(e));
        } finally {
            try {
                // Removing the submitter tells workers still waiting that no decision will follow.
                client.delete(batch + "/submitter", -1);
            } catch (Exception e) {
                // ephemeral: it goes with the session
            }
            // Pairs with the acquire in submitWork.
            releaseSubmitLock();
        }
    }

    /** @return true while a batch waits for its decision and its submitter is still there */
    @Override
    public boolean isWorkInProgress() {
        try {
            // Undecided batches whose submitter vanished count as abandoned, not as in progress.
            for (String b : client.getChildren(batches, null)) {
                String batch = batches + "/" + b;
                if (client.exists(batch + "/decision", null) == null && client.exists(batch + "/submitter", null) != null) {
                    return true;
                }
            }
            return false;
        } catch (KeeperException.NoNodeException e) {
            return false;
        } catch (KeeperException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Failed to read command queue " + name, e);
        }
    }

    /** Runs a batch on this node's worker. */
    private void work(String id) {
        String batch = batches + "/" + id;
        try {
            // Null means the batch was abandoned or removed or the queue closed; null, or a list
            // without this worker, means the batch is not for this node.
            String expected = waitFor(batch + "/expected");
            if (expected == null || !Arrays.asList(expected.split("\n")).contains(workerId)) {
                return;
            }
            // Commands come from the batch node's data in the encode format.
            List<String> commands = decode(client.getData(batch, null, null));
            int idx = 0;
            Exception failure = null;
            // Stops at the first failing command, leaving idx at its position, or at the list size
            // when every command succeeds.
            for (; idx < commands.size(); idx++) {
                try {
                    handler.execute(commands.get(idx));
                } catch (Exception e) {
                    failure = e;
                    break;
                }
            }
            if (failure != null) {
                log.info("Dynamic change error.  Rolling back all executed commands.");
                // Rolls back from the failing command down to the first, the failing one included;
                // a failure at index 2 rolls back 2, 1 and 0.
                rollback(commands, idx);
                // Reports FAIL with the index and exception, then returns without waiting for the
                // decision, since this node has already undone its commands.
                client.create(batch + "/results/" + workerId, (FAIL + "\n" + idx + "\n" + encodeException(failure)).getBytes(StandardCharsets.UTF_8),
                        CreateMode.PERSISTENT);
                return;
            }
            client.create(batch + "/results/" + workerId, OK.getBytes(StandardCharsets.UTF_8), CreateMode.PERSISTENT);
            // A null decision, from an abandoned or removed batch or a closed queue, also leads to
            // rollback.
            String decision = waitFor(batch + "/decision");
            if (!COMMIT.equals(decision)) {
                log.info("Dynamic change %s rolled back on another node.  Rolling back all executed commands.", id);
                // Every command succeeded, so the rollback starts at the last one.
                rollback(commands, commands.size() - 1);
            }
        } catch (Exception e) {
            // Errors are only logged; no result is written for this worker in that case.
            log.error(PlatformError.DYNAMIC_CHANGE_FAILED, e, "Failed to run batch %s of command queue %s", id, name);
        }
    }

    /** Rolls back the commands from the given position down to the first. */
    private void rollback(List<String> commands, int from) {
        // Walks backwards; the first rollback that throws ends the walk, leaving the earlier
        // commands as they were.
        for (int i = from; i >= 0; i--) {
            try {
                handler.rollback(commands.get(i));
            } catch (Exception ex) {
                log.error(PlatformError.DYNAMIC_CHANGE_FAILED, ex, "Exception rolling back command %s", commands.get(i));
                break;
            }
        }
    }

    /**
     * Waits for a node of the batch. Gives up (null) when the batch is gone, when the submitter
     * went away without writing it, or when a batch never got its expected workers.
     */
    private String waitFor(String path) throws KeeperException, InterruptedException {
        // The batch node is the path's parent, for example batches/b-1 for batches/b-1/decision.
        String batch = path.substring(0, path.lastIndexOf('/'));
        // close ends the loop, which then returns null.
        while (!closed) {
            String value = read(path);
            if (value != null) {
                return value;
            }
            // The batch node's creation time drives the timeout below.
            Stat stat = client.exists(batch, null);
            if (stat == null) {
                return null;
            }
            boolean submitted = client.exists(batch + "/expected", null) != null;
            // The second read catches a value written just before the submitter left, since
            // waitForCompletion writes the decision before deleting submitter.
            if (submitted && client.exists(batch + "/submitter", null) == null && read(path) == null) {
                return null;
            }
            // A batch without expected is given up on 60 s after its node was created.
            if (!submitted && System.currentTimeMillis() - stat.getCtime() > SUBMIT_TIMEOUT_MS) {
                return null;
            }
            Thread.sleep(POLL_MS);
        }
        return null;
    }

    private String read(String path) throws KeeperException, InterruptedException {
        try {
            // A missing node gives null; other errors go to the caller.
            return new String(client.getData(path, null, null), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        }
    }

    private List<String> readLines(String path) throws KeeperException, InterruptedException {
        String text = read(path);
        List<String> lines = new ArrayList<String>();
        if (text != null) {
            for (String line : text.split("\n")) {
                // Empty lines are skipped, so empty data yields an empty list.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /** Deletes the oldest decided batches, keeping the most recent ones. */
    private void cleanUp() throws KeeperException, InterruptedException {
        List<String> all;
        try {
            all = new ArrayList<String>(client.getChildren(batches, null));
        } catch (KeeperException.NoNodeException e) {
            return;
        }
        // Zero-padded sequential suffixes make name order equal creation order.
        Collections.sort(all);
        // Only batches older than the newest 20 are looked at, indexes 0 to 4 when there are 25;
        // undecided ones among them are kept.
        for (int i = 0; i < all.size() - KEEP_BATCHES; i++) {
            String batch = batches + "/" + all.get(i);
            if (client.exists(batch + "/decision", null) != null) {
                client.deleteRecursive(batch);
            }
        }
    }

    private void releaseSubmitLock() {
        try {
            // Reached both on a failed submit and after completion; checking the hold first makes
            // a call without the lock do nothing.
            if (submitLock.isAcquiredInThisProcess()) {
                submitLock.release();
            }
        } catch (Exception e) {
            log.warn(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to unlock command queue %s", name);
        }
    }

    /**
     * Format: the command count as a 4-byte big-endian int, then for each command its UTF-8 byte
     * length as a 4-byte int followed by the bytes; a single command ab gives 4 + 4 + 2 = 10
     * bytes.
     */
    static byte[] encode(List<String> commands) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(commands.size());
            for (String c : commands) {
                byte[] b = c.getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encode; data cut short makes readInt or readFully throw EOFException.
     */
    static List<String> decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int n = in.readInt();
        List<String> commands = new ArrayList<String>(n);
        for (int i = 0; i < n; i++) {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            commands.add(new String(b, StandardCharsets.UTF_8));
        }
        return commands;
    }

    /**
     * If the exception cannot be serialized, its message is used instead, or the text null when it
     * has none.
     */
    private static String encodeException(Exception e) {
        try {
            return XMLSerializer.getInstance().serialize(e);
        } catch (RuntimeException | LinkageError ex) {
            return String.valueOf(e.getMessage());
        }
    }

    /**
     * Text that does not deserialize to an Exception, such as a plain message from the
     * encodeException fallback, is wrapped with the worker's name.
     */
    private static Exception decodeException(String worker, String text) {
        try {
            Object o = XMLSerializer.getInstance().deserialize(text);
            if (o instanceof Exception) {
                return (Exception) o;
            }
        } catch (Exception | LinkageError ex) {
            // not serialized: the text is the message
        }
        return new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, "Worker %s failed: %s", worker, text);
    }

    /** Stops this node's worker and removes its registration. */
    @Override
    public synchronized void close() {
        // Set first so a worker thread inside waitFor leaves its loop at the next check.
        closed = true;
        if (watch != null) {
            CloseableUtils.closeQuietly(watch);
            watch = null;
        }
        if (worker != null) {
            // shutdownNow interrupts the running batch, which breaks its sleep, and drops queued
            // ones; at most 5 s is spent waiting for it to end.
            worker.shutdownNow();
            try {
                worker.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        if (workerId != null) {
            try {
                // Removes the registration now, so submitters stop expecting this node without
                // waiting for the session to end.
                client.delete(name + "/workers/" + workerId, -1);
            } catch (Exception e) {
                // ephemeral: it goes with the session
            }
            workerId = null;
        }
    }
}
