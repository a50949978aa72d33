/*
 * Checks the ZooKeeper-backed shared-state primitives through two clients on the same project path
 * against an embedded test server, so a change made through one client is observed through the
 * other. The primitives covered are variables, session-bound variables, maps with listeners, group
 * membership, an exclusive lock and master election. Listener callbacks run on other threads, so
 * they push events into blocking queues that the test polls with timeouts. Clients a and b live
 * for the whole class; the ephemeral test opens and closes its own third client.
 */
package com.bradato.app.config.zookeeper.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.model.config.MasterEngine;
import com.bradato.admin.api.model.config.MembershipListener;
import com.bradato.admin.api.model.config.VariableListener;
import com.bradato.app.config.zookeeper.lock.ExclusiveZooKeeperLock;
import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.server.global.GlobalMapListener;
import com.bradato.service.CuratorHelper;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalStateTest {

    private static TestingServer server;
    /**
     * Both clients are opened at the same path, "projects/gtest", so every primitive built on the
     * same name is shared between them.
     */
    private static GlobalStateClient a;
    private static GlobalStateClient b;

    @BeforeClass
    public static void setUp() throws Exception {
        server = new TestingServer(true);
        a = AieZooKeeper.createProjectZookeeper(server.getConnectString()).getChild("projects/gtest");
        b = AieZooKeeper.createProjectZookeeper(server.getConnectString()).getChild("projects/gtest");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        a.close();
        b.close();
        CuratorHelper.setConnectionInfo(null);
        server.close();
    }

    @Test
    public void variablesAreSharedAndCompareAndSetIsAtomic() throws Exception {
        ZooKeeperGlobalVariable va = new ZooKeeperGlobalVariable(a, "mode");
        ZooKeeperGlobalVariable vb = new ZooKeeperGlobalVariable(b, "mode");
        // The listener adds String.valueOf(value) because LinkedBlockingQueue rejects null
        // elements; an unset value therefore arrives as the text "null".
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        vb.listen(new VariableListener() {
            @Override
            public void changed(String value) {
                seen.add(String.valueOf(value));
            }
        });
        // listen reports the current value at once, and here it is still unset.
        assertEquals("null", seen.poll(5, TimeUnit.SECONDS));
        assertNull(vb.getCurrentValue());
        // The first compareAndSet from null wins; vb's attempt, which also expects null, then
        // fails because the value is now "safe".
        assertTrue(va.compareAndSet(null, "safe"));
        assertFalse(vb.compareAndSet(null, "other"));
        assertEquals("safe", seen.poll(5, TimeUnit.SECONDS));
        // With the right expected value, vb can swap it, and the new value is read back through
        // the other client.
        assertTrue(vb.compareAndSet("safe", "immediate"));
        assertEquals("immediate", va.getCurrentValue());
        // Setting null clears the variable for both clients.
        va.set(null);
        assertNull(vb.getCurrentValue());
        va.close();
        vb.close();
    }

    @Test
    public void ephemeralVariableGoesWithItsSession() throws Exception {
        GlobalStateClient c = AieZooKeeper.createProjectZookeeper(server.getConnectString()).getChild("projects/gtest");
        // Set through client c, whose session ends when c is closed.
        new EphemeralZooKeeperGlobalVariable(c, "owner").set("c");
        EphemeralZooKeeperGlobalVariable seen = new EphemeralZooKeeperGlobalVariable(a, "owner");
        assertEquals("c", seen.getCurrentValue());
        // Closing c ends its session, so the value read through a is null right after.
        c.close();
        assertNull(seen.getCurrentValue());
    }

    @Test
    public void mapListenersSeeEntriesAndChanges() throws Exception {
        ZooKeeperGlobalMap map = new ZooKeeperGlobalMap(a, "settings");
        // Written before any listener exists; the listener must still report it.
        map.put("a/b", "1");
        final Map<String, String> seen = new ConcurrentHashMap<String, String>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        Closeable listener = new ZooKeeperGlobalMapListener(b, "settings", new GlobalMapListener() {
            @Override
            public void updated(String key, String value) {
                events.add(key + "=" + value);
                if (value == null) {
                    seen.remove(key);
                } else {
                    seen.put(key, value);
                }
            }
        });
        // The listener first reports entries already present, with a key containing "/" delivered
        // as the single key "a/b".
        assertEquals("a/b=1", events.poll(5, TimeUnit.SECONDS));
        map.put("c", "2");
        // Putting null removes the entry; the listener receives value null and drops the key from
        // seen.
        map.put("a/b", null);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s until both later updates have been applied, leaving exactly c=2 in seen.
        while (!(seen.size() == 1 && "2".equals(seen.get("c"))) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("2", seen.get("c"));
        assertFalse(seen.containsKey("a/b"));
        listener.close();
        map.close();
    }

    @Test
    public void membershipListsAndTellsMembers() throws Exception {
        ZooKeeperGlobalMembership ma = new ZooKeeperGlobalMembership(a);
        ZooKeeperGlobalMembership mb = new ZooKeeperGlobalMembership(b);
        // Added before mb listens, so listen must report it as "+node1".
        ma.add("indexers", "node1");
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        mb.listen("indexers", new MembershipListener() {
            @Override
            public void added(String name) {
                events.add("+" + name);
            }

            @Override
            public void removed(String name) {
                events.add("-" + name);
            }
        });
        assertEquals("+node1", events.poll(5, TimeUnit.SECONDS));
        mb.add("indexers", "node2");
        assertEquals("+node2", events.poll(5, TimeUnit.SECONDS));
        // Each client sees members added by the other; the assertion expects node1 before node2.
        assertEquals(Arrays.asList("node1", "node2"), ma.listMembers("indexers"));
        // Closing ma takes node1 out of the group, which mb reports as "-node1".
        ma.close();
        assertEquals("-node1", events.poll(5, TimeUnit.SECONDS));
        mb.close();
    }

    @Test
    public void lockIsHeldByOneProcessAtATime() throws Exception {
        // Both locks use the same name through different clients; the third argument is passed as
        // null.
        final ExclusiveZooKeeperLock la = new ExclusiveZooKeeperLock(a, "dynamicPersistLock", null);
        final ExclusiveZooKeeperLock lb = new ExclusiveZooKeeperLock(b, "dynamicPersistLock", null);
        assertTrue(la.tryLock());
        // tryLock without a timeout fails at once while la holds the lock.
        assertFalse(lb.tryLock());
        la.unlock();
        // The timed form waits up to one second and succeeds because la has released the lock.
        assertTrue(lb.tryLock(1, TimeUnit.SECONDS));
        lb.unlock();
    }

    @Test
    public void electionHasOneMasterAndHandsOver() throws Exception {
        final BlockingQueue<String> masters = new LinkedBlockingQueue<String>();
        final Map<String, Lock> locks = new ConcurrentHashMap<String, Lock>();
        final AtomicBoolean aWants = new AtomicBoolean(true);
        ZooKeeperMasterEngineElection ea = new ZooKeeperMasterEngineElection(a, "ft");
        ZooKeeperMasterEngineElection eb = new ZooKeeperMasterEngineElection(b, "ft");
        ea.registerMaster(engine("a", aWants, masters, locks));
        // a's engine answers true to canMasterAcquire, so a is elected and nowMaster stores its
        // lock and queues "a".
        assertEquals("a", masters.poll(10, TimeUnit.SECONDS));
        eb.registerMaster(engine("b", new AtomicBoolean(true), masters, locks));
        // For 1.5 s nothing may arrive: b does not take over and a does not lose mastery while a
        // holds the lock.
        assertNull(masters.poll(1500, TimeUnit.MILLISECONDS));
        // aWants is cleared before the lock is released, so a's canMasterAcquire answers false
        // from then on; b is then elected.
        aWants.set(false);
        locks.get("a").unlock();
        assertEquals("b", masters.poll(10, TimeUnit.SECONDS));
        eb.close();
        ea.close();
    }

    /**
     * Builds a MasterEngine that reads the flag at every canMasterAcquire call, records its lock
     * under its name and queues its name on nowMaster, and queues "lost " plus its name on
     * notMaster.
     */
    private static MasterEngine engine(final String name, final AtomicBoolean wants, final BlockingQueue<String> masters, final Map<String, Lock> locks) {
        return new MasterEngine() {
            @Override
            public boolean canMasterAcquire(String version) {
                return wants.get();
            }

            @Override
            public void nowMaster(Lock lock, String version) {
                locks.put(name, lock);
                masters.add(name);
            }

            @Override
            public void notMaster() {
                masters.add("lost " + name);
            }
        };
    }
}
