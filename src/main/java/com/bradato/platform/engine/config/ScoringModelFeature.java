/*
 * Builds a runtime ScoringModel from a ScoringModelConfig and registers it as a singleton in the
 * configuration's Spring bean factory. The static add and new helpers fill in a config
 * programmatically: length norms, per-field norms and segments of the four score tables. valueOf
 * turns a filled config into the model, converting each score table through convertScoreTable and
 * each norm through parseLengthNorm. modify derives the bean name from the model name, registers
 * the converted model under it and keeps the name, so getBeanName returns null until modify has
 * run.
 */
package com.bradato.platform.engine.config;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.configuration.features.core.FieldNormModel;
import com.bradato.configuration.features.core.LengthNormModel;
import com.bradato.configuration.features.core.NormModel;
import com.bradato.configuration.features.core.ScoreTableModel;
import com.bradato.configuration.features.core.ScoreTableSegment;
import com.bradato.configuration.features.core.ScoringModelConfig;
import com.bradato.lucene.search.relevancy.BM25Model;
import com.bradato.lucene.search.relevancy.LengthNorm;
import com.bradato.lucene.search.relevancy.ScoreTable;
import com.bradato.lucene.search.relevancy.ScoreTableType;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.lucene.search.relevancy.Segment;
import com.bradato.sdk.BradatoException;
import com.bradato.util.BradatoLogger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * ConfigurationModifier that registers a scoring model as a Spring singleton.
 */
public class ScoringModelFeature implements ConfigurationModifier<ScoringModelConfig> {

    private static final BradatoLogger log = BradatoLogger.getLogger(ScoringModelFeature.class);

    static final String BEAN_PREFIX = "scoringModel-";

    /**
     * Holds the name used by the last modify call, the prefix followed by the model name.
     */
    private String beanName;

