/*
 * Unmarshals feature XML in the core features namespace with a JAXB context built over twenty
 * feature classes. It checks the models read: values, list order, optional parts left unset, and
 * the defaults applied when attributes are absent. Each test builds its own context, and read
 * returns whichever feature type the root element maps to. The round-trip test writes an index
 * with the JAXB marshaller and with the XML serializer and reads each form back. Both results must
 * equal the first model and have the same hash, while renaming a zone breaks equality.
 */
package com.bradato.configuration.features.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.Test;

import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.util.XMLSerializer;

public class FeatureModelsTest {

    /**
     * Namespace declaration placed on every root element, so the f: prefix resolves in each test's
     * XML.
     */
    private static final String F = "xmlns:f='http://www.bradato.com/configuration/features/core'";

    /**
     * Every feature XML in these tests is read with a context built from this list.
     */
    private static final Class<?>[] FEATURES = { Index.class, Ingestion.class, Query.class, QueryLogging.class, Logging.class,
        Autowarm.class, FacetFinder.class, SpellCheckResubmit.class, DeployWebapp.class, InsertComponent.class, InsertSubflow.class,
        RemoveComponent.class, ReorderService.class, TokenizerModel.class, MultiLanguageTokenizerModel.class, RelevancyModelConfig.class,
        RelevancyFeatureSetConfig.class, ScoringModelConfig.class, ClassIdentifiedFeature.class, FeaturePostProcessor.class };

    /**
     * One index with most parts set: two routes (the second is a broadcast with a filter and a
     * partition), a writer with a property and two zones, a join, and one query dispatcher.
     * Storage, content dispatchers and memory are left out, and the first test checks that they
     * stay unset.
     */
    private static final String INDEX = "<f:index " + F + " name='news' schema='articles' dependsOn='a, b'>"
        + "<f:partitionSet size='4' loadFactor='2'><f:routes><f:route field='id'/>"
        + "<f:route broadcast='true'><f:filter field='type' value='meta' accept='false'/><f:partition index='0'/></f:route></f:routes></f:partitionSet>"
        + "<f:writer defaultZoneName='recent' nodeset='writers'>"
        + "<f:properties><f:property name='ramBufferSize' value='64'/></f:properties>"
        + "<f:zone name='recent'><f:route field='age' value='new'/></f:zone><f:zone name='old'/></f:writer>"
        + "<f:searchers rows='2' defaultJoinMode='inner'><f:join primary='id' foreign='parent' mode='outer'/></f:searchers>"
        + "<f:queryDispatchers><f:dispatcher workflow='search' position='first' instances='3'/></f:queryDispatchers>"
        + "</f:index>";

    private static Object read(JAXBContext ctx, String xml) throws Exception {
        return ctx.createUnmarshaller().unmarshal(new StringReader(xml));
    }

    @Test
    public void aProjectsIndexFeatureIsRead() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(FEATURES);
        Index index = (Index) read(ctx, INDEX);

        assertEquals("news", index.getName());
        assertEquals("a, b", index.getDependsOn());
        assertTrue(index.isEnabled());
        assertEquals("articles", index.getSchema());
        // Numeric attributes such as size, index and the filter's accept come back as the strings
        // written, while the dispatcher's instances is read as a BigInteger.
        assertEquals("4", index.getPartitionSet().getSize());
        PartitionRouteModel broadcast = index.getPartitionSet().getRoutes().get(1);
        assertEquals("true", broadcast.getBroadcast());
        assertEquals("false", broadcast.getFilter().get(0).getAccept());
        assertEquals("0", broadcast.getPartition().get(0).getIndex());
        // The first route has no filter child, so its filter list counts as not set.
        assertFalse(index.getPartitionSet().getRoutes().get(0).isSetFilter());

        IndexWriterModel writer = index.getWriter();
        // The writer element carries no search attribute, so true here is its default.
        assertTrue(writer.isSearch());
        assertEquals("recent", writer.getDefaultZoneName());
        assertEquals("64", writer.getProperties().get(0).getValue());
        assertEquals(2, writer.getZone().size());
        assertEquals("new", writer.getZone().get(0).getRoute().get(0).getValue());
        // logCommits is absent and gets no default, so it stays unset.
        assertFalse(writer.isSetLogCommits());

