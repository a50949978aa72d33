/*
 * Unit-tests the relevancy value types. The tests cover the text form of feature vectors; model
 * names, versions, ordering and cloning; signal ordering and validity; the signal log's CSV form;
 * and building a signal from a query response. The last test starts a node of its own on a random
 * base port and feeds two documents. It checks that a phrase boost scoped to one component of a
 * composite field fires only for the document whose phrase is in that component.
 */
package com.bradato.sdk.search.relevancy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.app.NodeStart;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.relevancy.SignalLog;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.junit.Test;

public class RelevancyTest {

    /** Feature vectors are stored as text in signal logs and read back with valueOf. */
    @Test
    public void featureVectorTextRoundTrip() {
        RelevancyFeatureVector v = new RelevancyFeatureVector(1);
        v.addFeature("title", 1.5f);
        // The name holds = and the comma, which the text form uses between a name and its value
        // and between features, plus a backslash; it reads back whole only if these survive the
        // round trip.
        v.addFeature("color=red,blue\\x", -2f);
        // An empty name with value 0 must also come back.
        v.addFeature("", 0f);
        RelevancyFeatureVector back = RelevancyFeatureVector.valueOf(v.toString());
        assertEquals(3, back.size());
        assertEquals("title", back.getFeatureName(0));
        assertEquals(1.5f, back.getFeatureValue(0), 0);
        assertEquals("color=red,blue\\x", back.getFeatureName(1));
        assertEquals(-2f, back.getFeatureValue(1), 0);
        assertEquals("", back.getFeatureName(2));
        assertEquals(v.toString(), back.toString());
        // The empty string parses to an empty vector, not an error.
        assertEquals(0, RelevancyFeatureVector.valueOf("").size());
        try {
            // b has neither = nor a value, so the whole parse is refused rather than b being
            // dropped.
            RelevancyFeatureVector.valueOf("a=1,b");
            fail("a feature without a value must be refused");
        } catch (IllegalArgumentException expected) {
            // missing value
        }
        try {
            RelevancyFeatureVector.valueOf("a=x");
            fail("a value that is not a number must be refused");
        } catch (IllegalArgumentException expected) {
            // bad value
        }
    }

    /** Model names are "base" or "base#version"; models order by name, then version. */
    @Test
    public void modelNamesAndOrder() {
        // A name with # and a number is versioned; a bare name has version 0.
        assertTrue(RelevancyModel.isBaseName("news"));
        assertFalse(RelevancyModel.isBaseName("news#3"));
        assertEquals("news", RelevancyModel.getBaseName("news#3"));
        assertEquals(3, RelevancyModel.getVersion("news#3"));
        assertEquals(0, RelevancyModel.getVersion("news"));
        RelevancyModel a2 = new RelevancyModel("News");
        a2.setVersion(2);
        RelevancyModel a1 = new RelevancyModel("news");
        a1.setVersion(1);
        RelevancyModel b = new RelevancyModel("blog");
        List<RelevancyModel> models = new ArrayList<RelevancyModel>(Arrays.asList(a2, b, a1));
        // The result is blog, news v1, News v2: names compare regardless of case, then by version.
        // By plain String order News would come first, since N sorts before b.
        Collections.sort(models);
        assertEquals(Arrays.asList(b, a1, a2), models);

        a1.addWeight("title", 2f);
        a1.addWeight("date", -1f);
        a1.setSignalTypes(Collections.singleton("click"));
        // Weights added to the clone, or cleared there, leave a1's two weights alone, so the clone
        // has its own weight list.
        RelevancyModel copy = a1.clone();
        copy.addWeight("body", 1f);
        // setWeights(null) leaves an empty list, as getWeights().size() of 0 below shows.
        copy.setWeights(null);
        assertEquals(2, a1.getWeights().size());
        assertEquals(0, copy.getWeights().size());
        List<String> names = new ArrayList<String>();
        // A model iterates its weights in the order they were added.
        for (RelevancyModel.FeatureWeight w : a1) {
            names.add(w.getFeature() + "=" + w.getWeight());
        }
        assertEquals("[title=2.0, date=-1.0]", names.toString());
    }