    public ScoringModelFeature() {
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    public String getBeanName() {
        return beanName;
    }

    public static LengthNormModel addLengthNorm(ScoringModelConfig config) {
        LengthNormModel lengthNorm = new LengthNormModel();
        config.getLengthNorm().add(lengthNorm);
        return lengthNorm;
    }

    public static FieldNormModel addFieldNorm(LengthNormModel model, String name) {
        FieldNormModel fieldNorm = new FieldNormModel();
        fieldNorm.setName(name);
        model.getField().add(fieldNorm);
        return fieldNorm;
    }

    /**
     * Sorts the two bounds so the segment's min never exceeds its max, whatever order they arrive
     * in: newSegment(3, 0.9, 0.1) stores count 3, min 0.1, max 0.9. Equal bounds take the else
     * branch and store the same value twice.
     */
    public static ScoreTableSegment newSegment(int count, double min, double max) {
        ScoreTableSegment model = new ScoreTableSegment();
        model.setCount(BigInteger.valueOf(count));
        if (min < max) {
            model.setMinScore(BigDecimal.valueOf(min));
            model.setMaxScore(BigDecimal.valueOf(max));
        } else {
            model.setMinScore(BigDecimal.valueOf(max));
            model.setMaxScore(BigDecimal.valueOf(min));
        }
        return model;
    }

    /**
     * Takes max before min but passes them to newSegment as (min, max), and newSegment sorts them
     * anyway, so either order gives the same segment. The table is created on the first call, and
     * segments are appended in call order; the three methods below follow the same pattern for
     * their own tables.
     */
    public static void addPosition(ScoringModelConfig config, int count, double max, double min) {
        if (!config.isSetPosition()) {
            config.setPosition(new ScoreTableModel());
        }
        config.getPosition().getSegment().add(newSegment(count, min, max));
    }

    public static void addFrequency(ScoringModelConfig config, int count, double max, double min) {
        if (!config.isSetFrequency()) {
            config.setFrequency(new ScoreTableModel());
        }
        config.getFrequency().getSegment().add(newSegment(count, min, max));
    }

    public static void addOrderedProximity(ScoringModelConfig config, int count, double max, double min) {
        if (!config.isSetOrderedProximity()) {
            config.setOrderedProximity(new ScoreTableModel());
        }
        config.getOrderedProximity().getSegment().add(newSegment(count, min, max));
    }

    public static void addUnorderedProximity(ScoringModelConfig config, int count, double max, double min) {
        if (!config.isSetUnorderedProximity()) {
            config.setUnorderedProximity(new ScoreTableModel());
        }
        config.getUnorderedProximity().getSegment().add(newSegment(count, min, max));
    }

    /**
     * Only "tfidf", in any letter case, selects the base ScoringModel; any other class name, null
     * included, gives a BM25Model.
     */
    public static ScoringModel createModel(String name, String className) {
        if ("tfidf".equalsIgnoreCase(className)) {
            return new ScoringModel(name);
        } else {
            return new BM25Model(name);
        }
    }

    /**
     * Only the parts that are set in the config are copied onto the new model. Both proximity
     * tables are converted with the PROXIMITY table type.
     */
    public static ScoringModel valueOf(ScoringModelConfig model) {
        ScoringModel sm = createModel(model.getName(), model.getClazz());
        if (model.isSetDistributed()) {
            sm.setDistributedIdf(Boolean.parseBoolean(model.getDistributed()));
        }
        if (model.isSetPosition()) {
            sm.setPositionTable(convertScoreTable(ScoreTableType.POSITION, model.getPosition()));
        }
        if (model.isSetFrequency()) {
            sm.setFrequencyTable(convertScoreTable(ScoreTableType.FREQUENCY, model.getFrequency()));
        }
        if (model.isSetOrderedProximity()) {
            sm.setOrderedProximity(convertScoreTable(ScoreTableType.PROXIMITY, model.getOrderedProximity()));
        }
        if (model.isSetUnorderedProximity()) {
            sm.setUnorderedProximity(convertScoreTable(ScoreTableType.PROXIMITY, model.getUnorderedProximity()));
        }
        // Each length-norm entry replaces the default length norm, so with several entries the
        // last one wins, while named field norms from every entry are added. Field norms without a
        // name are skipped.
        for (LengthNormModel lnt : model.getLengthNorm()) {
            sm.setDefaultLengthNorm(parseLengthNorm(lnt));
            for (FieldNormModel fnt : lnt.getField()) {
                if (fnt.isSetName()) {
                    sm.addLengthNorm(fnt.getName(), parseLengthNorm(fnt));
                }
            }
        }
        // The normalized model is what gets returned and registered, not sm itself.
        return sm.normalize();
    }

    /**
     * Unset min, max or count fall back to 0, and segments keep their config order. The table's
     * sort direction comes from the table type, not from the config.
     */
    public static ScoreTable convertScoreTable(ScoreTableType tableType, ScoreTableModel model) {
        List<Segment> segments = new ArrayList<Segment>();
        for (ScoreTableSegment stst : model.getSegment()) {
            segments.add(new Segment(stst.isSetMinScore() ? stst.getMinScore().floatValue() : 0, stst.isSetMaxScore() ? stst.getMaxScore().floatValue() : 0, stst.isSetCount() ? stst.getCount().intValue() : 0));
        }
        return new ScoreTable(tableType, segments, tableType.ascending());
    }

    public static LengthNorm parseLengthNorm(NormModel model) {
        // Unset values default to min 0, max Integer.MAX_VALUE, offset 0 and boost 0.
        return new LengthNorm(model.isSetMin() ? model.getMin().intValue() : 0, model.isSetMax() ? model.getMax().intValue() : Integer.MAX_VALUE, model.isSetOffset() ? model.getOffset().intValue() : 0, model.isSetBoost() ? model.getBoost().floatValue() : 0);
    }

    @Override
    public void modify(ScoringModelConfig model, Configuration cfg, Node node) throws BradatoException {
        beanName = BEAN_PREFIX + model.getName();
        PsbApplicationContext ctx = cfg.getApplicationContext();
        // The cast throws ClassCastException if the context's bean factory is not a
        // DefaultListableBeanFactory.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) ctx.getBeanFactory();
        // Spring's registerSingleton rejects a name that is already bound, so registering two
        // configs with the same name fails.
        beanFactory.registerSingleton(beanName, valueOf(model));
    }

}
