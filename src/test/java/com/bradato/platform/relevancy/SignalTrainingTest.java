/*
 * Runs relevancy training end to end on a node started once for the class. Six documents are fed,
 * and click signals for them are uploaded by the upload tool, run through AieMain in a child JVM.
 * The model is then trained and its weights and accuracy checked. The node's home also holds the
 * liblinear link, the uploaded CSV, the tool's log and the scratch directories of the flush tests.
 * The remaining tests use the same node for model versioning, parsing a liblinear model file, and
 * flushing a signal log into the store.
 */
package com.bradato.platform.relevancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.app.NodeStart;
import com.bradato.client.ContentFeeder;
import com.bradato.commandline.AieMain;
import com.bradato.sdk.client.RelevancyModelApi;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.client.SignalTrackingApi;
import com.bradato.sdk.client.audit.CloseableIterable;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.service.ServiceFactory;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signals uploaded with SignalUploadTool, run through AieMain in its own process, reach the node's
 * SignalTrackingApi with the values of the project's relevancy features, and the project's model
 * is trained from them by liblinear's train; on a node with an index, started behind the licence
 * check.
 */
public class SignalTrainingTest {

  /**
   * Shared by every test in the class; started in startNode and closed in stopNode.
   */
  private static NodeStart node;

  @BeforeClass
  public static void startNode() throws Exception {
    // The project defines an index docs and two features: title on the TEXT field title and length
    // on the FLOAT field length. Its model clicks weighs only title, with weight 1.
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
        + " xmlns:f='http://www.bradato.com/configuration/features/core'>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='${baseport}'/></nodes>\n"
        + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
        + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
        + " </topology>\n"
        + " <features><f:index name='docs'><f:writer search='false'/><f:searchers rows='1'/></f:index>\n"
        + "  <f:relevancyFeatureSet name='clickFeatures'><f:termBoost name='title' field='title'/>"
        + "<f:fieldBoost name='length' field='length'/></f:relevancyFeatureSet>\n"
        + "  <f:relevancyModel name='clicks'><f:feature name='title' weight='1'/></f:relevancyModel></features>\n"
        + " <workflows><workflow name='indexer' type='ingest'/><workflow name='searcher' type='query'/></workflows>\n"
        + " <schema name='default' defaultSearchField='content'><field name='*' type='STRING'/>"
        + "<field name='title' type='TEXT'/><field name='content' type='TEXT'/><field name='length' type='FLOAT'/></schema>\n"
        + "</bradato>\n");
  }

  @AfterClass
  public static void stopNode() {
    // Null when startNode failed.
    if (node != null) {
      node.close();
    }
  }

  private static IngestDocument doc(String id, String title, String content, float length) {
    IngestDocument doc = new IngestDocument(id);
    doc.setField("title", title);
    doc.setField("content", content);
    doc.setField("length", length);
    return doc;
  }

  @Test
  public void uploadedSignalsTrainTheModelWithLiblinear() throws Exception {
    // the host program, where LibLinearTask looks first: <home>/lib/liblinear/train
    File train = new File(node.getHome(), "lib/liblinear/train");
    train.getParentFile().mkdirs();
    // Files.createSymbolicLink throws if the link already exists; only this test creates it.
    Files.createSymbolicLink(train.toPath(), new File("/usr/bin/liblinear-train").toPath());

    // clicked documents have the query in their title; their length tells nothing
    ContentFeeder feeder = new ContentFeeder();
    feeder.setIngestWorkflowName("indexer");
    // The clicked documents d1, d3 and d5 hold the query word in their title, and the others have
    // title other. Their lengths, 0.2 against 0.9, 0.9 against 0.2 and 0.5 against 0.5, make the
    // clicked one shorter, longer and equal, so length cannot separate them.
    feeder.feed(doc("d1", "fox", "a fox", 0.2f), doc("d2", "other", "a fox and more", 0.9f),
        doc("d3", "dog", "a dog", 0.9f), doc("d4", "other", "a dog and more", 0.2f),
        doc("d5", "cat", "a cat", 0.5f), doc("d6", "other", "a cat and more", 0.5f));
    assertTrue(feeder.waitForCompletion(30000L));
    feeder.commit();
    SearchClient client = ServiceFactory.getService(SearchClient.class);
    QueryRequest all = new QueryRequest("a");
    all.setWorkflowQueue(new String[] { "searcher" });
    // Every content holds the word a, so six rows means all documents are searchable; the loop
    // stops waiting after 30 seconds.
    for (long end = System.currentTimeMillis() + 30000L; client.search(all).getTotalRows() < 6 && System.currentTimeMillis() < end;) {
      Thread.sleep(200L);
    }
    // a query naming the model is scored by the project's model, which weighs the title alone
    QueryRequest fox = new QueryRequest("fox");
    fox.setWorkflowQueue(new String[] { "searcher" });
    fox.setRelevancyModelName("clicks");
    SearchDocumentList found = client.search(fox).getDocuments();
    // d1 matches on its title and ranks first; d2 matches only in its content. Its score of
    // exactly 0 is its title feature, nothing for the title other, times the model's weight 1.
    assertEquals("d2", found.get(1).getId());
    assertEquals(0f, found.get(1).getScore(), 0f);

    // an old signal of the type, which --replace removes before the upload
    SignalTrackingApi signals = ServiceFactory.getService(SignalTrackingApi.class);
    Signal old = new Signal();
    old.setType("click");
    old.setQuery("fox");
    old.setDocId("d2");
    old.setPrincipal(new BradatoPrincipal("Anonymous", "Anonymous", "SignalUpload", BradatoPrincipal.PrincipalType.USER));
    old.setRelevancyModelNames(new String[] { "clicks" });
    // Written through the API and flushed locally, so it is in the store when the upload's
    // --replace runs; the count of 6 below, one per CSV row, shows it was removed.
    signals.addSignal(old);
    node.getConfiguration().getApplicationContext().getBean(SignalTrackingService.class).localFlush(true);

    File csv = new File(node.getHome(), "upload.csv");
    // Each row is a query, a weight and a document id: 1.0 marks the clicked document of each
    // query, 0.0 the other one.
    FileUtils.writeStringToFile(csv, "fox,1.0,d1\nfox,0.0,d2\ndog,1.0,d3\ndog,0.0,d4\ncat,1.0,d5\ncat,0.0,d6\n", "UTF-8");
    // the tool in its own process, as AieMain runs it: it reaches the node's SignalTrackingApi
    // through the node's JMX
    File log = new File(node.getHome(), "upload.log");
    // The child uses the test's own java binary and class path. stderr is merged into the log, so
    // a non-zero exit shows the tool's whole output as the assertion message.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dbradato.home=" + node.getHome(), "-Dlog4j.configuration=conf/log4j.xml", "-Dlog.directory=" + node.getHome(),
        "-cp", System.getProperty("java.class.path"), AieMain.class.getName(),
        SignalUploadTool.class.getName(), "-z", node.getZooKeeperConnectString(), "-n", "demo", "-i", csv.getPath(),
        "-r", "clicks", "-s", "click", "--replace").redirectErrorStream(true).redirectOutput(log).start();
    assertEquals(FileUtils.readFileToString(log, "UTF-8"), 0, p.waitFor());
    int count = 0;
    // The click signals of model clicks are read back; try-with-resources closes the iterable.
    try (CloseableIterable<Signal> uploaded = signals.getSignals("clicks", null, null, Collections.singleton("click"))) {
      for (Signal s : uploaded) {
        count++;
        // The feature vectors come from the project's features. Only the positive-weight signals,
        // the clicked ones, carry a title entry, since only their title holds the query.
        assertEquals(s.getDocId() + ": " + s.getFeatureVector(), s.getWeight() > 0, s.getFeatureVector().toString().contains("title="));
      }
    }
    assertEquals(6, count);

    RelevancyModelService service = node.getConfiguration().getApplicationContext().getBean(RelevancyModelService.class);
    // Returns the version being trained; the newest listed version is polled until it leaves the
    // TRAINING state.
    long version = service.trainRelevancyModel(service.findRelevancyModel("clicks"));
    RelevancyModelApi models = ServiceFactory.getService(RelevancyModelApi.class);
    RelevancyModel trained = null;
    // Polls for up to 60 seconds, every 100 ms. On timeout, trained is the last version seen, and
    // the next assertion prints its options.
    for (long end = System.currentTimeMillis() + 60000L; System.currentTimeMillis() < end; Thread.sleep(100L)) {
      List<RelevancyModel> versions = models.getRelevancyModels("clicks");
      trained = versions.get(versions.size() - 1);
      if (trained.getSource() != RelevancyModel.Source.TRAINING) {
        break;
      }
    }
    assertEquals(String.valueOf(trained.getOptions()), RelevancyModel.Source.TRAINED, trained.getSource());
    assertEquals(version, trained.getVersion());
    // only the title tells the clicked documents apart
    assertTrue(trained.getWeights().toString(), trained.getWeights().get("title") > trained.getWeights().get("length"));
    assertEquals(100.0, trained.getAccuracy(), 0.0);
  }

  @Test(timeout = 60000L)
  public void modelWithASlashInItsNameGetsASecondVersion() throws Exception {
    RelevancyModelService service = node.getConfiguration().getApplicationContext().getBean(RelevancyModelService.class);
    RelevancyModel model = new RelevancyModel("clicks/fox");
    // Adding the same model twice gives versions 1 and then 2, even with a slash in its name.
    assertEquals(1L, service.addRelevancyModel(model));
    assertEquals(2L, service.addRelevancyModel(model));
  }

  @Test
  public void biasWeightOfALiblinearModelIsNoFeature() throws Exception {
    RelevancyModel known = new RelevancyModel("bias");
    known.addWeight("title", 1f);
    known.addWeight("length", 1f);
    // Feature map built from a model weighing title then length, the names the parsed weights are
    // expected under.
    FeatureMap features = new FeatureMap();
    features.getWeights(known);
    // the model file train writes with -B 1: one weight a line, the bias weight last
    File file = new File(node.getHome(), "bias.model");
    // After nr_feature 2 and bias 1 come three weights: 0.5 for feature 1, -0.25 for feature 2 and
    // 0.125 for the bias. Length reading -0.25 and a size of 2 show that feature 2 is length and
    // that the bias weight is dropped.
    FileUtils.writeStringToFile(file, "solver_type L2R_LR\nnr_class 2\nlabel 1 0\nnr_feature 2\nbias 1\nw\n0.5 \n-0.25 \n0.125 \n", "UTF-8");
    RelevancyModel model = new RelevancyModel("bias");
    new LibLinearTask().parseModel(model, features, file);
    assertEquals(model.getWeights().toString(), 2, model.getWeights().size());
    assertEquals(-0.25f, model.getWeights().get("length"), 0f);
  }

  /** Writes the rows as a signal log, flushes it in batches of two and reads the store back. */
  private static List<String[]> flushed(String[]... rows) throws Exception {
    // nanoTime keeps each call's directory apart, as every call writes under the shared node home.
    File dir = new File(node.getHome(), "flush-" + System.nanoTime());
    File store = new File(dir, "store");
    File path = new File(dir, "log.csv");
    dir.mkdirs();
    // The log writes its rows through this CSVWriter and is closed before it is flushed into the
    // store.
    SignalLog log = new SignalLog("click", false, path, new CSVWriter(new FileWriter(path)));
    for (String[] row : rows) {
      log.add(row);
    }
    log.close();
    log.flush(new LocalSignalIOHandler(store), 2);
    // The store file read back is named log.csv, inside the store directory.
    try (CSVReader in = new CSVReader(new FileReader(new File(store, "log.csv")))) {
      return in.readAll();
    }
  }

  @Test
  public void flushKeepsOneRowPerKeyWhenAQueryIsAPrefixOfAnother() throws Exception {
    // Batches of two split these rows as (a, a b) and (a again, z), so the repeated key a, d1, p
    // spans two batches. It ends up once, with the later value 2. The row a b keeps a row of its
    // own though a is a prefix of it, and the rows come back ordered a, a b, z.
    List<String[]> store = flushed(new String[] { "click", "a", "d1", "p", "1" }, new String[] { "click", "a b", "d1", "p", "1" },
        new String[] { "click", "a", "d1", "p", "2" }, new String[] { "click", "z", "d1", "p", "2" });
    assertEquals("[[click, a, d1, p, 2], [click, a b, d1, p, 1], [click, z, d1, p, 2]]", Arrays.deepToString(store.toArray()));
  }

  @Test
  public void flushKeepsAQueryWithALineBreakInOneRow() throws Exception {
    // The query with a line break comes back as one CSV field of one row, not as two rows.
    List<String[]> store = flushed(new String[] { "click", "a", "d1", "p", "1" }, new String[] { "click", "red\nshoes", "d1", "p", "1" });
    assertEquals("[[click, a, d1, p, 1], [click, red\nshoes, d1, p, 1]]", Arrays.deepToString(store.toArray()));
  }
}
