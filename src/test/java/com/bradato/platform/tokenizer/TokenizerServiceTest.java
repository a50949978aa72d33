/*
 * Runs an in-process ZooKeeper server, points CuratorHelper at it and sets a project name, then
 * publishes tokenizer models into the ZooKeeper repositories and asks TokenizerService to tokenize
 * "Hallo, Welt!" for various fields and locales. Each published tokenizer is a Tagging one whose
 * tag leads the output, so the first token tells which model was picked. The server, connection
 * and project name are static and shared by both tests; the second switches to another project and
 * restores the first in a finally block.
 */
package com.bradato.platform.tokenizer;

import static org.junit.Assert.assertEquals;

import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.configuration.features.core.MultiLanguageTokenizerModel;
import com.bradato.configuration.features.core.TokenizerModel;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.token.TokenList;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;
import com.bradato.zookeeper.ZooKeeperTokenizerRepository;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.bind.JAXB;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Which published tokenizer the tokenizer service picks for a field and a locale.
 */
public class TokenizerServiceTest {

    /** A user's tokenizer: puts its tag before the text. */
    public static class Tagging extends AlphaNumericTokenizer {
        /**
         * Expected to be filled from the model's tag property.
         */
        private String tag;

        public void setTag(String value) {
            tag = value;
        }

        @Override
        public TokenList tokenize(SchemaField field, Locale locale, String text) {
            // With tag "de" the text becomes "de Hallo, Welt!" and tokenizes to de Hallo Welt.
            return super.tokenize(field, locale, tag + " " + text);
        }
    }

    private static TestingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // true starts the server at once, so its connect string can be handed on.
        server = new TestingServer(true);
        CuratorHelper.setConnectionInfo(server.getConnectString());
        // Repositories are read per project name, as the second test shows by switching to one
        // with nothing published.
        Platform.instance.setProjectName("tokenizers");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Teardown undoes the setup in reverse: project name, client connection, then the server.
        Platform.instance.setProjectName(null);
        CuratorHelper.close();
        CuratorHelper.setConnectionInfo(null);
        server.close();
    }

    private static SchemaField field(String tokenizer) {
        SchemaField field = new SchemaField("text", SchemaField.Type.TEXT);
        if (tokenizer != null) {
            // Names either a tokenizer or a multi-language entry; with a null argument the
            // property is not set at all.
            field.setProperty("index.tokenizer", tokenizer);
        }
        return field;
    }

    /** @return the model of a {@link Tagging} tokenizer as a project declares it */
    private static TokenizerModel tagging(String name, String attributes, String tag) {
        // Builds the XML a project would declare, with the given name, the Tagging class, any
        // extra attributes and one tag property, and reads it through JAXB.
        return JAXB.unmarshal(new StringReader("<tokenizer xmlns='http://www.bradato.com/configuration/features/core' name='" + name
                + "' class='" + Tagging.class.getName() + "' " + attributes + "><property name='tag' value='" + tag + "'/></tokenizer>"),
                TokenizerModel.class);
    }

    private static String tokens(TokenizerApi api, SchemaField field, Locale locale) throws Exception {
        return api.tokenize(field, locale, "Hallo, Welt!").toString();
    }

    @Test
    public void picksTheTokenizerOfTheFieldAndLocale() throws Exception {
        TokenizerApi api = new TokenizerService();
        // nothing published: letters and digits
        assertEquals("Hallo Welt", tokens(api, field("multi"), Locale.GERMANY));

        ZooKeeperRepository<TokenizerModel> models = ZooKeeperRepository.getTokenizerRepository();
        // The two grouped tokenizers cover the language de and the locales de_CH and fr_CH;
        // default belongs to no group.
        models.put("german", tagging("german", "group='g' locales='de'", "de"));
        models.put("swiss", tagging("swiss", "group='g' locales='de_CH,fr_CH'", "ch"));
        models.put("default", tagging("default", "", "any"));
        ZooKeeperRepository.getMultiLanguageTokenizerRepository().put("multi", JAXB.unmarshal(new StringReader(
                "<multi name='multi' group='g' fallbackTokenizer='default' fallbackLocale='en'/>"), MultiLanguageTokenizerModel.class));

        // the group's tokenizer of the same locale, else of the language, else the fallback
        assertEquals("ch Hallo Welt", tokens(api, field("multi"), new Locale("de", "CH")));
        // de_DE has no exact match in group g, so the language de picks german.
        assertEquals("de Hallo Welt", tokens(api, field("multi"), Locale.GERMANY));
        // No tokenizer of group g covers English, and a null locale matches nothing, so both fall
        // back to default.
        assertEquals("any Hallo Welt", tokens(api, field("multi"), Locale.ENGLISH));
        assertEquals("any Hallo Welt", tokens(api, field("multi"), null));
        // a tokenizer named directly; no name, or an unknown one, gives the default
        assertEquals("de Hallo Welt", tokens(api, field("german"), Locale.ENGLISH));
        assertEquals("any Hallo Welt", tokens(api, field(null), Locale.GERMANY));
        assertEquals("any Hallo Welt", tokens(api, field("none"), Locale.GERMANY));
        // A null field is handled like a field without a tokenizer name.
        assertEquals("any Hallo Welt", tokens(api, null, null));
    }

    @Test
    public void aDefaultPublishedAfterTheFallbackWasGivenIsFound() throws Exception {
        // Nothing is published under this project yet.
        Platform.instance.setProjectName("late");
        try {
            // Created before default is published, so the second lookup shows the repository does
            // not keep the built-in fallback it gave first.
            TokenizerRepository repository = new ZooKeeperTokenizerRepository();
            assertEquals(AlphaNumericTokenizer.class, repository.getTokenizer("default").getClass());
            ZooKeeperRepository.getTokenizerRepository().put("default", tagging("default", "", "any"));
            assertEquals(Tagging.class, repository.getTokenizer("default").getClass());
        } finally {
            Platform.instance.setProjectName("tokenizers");
        }
    }
}
