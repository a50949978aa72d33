/*
 * Tests group membership and the parsing of four-letter-word replies against an in-process
 * ZooKeeper test server. Each test gets a fresh server and two separate clients scoped to the same
 * namespace, so two GroupMember instances on different connections watch the same member path. The
 * membership test records listener callbacks as names prefixed with "+", "-" or "~" in a queue. It
 * polls that queue with timeouts because notifications arrive asynchronously. The other tests send
 * SRVR, CONF and ENVI through FourLetterWord and check the key/value maps that come back.
 */
package com.bradato.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bradato.service.CuratorHelper;
import com.bradato.zoo.FourLetterWord;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GroupMemberTest {

    private TestingServer server;
    /**
     * ra and rb are separate root clients, so each member has its own connection; a and b are
     * namespaced views over them.
     */
    private CuratorFramework ra;
    private CuratorFramework rb;
    private CuratorFramework a;
    private CuratorFramework b;

    @Before
    public void setUp() throws Exception {
        // The argument true starts the server at once, so its connect string is usable straight
        // away.
        server = new TestingServer(true);
        ra = CuratorHelper.newClient(server.getConnectString());
        rb = CuratorHelper.newClient(server.getConnectString());
        // Both views prefix every path with the same namespace, so "/nodes/live-nodes" names the
        // same node for both members.
        a = ra.usingNamespace("bradato/projects/gm");
        b = rb.usingNamespace("bradato/projects/gm");
    }

    @After
    public void tearDown() throws Exception {
        // Only the root clients are closed, because the namespaced views share their connections.
        ra.close();
        rb.close();
        server.close();
    }

    @Test
    public void membersSeeEachOtherComeAndGo() throws Exception {
        GroupMember one = new GroupMember(a, "/nodes/live-nodes", "node1");
        // node1 starts before the listener is attached, so its own arrival may or may not reach
        // the queue.
        one.start();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        one.addGroupMemberListener(new GroupMember.GroupMemberListener() {
            @Override
            public void groupMemberAdded(String member, byte[] payload) {
                events.add("+" + member);
            }

            @Override
            public void groupMemberRemoved(String member, byte[] payload) {
                events.add("-" + member);
            }

            @Override
            public void groupMemberUpdated(String member, byte[] payload) {
                events.add("~" + member);
            }
        });
        GroupMember two = new GroupMember(b, "/nodes/live-nodes", "node2");
        two.start();
        // If node1's own registration was delivered, it is skipped, so the assertion depends only
        // on node2's arrival.
        String first = events.poll(5, TimeUnit.SECONDS);
        if ("+node1".equals(first)) {
            first = events.poll(5, TimeUnit.SECONDS);
        }
        assertEquals("+node2", first);
        // two's view can lag behind the server, so this loop re-reads it every 20 ms for up to 5 s
        // until both members appear.
        Map<String, byte[]> members = two.getCurrentMembers();
        long end = System.currentTimeMillis() + 5000;
        while (members.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            members = two.getCurrentMembers();
        }
        // The TreeSet sorts the member names, so the expected string does not depend on map order.
        assertEquals("[node1, node2]", new TreeSet<String>(members.keySet()).toString());
        // Closing two removes its member node, and one's listener reports that removal as
        // "-node2".
        two.close();
        assertEquals("-node2", events.poll(5, TimeUnit.SECONDS));
        one.close();
    }

    @Test
    public void fourLetterWordsAnswerAsAMap() {
        Map<String, String> srvr = FourLetterWord.execute(server.getConnectString(), FourLetterWord.Word.SRVR);
        assertNotNull(srvr);
        assertNotNull(srvr.get("node count"));
        // The latency value has the form min/avg/max, so splitting on "/" gives three parts.
        assertEquals(3, srvr.get("latency min/avg/max").split("/").length);
        // Nothing is expected to listen on loopback port 1; the test expects null here rather than
        // an exception.
        assertNull(FourLetterWord.execute("127.0.0.1:1", FourLetterWord.Word.SRVR));
    }

    @Test
    public void confAnswersKeysAndValues() {
        // conf and envi answer key=value lines; envi's values may hold colons, as a class path does
        Map<String, String> conf = FourLetterWord.execute(server.getConnectString(), FourLetterWord.Word.CONF);
        assertNotNull(conf);
        // The port the test server reports must match the clientport value in its configuration,
        // as a decimal string.
        assertEquals(String.valueOf(server.getPort()), conf.get("clientport"));
        Map<String, String> envi = FourLetterWord.execute(server.getConnectString(), FourLetterWord.Word.ENVI);
        // The TestingServer runs inside this JVM, so the class path it reports equals this
        // process's class path.
        assertEquals(System.getProperty("java.class.path"), envi.get("java.class.path"));
    }
}
