/*
 * Runs index writer and reader services against an embedded ZooKeeper server, as the launcher's
 * command line would start them. They are fed and queried through content and query dispatchers
 * built from the index model that a deploy published. Each test gets a fresh home directory,
 * changed system properties and its own ZooKeeper server in setUp. tearDown joins the service
 * threads and then resets the platform's project name and the static Curator connection. It then
 * closes the server, restores the properties and deletes the directory. Services run on daemon
 * threads kept in threads, and search retries until the expected row count shows up.
 */
package com.bradato.platform.engine.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.app.NodeStart;
import com.bradato.app.config.LicenseUtils;
import com.bradato.app.config.zookeeper.DeployProject;
import com.bradato.commandline.AieMain;
import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.app.config.zookeeper.ZooKeeperSchemaRepository;
import com.bradato.app.config.zookeeper.ZookeeperSecurityInfo;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.ContentDispatcher;
import com.bradato.platform.engine.EngineClient;
import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.IndexStatusRequest;
import com.bradato.platform.engine.ObjectRequest;
import com.bradato.platform.engine.QueryDispatcher;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexProcessError;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * The index-process job: a writer and a reader started as AieIndexLauncher starts them, from the
 * Index model published in ZooKeeper, fed and queried through the dispatchers a node would use.
 */
public class AieIndexLauncherTest {

    /** The project's file: an index, and a schema whose default search field is a TEXT field. */
    private static final String PROJECT = "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'>"
        + "<features><f:index xmlns:f='http://www.bradato.com/configuration/features/core' name='docs'>"
        + "<f:storage class='fs'/><f:writer search='false'/><f:searchers rows='1'/></f:index></features>"
        + "<schema name='default' defaultSearchField='content'><field name='*' type='STRING'/>"
        + "<field name='title' type='STRING'/><field name='content' type='TEXT'/></schema></bradato>";

    /**
     * Copy of the system properties taken before setUp changes the home and log directory
     * properties; tearDown restores it wholesale, so later tests see none of this test's settings.
     */
    private Properties saved;
    /**
     * Temporary home holding the logs, the ZooKeeper data and the deployed project files; deleted
     * in tearDown.
     */
    private File home;
    private TestingServer zk;
    /**
     * Threads running the started services; tearDown and the deploy test join each for at most 30
     * seconds.
     */
    private final List<Thread> threads = new ArrayList<Thread>();

    @Before
    public void setUp() throws Exception {
        saved = (Properties) System.getProperties().clone();
        home = Files.createTempDirectory("aie-index").toFile();
        System.setProperty("bradato.home", home.getPath());
        System.setProperty("log.directory", new File(home, "logs").getPath());
        // Port -1 lets Curator pick a free port, and the last argument starts the server at once.
        zk = new TestingServer(-1, new File(home, "zk"), true);
    }

    @After
    public void tearDown() throws Exception {
        // Service threads get up to 30 seconds each to end before the static Curator connection
        // and the server they use are closed.
        for (Thread t : threads) {
            t.join(30000);
        }
        // Platform and CuratorHelper keep static state; resetting it here keeps one test's project
        // and connection from leaking into the next.
        Platform.instance.setProjectName(null);
        CuratorHelper.close();
        CuratorHelper.setConnectionInfo(null);
        // The null checks cover a setUp that failed part way.
        if (zk != null) {
            zk.close();
        }
        if (saved != null) {
            System.setProperties(saved);
        }
        if (home != null) {
            FileUtils.deleteQuietly(home);
        }
    }

    /** Builds and runs the service as AieIndexLauncher.runMain does, on a thread of its own. */
    private IndexService start(String index, boolean writer) throws Exception {
        IndexService service = AieIndexLauncher.createService(index, writer, -1);
        // Security info is set before the thread starts; the thread is a daemon, so a service
        // whose run never returns cannot keep the JVM alive.
        service.setSecurityInfo(ZookeeperSecurityInfo.getSecurityInfo());
        Thread t = new Thread(service, writer ? "writer" : "reader");
        t.setDaemon(true);
        t.start();
        threads.add(t);
        // Blocks until the service reports startup; the assertion then requires exit code 0.
        service.waitForStartup();
        assertEquals(0, service.getExitCode());
        return service;
    }