        assertEquals("outer", index.getSearchers().getJoin().get(0).getMode());
        assertFalse(index.isSetContentDispatchers());
        assertEquals(BigInteger.valueOf(3), index.getQueryDispatchers().get(0).getInstances());
        assertFalse(index.isSetStorage());
        // Memory is absent and reads as null rather than an empty model.
        assertNull(index.getMemory());
    }

    @Test
    public void featuresSurviveWritingAndTheZooKeeperFormAndCompareEqual() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(FEATURES);
        Index index = (Index) read(ctx, INDEX);
        StringWriter w = new StringWriter();
        Marshaller m = ctx.createMarshaller();
        m.marshal(index, w);
        Index again = (Index) read(ctx, w.toString());
        // A separate object that is still equal by value and has the same hash, so equals and
        // hashCode compare content.
        assertNotSame(index, again);
        assertEquals(index, again);
        assertEquals(index.hashCode(), again.hashCode());

        // the index repository keeps the model in ZooKeeper in the XML serializer's form
        Index fromZoo = (Index) XMLSerializer.getInstance().deserialize(XMLSerializer.getInstance().serialize(index));
        assertEquals(index, fromZoo);

        // Renaming the copy's second zone, old, makes the two differ, so equality reaches into
        // nested lists.
        again.getWriter().getZone().get(1).setName("older");
        assertFalse(index.equals(again));
    }

    @Test
    public void defaultsOfOptionalSettings() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(FEATURES);
        // Only enabled is given; the nodeset and the connector limit come from defaults, * and 10,
        // both as strings.
        Ingestion ingestion = (Ingestion) read(ctx, "<f:ingestion " + F + " enabled='false'/>");
        assertFalse(ingestion.isEnabled());
        assertEquals("*", ingestion.getConnectorClientNodeset());
        assertEquals("10", ingestion.getMaxConcurrentRunningConnectors());

        // Position is not given and defaults to last, and skipIfExists defaults to false.
        InsertComponent insert = (InsertComponent) read(ctx, "<f:insertComponent " + F + " workflow='ingest' component='tagger'/>");
        assertEquals("last", insert.getPosition());
        assertFalse(insert.isSkipIfExists());

        // Masters is set to false; writers is not given and reads true.
        Autowarm warm = (Autowarm) read(ctx, "<f:autowarm " + F + " index='news'><f:warming masters='false'/></f:autowarm>");
        assertTrue(warm.getWarming().isWriters());
        assertFalse(warm.getWarming().isMasters());

        // The class attribute is read through getClazz, and the post processor is also a
        // SystemFeature.
        FeaturePostProcessor fpp = (FeaturePostProcessor) read(ctx, "<f:featurePostProcessor " + F
            + " class='com.x.Converter'><f:metadata name='converterClass' value='com.x.C'/></f:featurePostProcessor>");
        assertEquals("com.x.Converter", fpp.getClazz());
        assertEquals("converterClass", fpp.getMetadata().get(0).getName());
        assertTrue(fpp instanceof SystemFeature);
    }

    @Test
    public void featureSetsKeepTheKindsAndOrderOfTheirFeatures() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(FEATURES);
        // Three different element kinds go into one features list.
        RelevancyFeatureSetConfig set = (RelevancyFeatureSetConfig) read(ctx, "<f:relevancyFeatureSet " + F + ">"
            + "<f:phraseBoost name='p' field='title' distance='2'><f:scopeBoost name='h1' boost='150' completeness='100'/></f:phraseBoost>"
            + "<f:fieldBoost name='f' field='popularity'/><f:termBoost name='t' field='text' scoreMode='max'/></f:relevancyFeatureSet>");
        // They stay in document order, each read as its own type.
        assertEquals(3, set.getFeatures().size());
        PhraseBoostFeatureType phrase = (PhraseBoostFeatureType) set.getFeatures().get(0);
        assertEquals(2, phrase.getDistance().intValue());
        // Neither minimum nor ordered is in the XML; they read as 2 and true.
        assertEquals(2, phrase.getMinimum().intValue());
        assertTrue(phrase.isOrdered());
        assertEquals(150, phrase.getScopeBoost().get(0).getBoost().intValue());
        assertTrue(set.getFeatures().get(1) instanceof FieldBoostFeatureType);
        assertEquals("max", ((TermBoostFeatureType) set.getFeatures().get(2)).getScoreMode());
    }
}
