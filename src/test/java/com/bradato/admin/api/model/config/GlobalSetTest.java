/*
 * Checks shared global state on one node. GlobalSet runs over a proxy ConfigurationManager whose
 * only backing is one SingleNodeGlobalMap in a temporary directory. SingleNodeGlobalMembership
 * instances share a group through a common map, and NonBlockingGlobalMembership passes adds and
 * removes on to its listener. Each test records events as "+name" or "-name" strings, so the order
 * of the asserted lists is the order in which the events were heard.
 */
package com.bradato.admin.api.model.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.app.config.feature.serversdk.global.NonBlockingGlobalMembership;
import com.bradato.sdk.server.global.GlobalMapListener;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * A global set is shared by every instance of its name, and tells its listener of changes.
 */
public class GlobalSetTest {

    /** A manager whose only shared state is one single-node global map. */
    private static ConfigurationManager manager(final File dir) {
        // The map lives in a one-element array so that the anonymous handler can create it lazily,
        // since a captured local cannot be reassigned.
        final SingleNodeGlobalMap[] map = new SingleNodeGlobalMap[1];
        return (ConfigurationManager) Proxy.newProxyInstance(GlobalSetTest.class.getClassLoader(),
            new Class<?>[] {ConfigurationManager.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method m, Object[] args) {
                    // The map is made on the first call of any method, named by that call's first
                    // argument, and every later call reuses it whatever name it passes.
                    if (map[0] == null) {
                        map[0] = new SingleNodeGlobalMap(dir, (String) args[0]);
                    }
                    // Only two methods are answered; any other call throws
                    // UnsupportedOperationException, so the test fails if GlobalSet starts to need
                    // more of the manager.
                    if (m.getName().equals("createGlobalMap")) {
                        return map[0];
                    }
                    if (m.getName().equals("addGlobalMapListener")) {
                        // The listener is the second argument, and whatever listen returns goes
                        // back to the caller.
                        return map[0].listen((GlobalMapListener) args[1]);
                    }
                    throw new UnsupportedOperationException(m.getName());
                }
            });
    }

    private static final class Recorder implements MembershipListener {
        final List<String> events = new ArrayList<String>();

        @Override
        public void added(String name) {
            events.add("+" + name);
        }

        @Override
        public void removed(String name) {
            events.add("-" + name);
        }
    }

    @Test
    public void instancesShareValuesAndReportChanges() throws Exception {
        File dir = Files.createTempDirectory("globalset").toFile();
        try {
            ConfigurationManager mgr = manager(dir);
            Recorder first = new Recorder();
            GlobalSet a = GlobalSet.create(mgr, "engines", first);
            assertTrue(a.add("e1"));
            // Adding a value that is already present reports false.
            assertFalse(a.add("e1"));

            Recorder second = new Recorder();
            GlobalSet b = GlobalSet.create(mgr, "engines", second);
            // a new instance is told of the values already there
            assertEquals("[+e1]", second.events.toString());
            assertTrue(b.contains("e1"));

            assertTrue(b.remove("e1"));
            // The removal made through b is seen by a, because both read the same map.
            assertFalse(a.contains("e1"));
            assertFalse(b.remove("e1"));
            // The first listener hears its own add and also the remove made through the other
            // instance.
            assertEquals("[+e1, -e1]", first.events.toString());

            a.close();
            b.add("e2");
            // Once a is closed, its listener hears nothing more: b's add of e2 leaves the recorded
            // events unchanged.
            assertEquals("[+e1, -e1]", first.events.toString());
            assertTrue(b.iterator().hasNext());
            b.close();
        } finally {
            FileUtils.deleteDirectory(dir);
        }
    }

    @Test
    public void singleNodeMembershipIsSharedByItsInstances() {
        // Both memberships are given the same map, so a group joined through one is listed by the
        // other.
        Map<String, NonDynamicConfigurationManager.Membership> shared = new HashMap<String, NonDynamicConfigurationManager.Membership>();
        SingleNodeGlobalMembership a = new SingleNodeGlobalMembership(shared);
        SingleNodeGlobalMembership b = new SingleNodeGlobalMembership(shared);
        a.add("indexers", "node1");
        Recorder heard = new Recorder();
        // Listening reports the members already present, as the first recorded event, +node1,
        // shows.
        b.listen("indexers", heard);
        b.add("indexers", "node2");
        // each instance lists the whole group, newest first
        assertEquals(Arrays.asList("node2", "node1"), a.listMembers("indexers"));
        a.close();
        // Closing a takes out the member it added; b's listener hears this as -node1.
        assertEquals(Arrays.asList("node2"), b.listMembers("indexers"));
        // the listener, registered last, hears nothing once unlistened
        b.unlisten("indexers", heard);
        b.remove("indexers", "node2");
        // node2's removal is missing because the listener was removed before it.
        assertEquals("[+node1, +node2, -node1]", heard.events.toString());
    }

    @Test
    public void nonBlockingMembershipTellsItsListenerOfAddsAndRemoves() throws Exception {
        // A blocking queue polled with a five-second timeout, so events are caught even when they
        // arrive on another thread.
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        NonBlockingGlobalMembership gm = new NonBlockingGlobalMembership("indexers",
            new SingleNodeGlobalMembership(new HashMap<String, NonDynamicConfigurationManager.Membership>()));
        try {
            gm.listen(new com.bradato.sdk.server.global.MembershipListener() {
                @Override
                public void added(String name) {
                    events.add("+" + name);
                }

                @Override
                public void removed(String name) {
                    events.add("-" + name);
                }
            });
            gm.add("node1");
            gm.remove("node1");
            // Events come in the order of the calls: the add, then the remove.
            assertEquals("+node1", events.poll(5, TimeUnit.SECONDS));
            assertEquals("-node1", events.poll(5, TimeUnit.SECONDS));
        } finally {
            gm.close();
        }
    }
}