    /**
     * Repeats the query every 100 ms until it returns exactly hits rows or 10 seconds pass. Past
     * the deadline it returns the last response, so the caller's assertion reports the wrong
     * count. A BradatoException is retried before the deadline and rethrown after it. For example,
     * a fox search sent before the reader opened the second commit still counts d3 and is asked
     * again.
     */
    private static QueryResponse search(QueryDispatcher query, QueryRequest request, long hits) throws Exception {
        // the reader opens the writer's commit, and the dispatcher learns of the reader, a moment later
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                // A new response object wraps the request on each attempt, so nothing from a
                // failed try carries over.
                QueryResponse response = query.processQueryResponse(new QueryResponse(request));
                if (response.getTotalRows() == hits || System.currentTimeMillis() > end) {
                    return response;
                }
            } catch (BradatoException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            Thread.sleep(100);
        }
    }

    private static IngestDocument doc(String id, String title, String content) {
        IngestDocument doc = new IngestDocument(id);
        doc.setField("title", title);
        doc.setField("content", content);
        return doc;
    }

    private static String get(String url) throws Exception {
        // Issues a GET, requires status 200 and returns the body read as UTF-8; try-with-resources
        // closes the stream.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            assertEquals(200, c.getResponseCode());
            return IOUtils.toString(in, "UTF-8");
        }
    }

    @Test
    public void commandLinesWithoutARoleOrWithABadPortAreRefused() throws Exception {
        // Arguments shared by the three calls below, which differ only in the role and the extra
        // flags appended by concat.
        String[] common = { "-z", zk.getConnectString(), "-p", "p1", "-e", "default", "-i", "docs" };
        try {
            // Without -writer or -reader, runMain throws with STARTUP_FAILED instead of returning
            // an exit code.
            AieIndexLauncher.runMain(common);
            fail("-writer or -reader is required");
        } catch (BradatoException e) {
            assertEquals(IndexProcessError.STARTUP_FAILED, e.getErrorCode());
        }
        try {
            // -yp must be a number, so x is rejected with INVALID_PARAMETER.
            AieIndexLauncher.runMain(concat(common, "-reader", "-yp", "x"));
            fail("the profiler port must be a number");
        } catch (BradatoException e) {
            assertEquals(IndexProcessError.INVALID_PARAMETER, e.getErrorCode());
        }
        // Once a role is given, the same arguments make runMain return 0.
        assertEquals(0, AieIndexLauncher.runMain(concat(common, "-writer", "-v")));
    }

    private static String[] concat(String[] a, String... b) {
        // copyOf pads the first array with nulls to the combined length, and arraycopy fills the
        // tail; common's 8 items plus -reader, -yp and x give 11.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void aDeployedProjectIsIndexedUpdatedAndQueried() throws Throwable {
        // the project's file and properties (index processes run clustered) deployed by the
        // deploy tool as AieMain runs it, behind the licence check
        File project = new File(home, "p1/conf/p1.xml");
        FileUtils.writeStringToFile(project, PROJECT, "UTF-8");
        File properties = new File(home, "p1/conf/bradato.properties");
        FileUtils.writeStringToFile(properties, "platform.mode=Clustered\n", "UTF-8");
        // The static licence stub exists only inside this try block; the deploy passes both files
        // with -f and must return exit code 0.
        try (MockedStatic<LicenseUtils> licence = NodeStart.stubLicenceCheck()) {
            assertEquals(0, new AieMain().execute(new String[] { DeployProject.class.getName(),
                "-z", zk.getConnectString(), "-n", "p1", "-f", project.getPath(), "-f", properties.getPath(), "-a" }));
        }
        // Reads the deployed project back through ZooKeeper; the Clustered mode asserted next
        // matches the properties file deployed above.
        AieIndexLauncher.initializeEnvironment(zk.getConnectString(), "p1", "default", -1);
        assertEquals(Platform.Mode.Clustered, Platform.instance.mode());

        try {
            // Refused before any thread is created, since docs is the only index the deployed
            // project defines.
            AieIndexLauncher.createService("nope", true, -1);
            fail("an index that is not published must be refused");
        } catch (BradatoException e) {
            assertEquals(IndexProcessError.MISSING_INDEX, e.getErrorCode());
        }

        // Writer first, then reader; start blocks until each has started with exit code 0.
        IndexService writer = start("docs", true);
        IndexService reader = start("docs", false);
        EngineClient client = new EngineClient();
        // afterPropertiesSet initialises the client as Spring would; destroy in the finally block
        // releases it.
        client.afterPropertiesSet();
        try {
            IndexFeature feature = new IndexFeature();
            // The feature is configured from the published docs model and the ZooKeeper schema,
            // the same model the services were started from.
            feature.configure(new ZooKeeperSchemaRepository(), ZooKeeperRepository.getIndexRepository().get("docs"));

            ContentDispatcher content = feature.getContentDispatchers().get(0).createDispatcher(feature.getPartitionSet());
            content.setClient(client);
            content.startComponent();
            DocumentList docs = new DocumentList();
            docs.add(doc("d1", "hello", "The quick brown fox"));
            docs.add(doc("d2", "world", "A lazy dog"));
            docs.add(doc("d3", "hello", "Another quick fox"));
            // Three documents, then a commit, the first one the writer counts.
            content.handleIndexMessage(docs);
            content.handleIndexMessage(new Commit());
            // the writer's status, asked again later through the same request object
            BradatoEngine engine = ((IndexWriterService) writer).getEngine();
            ObjectRequest statusRequest = new ObjectRequest(client);
            // After the first batch the writer's status reports 1 commit.
            assertEquals(1, ((IndexEngineStatus) statusRequest.post(engine.getEngineDef().getEngineUri(), new IndexStatusRequest())).getCommitCount());
            // d2 is updated and d3 deleted by id
            docs = new DocumentList();
            docs.add(doc("d2", "hello", "A quick dog"));
            // Feeding d2 again under the same id replaces it: its title becomes hello and its
            // content now holds quick and dog.
            content.handleIndexMessage(docs);
            BulkUpdate delete = new BulkUpdate(DocumentMode.DELETE);
            delete.setDocumentIds("d3");
            content.handleIndexMessage(delete);
            content.handleIndexMessage(new Commit());
            // Every update and the second commit are sent before the query side starts.
            content.stopComponent();

            QueryDispatcher query = feature.getQueryDispatchers().get(0).createDispatcher(new ZooKeeperSchemaRepository(), feature.getPartitionSet());
            query.setClient(client);
            query.startComponent();
            // query strings, with no field (the default search field, a TEXT field) and with one
            QueryResponse response = search(query, new QueryRequest(new QueryString("fox")), 1);
            assertEquals(1L, response.getTotalRows());
            assertEquals("d1", response.getDocuments().get(0).getId());
            // Title hello matches d1 and, since its update, d2; d3 would have made three.
            response = search(query, new QueryRequest(new QueryString("title:hello")), 2);
            assertEquals(2L, response.getTotalRows());
            assertEquals(new HashSet<String>(Arrays.asList("d1", "d2")),
                new HashSet<String>(Arrays.asList(response.getDocuments().get(0).getId(), response.getDocuments().get(1).getId())));
            // a boost by the score of another query, and a request carrying a time zone
            response = search(query, new QueryRequest(new BoostQuery(new QueryString("title:hello"), new QueryString("dog"))), 2);
            assertEquals("d2", response.getDocuments().get(0).getId());
            assertTrue(response.getDocuments().get(0).getScore() > response.getDocuments().get(1).getScore());
            QueryRequest zoned = new QueryRequest(new QueryString("quick"));
            zoned.setTimeZone(TimeZone.getTimeZone("America/New_York"));
            // quick is in d1 and the updated d2; the deleted d3 no longer counts.
            assertEquals(2L, search(query, zoned, 2).getTotalRows());
            // a filter query without its filter restricts nothing
            assertEquals(1L, search(query, new QueryRequest(new FilterQuery(new QueryString("fox"), null)), 1).getTotalRows());
            query.stopComponent();

            // the status the admin node asks for (a POSTed request)
            IndexEngineStatus status = (IndexEngineStatus) new ObjectRequest(client).post(engine.getEngineDef().getEngineUri(), new IndexStatusRequest());
            // Two commits: the first batch, and the update with the delete.
            assertEquals(2, status.getCommitCount());
            // a request object posted a second time answers afresh
            assertEquals(2, ((IndexEngineStatus) statusRequest.post(engine.getEngineDef().getEngineUri(), new IndexStatusRequest())).getCommitCount());

            // a profiler snapshot is listed on the status page as the link that downloads it
            String page = engine.getEngineDef().getEngineUri().toString();
            get(page + "?action=startProfiler");
            get(page + "?action=captureSnapshot");
            // The snapshot link is a root-relative path, resolved against the status page's URL so
            // it keeps that page's host and port.
            Matcher link = Pattern.compile("href=\"(/snapshots/[^\"]+)\"").matcher(get(page));
            assertTrue(link.find());
            get(new URL(new URL(page), link.group(1)).toString());
        } finally {
            // Client, reader and writer are stopped even when an assertion fails, and the threads
            // are joined before the exit codes are read.
            client.destroy();
            reader.shutdown();
            writer.shutdown();
            for (Thread t : threads) {
                t.join(30000);
            }
        }
        // a clean shutdown ends both processes with exit code 0, and a late ZooKeeper callback
        // (the watch fired by the reader's own lock release) neither fails nor revives it
        reader.tryRebalance();
        assertEquals(0, reader.getExitCode());
        assertEquals(0, writer.getExitCode());
        // No child is left under the searcher lock path of docs once both services have stopped.
        assertTrue(EngineDef.searcherLockCurator("docs").getChildren().forPath("/").isEmpty());
    }
}
