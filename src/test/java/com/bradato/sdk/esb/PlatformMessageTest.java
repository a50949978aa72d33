/*
 * Checks message types and their helpers. A DocumentList must keep its id, grouped id, workflow
 * queue, properties, metadata and fields across Java serialization, and a clone must get its own
 * queue, properties and id but no history. The tests also cover typed property reads of stored
 * text, how message ids and grouped ids make children and sort, and how a workflow queue takes a
 * branch and a joiner. Further checks cover CGI query string parsing, domain suffixes added and
 * parsed back, ports derived from a base port, and a message list that sums and clones its
 * messages.
 */
package com.bradato.sdk.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Test;

public class PlatformMessageTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T obj) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(obj);
        out.close();
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void documentListKeepsItsContentsAcrossSerialization() throws Exception {
        UUID client = UUID.randomUUID();
        // The two workflow names form the list's workflow queue, which reads back below as
        // "ingest,index".
        DocumentList docs = new DocumentList(client, "ingest", "index");
        IngestDocument doc = new IngestDocument("doc1");
        doc.setField("title", "hello");
        doc.setField("size", 42);
        docs.add(doc);
        // Each kind of state is set before the round trip so the asserts below can check it comes
        // through.
        docs.setMessageId(new MessageId(7));
        docs.setGroupedMessageId(new GroupedMessageId("group", new int[] {1, 2}));
        docs.setProperty("join.component", "joiner");
        docs.getMetadata().setRequestIp("127.0.0.1");
        docs.getWorkflowQueue().setRouteImmediately(true);

        DocumentList copy = roundTrip(docs);

        assertEquals(client, copy.getClientId());
        assertEquals("7", copy.getMessageId().toString());
        assertEquals("group", copy.getGroupedMessageId().getGroupId());
        assertTrue(Arrays.equals(new int[] {1, 2}, copy.getGroupedMessageId().getParts()));
        assertEquals("ingest,index", copy.getWorkflowQueue().toString());
        assertTrue(copy.getWorkflowQueue().isRouteImmediately());
        assertEquals("joiner", copy.getProperty("join.component"));
        assertEquals("127.0.0.1", copy.getMetadata().getRequestIp());
        assertEquals(1, copy.size());
        assertEquals("hello", copy.get(0).getFirstValue("title").stringValue());
        assertEquals(42, copy.get(0).getFirstValue("size").intValue());
    }

    @Test
    public void cloneHasItsOwnQueuePropertiesAndIdButNoHistory() {
        StringMessage msg = new StringMessage("x");
        msg.setMessageId(new MessageId(3));
        msg.getWorkflowQueue(true).append("wf1");
        msg.setProperty("p", "v");
        msg.addMessageHistory(new MessageHistory("node1", "comp", 1L, 2L));

        // The clone is changed in its queue, a property and its id's child count, and the original
        // must not see any of it.
        PlatformMessage dup = msg.clone();
        dup.getWorkflowQueue().prepend("branch");
        dup.setProperty("p", "changed");
        dup.getMessageId().addChild();

        assertEquals("wf1", msg.getWorkflowQueue().toString());
        assertEquals("v", msg.getProperty("p"));
        assertEquals(0, msg.getMessageId().getNumberOfChildren());
        // History is not copied, so the clone starts with none while the original keeps its one
        // entry.
        assertTrue(dup.getMessageHistory().isEmpty());
        assertEquals(1, msg.getMessageHistory().size());
    }

    @Test
    public void setWorkflowQueueCopiesTheSharedQueue() {
        WorkflowQueue shared = new WorkflowQueue("a", "b");
        StringMessage msg = new StringMessage("x");
        // The message keeps its own copy, so appending the joiner grows it to 3 while the shared
        // queue stays at 2.
        msg.setWorkflowQueue(shared);
        msg.getWorkflowQueue().append("joiner");
        assertEquals(2, shared.size());
        assertEquals(3, msg.getWorkflowQueue().size());
    }

    @Test
    public void propertiesStoredAsTextAreReadAsTheDefaultsType() {
        StringMessage msg = new StringMessage("x");
        msg.setProperty("synchronous", "true");
        msg.setProperty("count", "12");
        // A value stored as text is converted to the type of the default: "true" to Boolean and
        // "12" to Integer.
        assertEquals(Boolean.TRUE, msg.getProperty("synchronous", false));
        assertEquals(Integer.valueOf(12), msg.getProperty("count", 0));
        assertEquals("dflt", msg.getProperty("missing", "dflt"));
        // The cast picks the String overload so null can serve as the default.
        assertNull(msg.getProperty("missing", (String) null));
        // Metadata properties follow the same rule, giving back the default when absent.
        assertEquals(Integer.valueOf(5), msg.getMetadata().getProperty(".ftRetryCount", 5));
    }

    @Test
    public void childIdsCountTheirParentsChildrenAndSortAfterIt() {
        MessageId parent = new MessageId(4);
        // Each addChild numbers the next child of the parent, giving 4.1 and 4.2, and raises the
        // parent's child count.
        MessageId first = parent.addChild();
        MessageId second = parent.addChild();
        assertEquals(2, parent.getNumberOfChildren());
        assertEquals("4.1", first.toString());
        assertEquals("4.2", second.toString());

        TreeMap<MessageId, String> order = new TreeMap<MessageId, String>();
        order.put(second, "second");
        order.put(new MessageId(5), "next");
        order.put(parent, "parent");
        order.put(first, "first");
        // The order is 4, 4.1, 4.2, 5: children sort after their parent and before the next id,
        // whatever the insertion order.
        assertEquals(Arrays.asList("parent", "first", "second", "next"), Arrays.asList(order.values().toArray()));

        GroupedMessageId group = new GroupedMessageId("g");
        // A child of a grouped id keeps the group id; here its parts are 1 and 1.
        GroupedMessageId child = group.addChild();
        assertEquals("g", child.getGroupId());
        assertTrue(Arrays.equals(new int[] {1, 1}, child.getParts()));
    }

    @Test
    public void groupedListPutsAnotherMessageIntoItsGroup() {
        DocumentList parent = new DocumentList(UUID.randomUUID());
        parent.setGroupedMessageId(new GroupedMessageId("g"));
        DocumentList other = new DocumentList(parent.getClientId());
        // The other list takes the parent's group id, and the parent's grouped id counts it as a
        // child.
        parent.addMessageToGroup(other);
        assertEquals("g", other.getGroupedMessageId().getGroupId());
        assertEquals(1, parent.getGroupedMessageId().getNumberOfChildren());
        // A list built with only a client id has no workflow queue.
        assertNull(new DocumentList(UUID.randomUUID()).getWorkflowQueue());
    }

    @Test
    public void workflowQueueInsertsTheJoinerAfterAPrependedBranch() {
        // As the document router does: remember the size, prepend the branch, put the joiner after it.
        WorkflowQueue queue = new WorkflowQueue("rest");
        int orig = queue.size();
        queue.prepend(new WorkflowQueue("b1", "b2"));
        // orig is 1 and the size after prepending is 3, so the joiner goes in at index 2, between
        // the branch and rest.
        queue.insert("joiner", queue.size() - orig);
        assertEquals("b1,b2,joiner,rest", queue.toString());
        assertEquals("b1", queue.removeFirst());
        // Queues compare equal by their names in order.
        assertEquals(new WorkflowQueue("b2", "joiner", "rest"), queue);
        // An empty queue gives null instead of throwing.
        assertNull(new WorkflowQueue().getFirst());
        assertNull(new WorkflowQueue().removeFirst());
    }

    @Test
    public void cgiRequestDecodesItsQueryStringAndWorkflows() throws Exception {
        CgiRequest cgi = new CgiRequest(null);
        // workflows is given twice, once as a comma list with an encoded space; q holds an encoded
        // ampersand, and flag has no value.
        cgi.setCgiParameters("method=commit&workflows=ingest,%20index&workflows=last&q=a%26b&flag", "utf-8");
        assertEquals("commit", cgi.getCgiParameter("method"));
        // %26 decodes to & inside the value, so it does not split q.
        assertEquals("a&b", cgi.getCgiParameter("q"));
        assertEquals("", cgi.getCgiParameter("flag"));
        assertEquals("simple", cgi.getCgiParameter("query.type", "simple"));
        // Both workflows values are joined in order, and the space before index is dropped.
        assertEquals(new WorkflowQueue("ingest", "index", "last"), cgi.getCgiWorkflowQueue());
        // An absent workflow parameter gives an empty list.
        assertEquals(0, cgi.getCgiWorkflows("query.workflows").size());
    }

    @Test
    public void domainSuffixesAreParsedBack() {
        MessageDomainManager mgr = MessageDomainManager.instance;
        String uri = mgr.addDomainSuffix("bulk", "ingest.splitter");
        // Parsing gives back the domain and the name as two parts.
        assertEquals(Arrays.asList("bulk", "ingest.splitter"), Arrays.asList(mgr.parseUri(uri)));
        assertEquals("ingest", mgr.addDomainSuffix(null, "ingest"));
        // Without a domain the name is left as it is, and parsing it gives a null domain.
        assertEquals(Arrays.asList(null, "ingest"), Arrays.asList(mgr.parseUri("ingest")));

        StringMessage msg = new StringMessage("x");
        // A message has no domain until the domain property is set.
        assertNull(mgr.getMessageDomain(msg));
        msg.setProperty(MessageDomainManager.MESSAGE_DOMAIN_PROPERTY, "bulk");
        assertEquals("bulk", mgr.getMessageDomain(msg));
    }

    @Test
    public void portsAreOffsetsFromTheBasePort() {
        // 17000 plus the receiver offset gives 17001, so that offset is 1.
        assertEquals(17001, DefaultEndpoints.getPort(17000, DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET));
        assertEquals("admin.port.offset", DefaultEndpoints.Ports.ADMIN_PORT_OFFSET.getPropertyName());
        // Admin and webapps offsets differ, so on one base their ports differ too.
        assertFalse(DefaultEndpoints.Ports.ADMIN_PORT_OFFSET.getOffset() == DefaultEndpoints.Ports.WEBAPPS_PORT_OFFSET.getOffset());
    }

    @Test
    public void messageListSumsTheSizesOfItsMessages() {
        StringMessage a = new StringMessage("aaaa");
        StringMessage b = new StringMessage("bb");
        MessageList list = new MessageList(null, a, b);
        assertEquals(2, list.size());
        // The list's estimate is more than the sum of its two messages' estimates.
        assertTrue(list.getEstimatedSize() > a.getEstimatedSize() + b.getEstimatedSize());
        MessageList copy = list.clone();
        // The clone holds copies of the messages, not the same objects.
        assertNotSame(list.get(0), copy.get(0));
    }
}
