/*
 * Exercises a coordinated command queue backed by ZooKeeper, with two clients joined to one
 * embedded test server so that every queue has two participants. Before each test a new queue name
 * is built from a static counter, and each client opens its own queue object on that name. A
 * Recorder handler is registered on both sides. It logs "+cmd" for each execute and "-cmd" for
 * each rollback, and it can throw on one chosen command. Each test submits a batch from one side,
 * waits for it and compares both logs.
 */
package com.bradato.app.config.zookeeper.commandqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bradato.app.config.CommandQueueException;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.CuratorHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZooKeeperCommandQueueTest {

    private static TestingServer server;
    /**
     * Static because JUnit makes a new instance for each test; it yields "dynamic1", "dynamic2"
     * and so on, so no test sees batches left by an earlier one.
     */
    private static int queues = 0;
    /**
     * Created separately on the same path "projects/qtest", so each queue name is shared by two
     * independent clients.
     */
    private static GlobalStateClient a;
    private static GlobalStateClient b;
    private ZooKeeperCommandQueue qa;
    private ZooKeeperCommandQueue qb;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer(true);
        a = AieZooKeeper.createProjectZookeeper(server.getConnectString()).getChild("projects/qtest");
        b = AieZooKeeper.createProjectZookeeper(server.getConnectString()).getChild("projects/qtest");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        a.close();
        b.close();
        CuratorHelper.setConnectionInfo(null);
        server.close();
    }

    @Before
    public void setUp() throws Exception {
        // Pre-increment, so the first test uses "dynamic1".
        String name = "dynamic" + (++queues);
        qa = new ZooKeeperCommandQueue(a, name);
        qb = new ZooKeeperCommandQueue(b, name);
    }

    @After
    public void tearDown() throws Exception {
        // Only the queues are closed here; the two clients stay open until stopServer.
        qa.close();
        qb.close();
    }

    @Test
    public void everyNodeRunsTheBatch() throws Exception {
        Recorder ra = new Recorder(null);
        Recorder rb = new Recorder(null);
        qa.registerWorker(ra);
        qb.registerWorker(rb);
        String id = qa.submitWork(Arrays.asList("one", "two"));
        // Blocks until the batch has finished; by then both handlers must have run every command
        // in submission order.
        qa.waitForCompletion(id);
        assertEquals(Arrays.asList("+one", "+two"), ra.log);
        assertEquals(Arrays.asList("+one", "+two"), rb.log);
        // Completion is also visible through the other client's queue.
        assertFalse(qb.isWorkInProgress());
    }

    @Test
    public void aFailureOnOneNodeRollsBackEverywhere() throws Exception {
        Recorder ra = new Recorder(null);
        // rb throws on "two", which is index 1 of the zero-based batch.
        Recorder rb = new Recorder("two");
        qa.registerWorker(ra);
        qb.registerWorker(rb);
        String id = qa.submitWork(Arrays.asList("one", "two", "three"));
        try {
            qa.waitForCompletion(id);
            fail("failed batch completed");
        } catch (CommandQueueException e) {
            // The index points at "two", and there is exactly one worker exception because only rb
            // failed.
            assertEquals(1, e.getCommandIdx());
            assertEquals(1, e.getWorkerExceptions().size());
        }
        // the node that failed undid what it ran; the other undoes the whole batch
        assertEquals(Arrays.asList("+one", "-two", "-one"), rb.log);
        // ra may still be rolling back when waitForCompletion throws, so this polls every 20 ms
        // for up to 5 s until its log holds six entries (three executes and three rollbacks).
        long end = System.currentTimeMillis() + 5000;
        while (ra.log.size() < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // ra ran the whole batch, including "three" after rb's failure, then rolled back in
        // reverse order.
        assertEquals(Arrays.asList("+one", "+two", "+three", "-three", "-two", "-one"), ra.log);
        // the queue takes the next batch
        String next = qa.submitWork(Collections.singletonList("four"));
        // Must return without an exception, showing that the failed batch does not block later
        // work.
        qa.waitForCompletion(next);
    }

    private static final class Recorder implements CoordinatedCommandQueue.CommandHandler {
        /**
         * CopyOnWriteArrayList because queue threads append while the test thread reads.
         */
        final List<String> log = new CopyOnWriteArrayList<String>();
        final String failOn;

        Recorder(String failOn) {
            this.failOn = failOn;
        }

        @Override
        public void execute(String command) throws BradatoException {
            // With failOn null, equals is always false, so Recorder(null) never fails.
            if (command.equals(failOn)) {
                // Thrown before the log entry, so the failing command appears only as its "-"
                // rollback entry; rb's log "+one", "-two", "-one" traces that.
                throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, "cannot run %s", command);
            }
            log.add("+" + command);
        }

        @Override
        public void rollback(String command) {
            log.add("-" + command);
        }
    }
}
