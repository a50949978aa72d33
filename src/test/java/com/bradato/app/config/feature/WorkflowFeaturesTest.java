/*
 * Starts one node from an inline project, feeds document 1 through the indexer workflow in setup,
 * and keeps the search response that finds it for several tests. The project's features change
 * that workflow and the service order and add tokenizers; the small Setter, Splitter, Stamp,
 * Starting and Matching classes are the components those features move, remove or use. Other tests
 * build a two-node Configuration in memory to check HandleMultinodeDispatch and ChooseLocalSubflow
 * without a running node, and the last ones feed further documents through the choosing and
 * splitting workflows of the started node.
 */
package com.bradato.app.config.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.Bradato;
import com.bradato.app.NodeStart;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.postprocessor.HandleMultinodeDispatch;
import com.bradato.app.config.global.LoadBalancingDistributionScheme;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.transformer.ChooseLocalSubflow;
import com.bradato.platform.tokenizer.TokenizerApi;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.DocumentOutputClient;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.sdk.server.component.configuration.ComponentNameAware;
import com.bradato.sdk.server.component.lifecycle.Startable;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.server.component.ingest.ChildDocumentPostProcessor;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;
import com.bradato.sdk.server.component.ingest.MultiOutputDocumentTransformer;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.sdk.token.TokenList;
import com.bradato.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The workflow-modifying and tokenizer features of a project, on a node with an index: a
 * component and a subflow inserted into the ingest workflow, a component removed, a service
 * reordered, the ingestion defaults, and the project's tokenizers used by the index and the
 * node's tokenizer service.
 */
public class WorkflowFeaturesTest {

    /** A user's document transformer: sets a field to a value. */
    public static class Setter implements DocumentModifyingTransformer {
        /**
         * The name of the field to set, given by the component's field property.
         */
        private String field;

        public void setField(String value) {
            field = value;
        }

        @Override
        public boolean processDocument(IngestDocument doc) {
            // Each Setter sets its field to yes, so tag and mark show which of them a document
            // passed through.
            doc.setField(field, "yes");
            // Returns false only when configured with the field drop, as the dropper component is.
            return !"drop".equals(field);
        }
    }

    /** A user's multi-output transformer: makes one document of each input. */
    public static class Splitter implements MultiOutputDocumentTransformer {
        @Override
        public void process(IngestDocument doc, DocumentOutputClient out) throws BradatoException {
            // One output per input, its id the input id plus "-1": input 3 gives 3-1.
            out.feed(new IngestDocument(doc.getId() + "-1"));
        }
    }

    /** A user's post-processor: gives each output its parent's id. */
    public static class Stamp implements ChildDocumentPostProcessor {
        @Override
        public void postProcess(IngestDocument parent, IngestDocument child) {
            // Copies the parent's id into the output's parent field.
            child.setField("parent", parent.getId());
        }
    }

    /** A user's service: tells when it starts. */
    public static class Starting implements PlatformService, Startable, ComponentNameAware {
        /**
         * Static, so the test can read the start order of both service instances, and synchronized
         * because the list is shared by every instance.
         */
        static final List<String> STARTED = Collections.synchronizedList(new ArrayList<String>());
        private String name;

        @Override
        public void setComponentName(String value) {
            name = value;
        }

        @Override
        public void startComponent() {
            // Names are appended in the order the components start.
            STARTED.add(name);
        }
    }

    /** A user's tokenizer: a token is a match of its pattern (a run of non-blanks by default). */
    public static class Matching implements Tokenizer {
        /**
         * By default "e-mail" is one token, since it has no blank.
         */
        private Pattern token = Pattern.compile("\\S+");

        public void setToken(String regex) {
            // The german tokenizer sets this to [a-z]+, which splits "e-mail" into e and mail.
            token = Pattern.compile(regex);
        }

        @Override
        public TokenList tokenize(SchemaField field, Locale locale, String text) {
            TokenList tokens = new TokenList();
            // Each match becomes a token with its start and end offsets in the text.
            for (Matcher m = token.matcher(text); m.find();) {
                tokens.add(m.group(), m.start(), m.end());
            }
            return tokens;
        }

        @Override
        public Tokenizer getIngestTokenizer(SchemaField field, Locale locale) {
            // The same instance serves ingest and query, so indexed and searched text are split
            // alike.
            return this;
        }

