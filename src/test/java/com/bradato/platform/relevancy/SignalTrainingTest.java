package com.bradato.platform.relevancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.app.NodeStart;
import com.bradato.bus.PsbProperties;
import com.bradato.commandline.ConfigurationUtils;
import com.bradato.sdk.client.RelevancyModelApi;
import com.bradato.sdk.client.SignalTrackingApi;
import com.bradato.sdk.client.audit.CloseableIterable;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signals reach the node's SignalTrackingApi and a relevancy model is trained from them by
 * liblinear's train, on a node started behind the licence check, through ServiceFactory as the
 * callers use them.
 */
public class SignalTrainingTest {

  private static NodeStart node;

  @BeforeClass
  public static void startNode() throws Exception {
    int port = 20000 + new Random().nextInt(40000);
    PsbProperties.setProperty(Platform.PROP_BASEPORT, String.valueOf(port));
    node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'>\n"
        + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + port + "'/></nodes>\n"
        + "  <nodesets><nodeset name='all'><include name='node1'/></nodeset></nodesets>\n"
        + "  <layout default-service-nodeset='all' default-connector-nodeset='all' default-ingest-nodeset='all' default-query-nodeset='all'/>\n"
        + " </topology>\n"
        + "</bradato>\n");
  }

  @AfterClass
  public static void stopNode() {
    if (node != null) {
      node.close();
    }
    PsbProperties.setProperty(Platform.PROP_BASEPORT, null);
  }

  private static Signal signal(String type, String query, String id, double weight, float title, float length) {
    Signal s = new Signal();
    s.setType(type);
    s.setQuery(query);
    s.setDocId(id);
    s.setWeight(weight);
    s.setPrincipal(new BradatoPrincipal("Anonymous", "Anonymous", "SignalUpload", BradatoPrincipal.PrincipalType.USER));
    s.setRelevancyModelNames(new String[] { "clicks" });
    RelevancyFeatureVector fv = new RelevancyFeatureVector();
    fv.addFeature("title", title);
    fv.addFeature("length", length);
    s.setFeatureVector(fv);
    return s;
  }

  @Test
  public void uploadWithReplaceClearsTheSignalsOfItsType() throws Exception {
    SignalTrackingApi signals = ServiceFactory.getService(SignalTrackingApi.class);
    signals.addSignal(signal("old", "fox", "d9", 1.0, 1f, 1f));
    // shipped to the shared store, as the periodic flush ships it
    node.getConfiguration().getApplicationContext().getBean(SignalTrackingService.class).localFlush(true);
    File csv = new File(node.getHome(), "upload.csv");
    FileUtils.writeStringToFile(csv, "fox,1.0,d1\n", "UTF-8");
    assertEquals(0, ConfigurationUtils.run(SignalUploadTool.class, "signal-upload", new String[] {
        "-z", node.getZooKeeperConnectString(), "-n", "demo", "-i", csv.getPath(), "-r", "clicks", "-s", "old", "--replace" }));
    try (CloseableIterable<Signal> left = signals.getSignals(null, null, null, Collections.singleton("old"))) {
      assertTrue(!left.iterator().hasNext());
    }
  }

  @Test
  public void aModelIsTrainedFromTheSignalsByLiblinear() throws Exception {
    // the host program, where LibLinearTask looks first: <home>/lib/liblinear/train
    File train = new File(node.getHome(), "lib/liblinear/train");
    train.getParentFile().mkdirs();
    Files.createSymbolicLink(train.toPath(), new File("/usr/bin/liblinear-train").toPath());

    SignalTrackingApi signals = ServiceFactory.getService(SignalTrackingApi.class);
    // clicked documents have the query in their title and are short
    String[][] queries = { { "fox", "d1", "d2" }, { "dog", "d3", "d4" }, { "cat", "d5", "d6" } };
    for (String[] q : queries) {
      signals.addSignal(signal("click", q[0], q[1], 1.0, 1f, 0.2f));
      signals.addSignal(signal("click", q[0], q[2], 0.0, 0f, 0.9f));
    }

    RelevancyModelService service = node.getConfiguration().getApplicationContext().getBean(RelevancyModelService.class);
    long version = service.trainRelevancyModel(new RelevancyModel("clicks"));
    RelevancyModelApi models = ServiceFactory.getService(RelevancyModelApi.class);
    RelevancyModel trained = null;
    for (long end = System.currentTimeMillis() + 60000L; System.currentTimeMillis() < end; Thread.sleep(100L)) {
      List<RelevancyModel> versions = models.getRelevancyModels("clicks");
      trained = versions.isEmpty() ? null : versions.get(versions.size() - 1);
      if (trained != null && trained.getSource() != RelevancyModel.Source.TRAINING) {
        break;
      }
    }
    assertEquals(String.valueOf(trained.getOptions()), RelevancyModel.Source.TRAINED, trained.getSource());
    assertEquals(version, trained.getVersion());
    assertTrue(trained.getWeights().get("title") > trained.getWeights().get("length"));
    assertEquals(100.0, trained.getAccuracy(), 0.0);
    assertEquals("[clicks]", models.getRelevancyModelNames().toString());
  }
}