    /** Signals order by type, query, document and principal, then time; equal keys are duplicates. */
    @Test
    public void signalOrderAndValidity() {
        BradatoPrincipal user = new BradatoPrincipal("realm", "u1", "User", BradatoPrincipal.PrincipalType.USER);
        Signal old = signal("click", "q", "d1", user, 10L);
        Signal recent = signal("click", "q", "d1", user, 20L);
        Signal other = signal("click", "q", "d2", user, 5L);
        // SimpleSignalCompare ignores the time: the clicks at 10 and 20 compare equal.
        assertEquals(0, new Signal.SimpleSignalCompare().compare(old, recent));
        // compareTo also looks at the time after the key fields: 10 sorts before 20.
        assertTrue(old.compareTo(recent) < 0);
        // The document is compared before the time: d1 at 20 sorts before d2 at 5.
        assertTrue(recent.compareTo(other) < 0);
        assertTrue(old.isValid());
        Signal incomplete = signal("click", null, "d1", user, 1L);
        // A missing query makes the signal invalid.
        assertFalse(incomplete.isValid());
        // With no time set, the getter throws NullPointerException instead of returning a value.
        incomplete.setSignalTimestamp(null);
        try {
            incomplete.getSignalTimestamp();
            fail("an unset time must not read as a time");
        } catch (NullPointerException expected) {
            // unset
        }
    }

    /** Signals are stored as CSV rows by the signal log and read back unchanged. */
    @Test
    public void signalLogRowRoundTrip() {
        // The document id holds a comma and the principal is null, and the CSV row must carry
        // both.
        Signal s = signal("click", "red shoes", "doc,1", null, 1000L);
        s.setWeight(2.5);
        s.setDocOrdinal(7L);
        s.setQueryTimestamp(900L);
        s.setLocale(Locale.CANADA_FRENCH);
        s.setRelevancyModelName("shop");
        s.setRelevancyModelVersion(3L);
        RelevancyFeatureVector v = new RelevancyFeatureVector(2);
        v.addFeature("title", 0.5f);
        v.addFeature("cat=a,b", 1f);
        s.setFeatureVector(v);

        Signal back = SignalLog.decode(SignalLog.encode(s));
        // Equal under SimpleSignalCompare; the checks below cover the remaining fields one by one.
        assertEquals(0, new Signal.SimpleSignalCompare().compare(s, back));
        assertEquals(1000L, back.getSignalTimestamp());
        assertEquals(900L, back.getQueryTimestamp());
        assertEquals(7L, back.getDocOrdinal());
        assertEquals(2.5, back.getWeight(), 0);
        assertEquals(Locale.CANADA_FRENCH, back.getLocale());
        assertEquals("shop", back.getRelevancyModelName());
        assertEquals(3L, back.getRelevancyModelVersion());
        assertEquals(v.toString(), back.getFeatureVector().toString());
        // The feature name with a comma is still one name, though the vector's text form is nested
        // inside a CSV field.
        assertEquals("cat=a,b", back.getFeatureVector().getFeatureName(1));
    }

    /**
     * Sets only the key fields and the time; everything else stays unset.
     */
    private static Signal signal(String type, String query, String doc, BradatoPrincipal p, long time) {
        Signal s = new Signal();
        s.setType(type);
        s.setQuery(query);
        s.setDocId(doc);
        s.setPrincipal(p);
        s.setSignalTimestamp(time);
        return s;
    }