        @Override
        public Tokenizer getQueryTokenizer(SchemaField field, Locale locale) {
            return this;
        }
    }

    private static NodeStart node;
    private static QueryResponse found;

    @BeforeClass
    public static void startNodeAndFeed() throws Exception {
        String setter = Setter.class.getName();
        // The project inserts tagger first and the marks subflow after it, removes dropper, moves
        // services, and adds a default, a German and a multi-language tokenizer; the index
        // dispatches from indexer, choosing and splitting.
        node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
            + " xmlns:f='http://www.bradato.com/configuration/features/core'>\n"
            + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + (20000 + new Random().nextInt(40000)) + "'/></nodes>\n"
            + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
            + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
            + " </topology>\n"
            + " <features><f:index name='docs'><f:writer search='false'/><f:searchers rows='1'/>"
            + "<f:contentDispatchers><f:dispatcher/><f:dispatcher workflow='choosing'/><f:dispatcher workflow='splitting'/></f:contentDispatchers></f:index>\n"
            + "  <f:insertComponent name='tagging' workflow='indexer' component='tagger' position='first'/>\n"
            + "  <f:insertSubflow name='marking' workflow='indexer' subflow='marks' position='after' relativeComponent='tagger' dependsOn='tagging'/>\n"
            + "  <f:removeComponent name='undrop' workflow='indexer' component='dropper'/>\n"
            + "  <f:reorderService name='reorder' service='messageReceiver' startAfter='documentReceiver' dependsOn='ingestion'/>\n"
            + "  <f:reorderService name='later' service='alpha' startAfter='zeta'/>\n"
            + "  <f:reorderService name='unknown' service='zeta' startAfter='nosuch'/>\n" // skipped: errorIfMissing is unset
            + "  <f:tokenizer name='default' class='" + Matching.class.getName() + "'/>\n"
            + "  <f:tokenizer name='german' class='" + Matching.class.getName() + "' group='g' locales='de'><f:property name='token' value='[a-z]+'/></f:tokenizer>\n"
            + "  <f:multiLanguageTokenizer name='multi' group='g' fallbackTokenizer='default' fallbackLocale='en'/>\n"
            + " </features>\n"
            + " <components><component name='tagger' class='" + setter + "'><properties><property name='field' value='tag'/></properties></component>\n"
            + "  <component name='marker' class='" + setter + "'><properties><property name='field' value='mark'/></properties></component>\n"
            + "  <component name='dropper' class='" + setter + "'><properties><property name='field' value='drop'/></properties></component>\n"
            + "  <component name='chooser' class='" + ChooseLocalSubflow.class.getName() + "'><properties><list name='subflows'><entry value='marks'/></list></properties></component>\n"
            + "  <component name='splitter' class='" + Splitter.class.getName() + "'><properties><container-property name='childDocumentPostProcessor' reference='stamp'/></properties></component>\n"
            + "  <component name='alpha' class='" + Starting.class.getName() + "'/><component name='zeta' class='" + Starting.class.getName() + "'/></components>\n"
            + " <services><service name='alpha'/><service name='zeta'/></services>\n"
            + " <workflows><workflow name='indexer' type='ingest'><documentTransformer name='dropper'/></workflow>\n"
            + "  <workflow name='marks' type='ingest'><documentTransformer name='marker'/></workflow>\n"
            + "  <workflow name='choosing' type='ingest'><documentTransformer name='chooser'/></workflow>\n"
            + "  <workflow name='splitting' type='ingest'><documentTransformer name='splitter'/></workflow>\n"
            + "  <workflow name='searcher' type='query'/></workflows>\n"
            + " <beans><bean xmlns='http://www.springframework.org/schema/beans' id='stamp' class='" + Stamp.class.getName() + "'/></beans>\n"
            + " <schema name='default' defaultSearchField='content'><field name='*' type='STRING'/><field name='content' type='TEXT'/></schema>\n"
            + "</bradato>\n");
        // Only the word send is searched, so the find does not depend on how "e-mail" is
        // tokenized.
        found = feedAndFind("indexer", "1", "send an e-mail", "send");
    }

    /** Feeds one document through the ingest workflow, commits, and waits for a search to find it. */
    private static QueryResponse feedAndFind(String workflow, String id, String content, String word) throws Exception {
        ContentFeeder feeder = new ContentFeeder();
        feeder.setIngestWorkflowName(workflow);
        IngestDocument doc = new IngestDocument(id);
        doc.setField("content", content);
        feeder.feed(doc);
        // Waits up to 30 seconds for the feed, then commits so that the document can be searched.
        assertTrue(feeder.waitForCompletion(30000L));
        feeder.commit();
        QueryResponse response = search(word);
        // Searches again every 200 ms for up to 30 seconds while nothing is found; the last
        // response is returned even if it is still empty.
        for (long end = System.currentTimeMillis() + 30000L; response.getTotalRows() == 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(200L);
            response = search(word);
        }
        return response;
    }

    @AfterClass
    public static void stopNode() {
        // node is null if the start failed in setup.
        if (node != null) {
            node.close();
        }
    }

    private static QueryResponse search(String query) throws Exception {
        QueryRequest request = new QueryRequest(query);
        // Searches go through the searcher query workflow.
        request.setWorkflowQueue(new String[] { "searcher" });
        return ServiceFactory.getService(SearchClient.class).search(request);
    }

    @Test
    public void documentsPassTheComponentAndSubflowInsertedWhereTold() throws Exception {
        // tagger comes first and the marks subflow after it; dropper is gone, and the index's
        // dispatcher is last.
        assertEquals("[tagger, subflow-marks, docs-content-dispatcher]", node.getConfiguration().getWorkflow("indexer").getComponentNames().toString());
        // Both fields are yes, so tagger and the inserted subflow's marker each ran.
        assertEquals("yes yes", found.getDocuments().get(0).getFirstValue("tag") + " " + found.getDocuments().get(0).getFirstValue("mark"));
    }

    @Test
    public void theRemovedComponentDropsNothing() throws Exception {
        // One row means nothing dropped the document: the only stage that returns false was
        // removed.
        assertEquals(1, found.getTotalRows());
    }

    /**
     * The later feature makes alpha start after zeta; the unknown one is skipped.
     */
    @Test
    public void theServiceStartsAfterTheOneNamed() throws Exception {
        // the ingestion feature adds the message receiver before the document receiver
        assertEquals("[zeta, alpha, documentReceiver, messageReceiver, queryReceiver, log4j]", node.getConfiguration().getAdminWorkflow().getComponentNames().toString());
        // in that order, not by name
        assertEquals("[zeta, alpha]", Starting.STARTED.toString());
    }

    @Test
    public void theIngestionDefaultsApply() throws Exception {
        Configuration cfg = node.getConfiguration();
        // With no setting in the project, the limit on running connectors is 10.
        assertEquals(10, cfg.getMaxConcurrentRunningConnectors());
        assertEquals("[contentStoreCleaner, sink]", cfg.getWorkflow(cfg.getSinkUri()).getComponentNames().toString());
    }

    @Test
    public void theProjectTokenizerTokenizesTheIndexAndTheTokenizerService() throws Exception {
        // "e-mail" is one token: found as a whole, not by its part
        assertEquals(1, search("e-mail").getTotalRows());
        // mail alone is no token in the index, so nothing is found.
        assertEquals(0, search("mail").getTotalRows());
        // Given no field, the service uses the project's default tokenizer and returns the same
        // three tokens.
        assertEquals("send an e-mail", ServiceFactory.getService(TokenizerApi.class).tokenize(null, null, "send an e-mail").toString());
    }

    @Test
    public void theMultiLanguageTokenizerGivesTheTokenizerOfTheLocale() throws Exception {
        SchemaField field = new SchemaField("content", SchemaField.Type.TEXT);
        // The field names the multi-language tokenizer, which picks one of its group by locale.
        field.setProperty("index.tokenizer", "multi");
        TokenizerApi api = ServiceFactory.getService(TokenizerApi.class);
        // German uses the german tokenizer's [a-z]+, so "e-mail" splits; French has no tokenizer
        // in the group and falls back to default, which keeps "e-mail" whole.
        assertEquals("ein e mail", api.tokenize(field, Locale.GERMAN, "ein e-mail").toString());
        assertEquals("un e-mail", api.tokenize(field, Locale.FRENCH, "un e-mail").toString());
    }

    /** A configuration of two nodes: workflows run on node1, but "remote" on node2. */
    private static Configuration twoNodes() throws Exception {
        Configuration cfg = new Configuration("demo");
        Node one = new Node("node1", "127.0.0.1", 17000);
        Node two = new Node("node2", "127.0.0.1", 18000);
        cfg.getTopology().addNode(one);
        cfg.getTopology().addNode(two);
        // The default ingest node set holds only node1, while remote is placed on node2.
        cfg.getTopology().setDefaultIngestWorkflowNodeSet(new NodeSet("one", new Node[] { one }));
        cfg.getTopology().addWorkflowLocation(new WorkflowLocation("remote", Configuration.DEFAULT_DISTRIBUTION_SCHEME, new NodeSet("two", new Node[] { two })));
        // remote holds a single marker stage.
        cfg.addWorkflow("remote").add("marker");
        return cfg;
    }

    @Test
    public void aSubflowCalledOnAnotherNodeReturnsToACallerProcessedBefore() throws Exception {
        Configuration cfg = twoNodes();
        Workflow caller = cfg.addWorkflow("caller");
        caller.add("middle", StageType.SUBFLOW);
        caller.add("tagger");
        Workflow middle = cfg.addWorkflow("middle");
        middle.add("marker");
        middle.add("remote", StageType.SUBFLOW);
        PsbApplicationContext ctx = new PsbApplicationContext(null);
        // The default distribution scheme, used by remote's location, is given as a bean in the
        // context that the configuration reads.
        ctx.registerProgrammaticBeanViaDefinition(Configuration.DEFAULT_DISTRIBUTION_SCHEME, new LoadBalancingDistributionScheme());
        ctx.refresh();
        cfg.setApplicationContext(ctx);
        // The configuration is changed as node1 sees it.
        new HandleMultinodeDispatch().modify(cfg, cfg.getTopology().getNode("node1"));
        // "caller" calls "middle" locally and goes on with "tagger", so "remote" must send back to "middle"
        assertEquals("[subflow-middle, tagger]", caller.getComponentNames().toString());
        // In middle, the remote subflow stage becomes amend, distribute and join components named
        // for remote, so the document comes back to middle and caller goes on with tagger.
        assertEquals("[marker, middle-amend-for-remote-1, middle-distribute-to-remote-1, middle-join-from-remote-1]", middle.getComponentNames().toString());
    }

    @Test
    public void aSubflowChoiceWithNoneOnThisNodeIsAddressedWhereItRuns() throws Exception {
        Configuration cfg = twoNodes();
        Bradato bradato = Mockito.mock(Bradato.class);
        // The mocked node returns the two-node configuration.
        Mockito.when(bradato.getConfiguration()).thenReturn(cfg);
        ChooseLocalSubflow chooser = new ChooseLocalSubflow();
        chooser.setSubflows(Collections.singletonList("remote"));
        chooser.updateRuntimeConfiguration(cfg);
        // this node (node1) with that configuration, on this thread only
        try (MockedStatic<Bradato> instance = Mockito.mockStatic(Bradato.class)) {
            instance.when(Bradato::getInstance).thenReturn(bradato);
            // getInstance returns the mock only inside this block and on this thread.
            chooser.allLocalInstancesStarted();
        }
        // No chosen subflow runs on node1, so the choice is addressed to the node where remote
        // runs.
        assertEquals("node://remote", chooser.getSubflow());
    }

    @Test
    public void aSubflowChoiceRunsTheSubflowOnThisNode() throws Exception {
        // marks runs on this node, so the chosen document comes back with mark set to yes.
        QueryResponse chosen = feedAndFind("choosing", "2", "chosen", "chosen");
        assertEquals("yes", String.valueOf(chosen.getDocuments().get(0).getFirstValue("mark")));
    }

    @Test
    public void aDocumentThatAMultiOutputTransformerReplacesCompletes() throws Exception {
        // feedAndFind waits for the feed to complete
        SearchDocument output = feedAndFind("splitting", "3", "split", "split").getDocuments().get(0);
        // The found document is the output 3-1, the one that replaced input 3.
        assertEquals("3-1", output.getId());
        // the post-processor gave the output its parent's id
        assertEquals("3", String.valueOf(output.getFirstValue("parent")));
    }
}