    /** A signal made from a response records the document, its position and the request. */
    @Test
    public void signalFromResponse() {
        QueryRequest request = new QueryRequest(new QueryString("red shoes"));
        request.setLocale(Locale.FRENCH);
        request.setRelevancyModelNames(Arrays.asList("shop", "shop#2"));
        RelevancyModel model = new RelevancyModel("shop");
        model.setVersion(2);
        request.setRelevancyModel(model);
        QueryResponse response = new QueryResponse(request);
        response.setQueryTimestamp(1234L);
        SearchDocumentList docs = new SearchDocumentList();
        // The list starts at offset 20, so the document at index 1 gets ordinal 20 + 1 = 21.
        docs.setOffset(20);
        docs.add(new SearchDocument("x"));
        SearchDocument y = new SearchDocument();
        // y takes its id from the .id value rather than from the constructor.
        y.addValue(".id", "y");
        RelevancyFeatureVector features = new RelevancyFeatureVector(1);
        features.addFeature("title", 1f);
        y.setFeatures(features);
        docs.add(y);
        response.setDocuments(docs);

        // Signal for index 1, the document y, with type click and weight 2.0.
        Signal s = Signal.getSignal(response, 1, "click", 2.0);
        assertEquals("y", s.getDocId());
        assertEquals(21, s.getDocOrdinal());
        assertEquals("red shoes", s.getQuery());
        assertEquals(Locale.FRENCH, s.getLocale());
        assertEquals(1234L, s.getQueryTimestamp());
        // Name and version come from the request's model, shop at version 2, and the names array
        // from the request's list.
        assertEquals("shop", s.getRelevancyModelName());
        assertEquals(2, s.getRelevancyModelVersion());
        assertArrayEquals(new String[] {"shop", "shop#2"}, s.getRelevancyModelNames());
        assertEquals(2.0, s.getWeight(), 0);
        assertEquals("click", s.getType());
        // The signal holds the document's own feature vector instance, not a copy.
        assertTrue(s.getFeatureVector() == features);
    }

    /**
     * On a node, a phrase boost scoped to a component of a composite field scores the query's
     * phrase only where it is found in that component.
     */
    @Test
    public void phraseBoostScoresOnlyWithinItsScope() throws Exception {
        try (NodeStart node = NodeStart.start("demo", "node1", "conf/demo.xml", "<?xml version='1.0' encoding='UTF-8'?>\n"
            + "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'"
            + " xmlns:f='http://www.bradato.com/configuration/features/core'>\n"
            + " <topology><nodes><node name='node1' host='127.0.0.1' baseport='" + (20000 + new Random().nextInt(40000)) + "'/></nodes>\n"
            + "  <layout default-service-nodeset='*' default-connector-nodeset='*' default-ingest-nodeset='*' default-query-nodeset='*'/></topology>\n"
            + " <features><f:index name='docs'><f:writer search='false'/><f:searchers rows='1'/></f:index>\n"
            + "  <f:relevancyFeatureSet name='fs'><f:phraseBoost name='inTitle' field='all' scope='title'/></f:relevancyFeatureSet>\n"
            + "  <f:relevancyModel name='m'><f:feature name='inTitle' weight='1'/></f:relevancyModel></features>\n"
            + " <workflows><workflow name='indexer' type='ingest'/><workflow name='searcher' type='query'/></workflows>\n"
            + " <schema name='default' defaultSearchField='all'><field name='*' type='STRING'/><field name='title' type='TEXT'/>"
            + "<field name='body' type='TEXT'/><field name='all' type='TEXT'><include>title</include><include>body</include></field></schema>\n"
            + "</bradato>\n")) {
            ContentFeeder feeder = new ContentFeeder();
            feeder.setIngestWorkflowName("indexer");
            // t has red shoes in its title and b has it in its body; both match the query on all,
            // which includes title and body.
            IngestDocument inTitle = new IngestDocument("t"), inBody = new IngestDocument("b");
            inTitle.setField("title", "red shoes");
            inTitle.setField("body", "blue hat");
            inBody.setField("title", "blue hat");
            inBody.setField("body", "red shoes");
            feeder.feed(inTitle, inBody);
            assertTrue(feeder.waitForCompletion(30000L));
            feeder.commit();
            QueryRequest request = new QueryRequest("red shoes");
            request.setWorkflowQueue(new String[] { "searcher" });
            request.setRelevancyModelNames(Arrays.asList("m"));
            QueryResponse response = ServiceFactory.getService(SearchClient.class).search(request);
            // Searches again every 200 ms until both documents are found or 30 seconds pass.
            for (long end = System.currentTimeMillis() + 30000L; response.getTotalRows() < 2 && System.currentTimeMillis() < end;) {
                Thread.sleep(200L);
                response = ServiceFactory.getService(SearchClient.class).search(request);
            }
            assertEquals(2, response.getTotalRows());
            for (SearchDocument doc : response.getDocuments()) {
                // the phrase in the body is out of the scope: no value
                RelevancyFeatureVector features = doc.getFeatures();
                // The message is the document id; t must have one feature with a positive value,
                // and b must not.
                assertEquals(doc.getId(), "t".equals(doc.getId()), features.size() == 1 && features.getFeatureValue(0) > 0);
            }
        }
    }
}
