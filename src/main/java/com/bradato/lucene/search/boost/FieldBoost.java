/*
 * Re-scores the documents matched by a wrapped search query by evaluating a set of relevancy
 * features against each one and combining them through a model that either sums weighted values or
 * multiplies them. The features come from field expressions (with the search score as feature 0),
 * from a given array, or from a RelevancyModel's named weights. When scoring is requested,
 * FieldBoostWeight binds every feature's field to one shared BoostCollector through a
 * DocumentBuilder. For each hit, BoostScorer resets that vector, feeds in the base score and the
 * document's field values, flushes the sink and asks the model for the final score.
 */
package com.bradato.lucene.search.boost;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.PassThruScorer;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.search.query.RefineWeight;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.lucene.util.MoneyUtils;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.relevancy.RelevancyFeature;
import com.bradato.sdk.search.relevancy.RelevancyModel;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * FieldBoost computes a relevancy value, using an evaluated collection of {@link RelevancyFeature relevancy features}.
 */
public final class FieldBoost extends RefineQuery {
    /**
     * Feature i fills slot i of the collector's vector, so this order must match the model's
     * weight order.
     */
    private final RelevancyFeature[] features;
    /**
     * Decides how vector slots are initialised, accumulated and combined; shared by scoring and
     * explain.
     */
    private final FeatureModel model;

    /**
     * Creates a query that uses a linear model for the boost.
     *
     * @param search the search query to execute and capture scores from
     * @param fields various fields that will contribute to the score
     */
    public FieldBoost(BradatoQuery search, FieldExpression[] fields) {
        // Defaults to the summing model, with every weight set to 1.
        this(search, fields, true);
    }

    /**
     * Creates a query that uses a linear or product model for the boost.
     *
     * @param search the search query to execute and capture scores from
     * @param fields various fields that will contribute to the score
     * @param sum    true if the score should be summed, false if the score should be multiplied
     */
    public FieldBoost(BradatoQuery search, FieldExpression[] fields, boolean sum) {
        super(search);
        this.features = getFeatures(fields);
        // The product model takes no weights, so each feature counts equally as a factor.
        this.model = sum ? new LinearModel(features.length) : new ProductModel();
    }

    public FieldBoost(BradatoQuery search, RelevancyFeature[] features) {
        super(search);
        this.features = features;
        // Unit weights; the caller's array is kept as given, with no ".score" feature added.
        this.model = new LinearModel(features.length);
    }

    /**
     * Creates a query using a {@link RelevancyModel}
     */
    public FieldBoost(BradatoQuery search, RelevancyModel model, RelevancyFeature[] features) {
        super(search);

        // build a map of the features first
        Map<String, RelevancyFeature> index = new HashMap<>();
        // Categorical features are not matched by exact name; the model names one feature per
        // category value instead.
        RelevancyFeature[] cat = new RelevancyFeature[features.length];
        int catLength = 0;
        for (RelevancyFeature feature : features) {
            if (feature.isCategorical()) {
                cat[catLength] = feature;
                catLength++;
            } else {
                index.put(feature.getName(), feature);
            }
        }

        // translate model entries
        RelevancyFeature[] f = new RelevancyFeature[features.length];
        float[] weights = new float[features.length];
        int count = 0;
        // Features whose weight is 0 are dropped entirely, so they never cost a field lookup.
        for (RelevancyModel.FeatureWeight weight : model) {
            String name = weight.getFeature();
            if (weight.getWeight() != 0) {
                // find a match in the feature set
                RelevancyFeature feature = index.remove(name);
                if (feature == null) {
                    for (int i = 0; i < catLength; i++) {
                        // more expensive extraction of categorical values
                        if (name.startsWith(cat[i].getName())) {
                            String suffix = name.substring(cat[i].getName().length());
                            // recreate/synthesize the feature
                            feature = new RelevancyFeature(name, new Compare(Compare.Operator.EQ, cat[i].getField(), new Constant(suffix)));
                            break;
                        }
                    }
                }
                if (feature != null) {
                    // Synthesized categorical entries can outnumber the input features; growing to
                    // length*2+1 also handles an empty start, for example 0 becomes 1 and 3
                    // becomes 7.
                    if (f.length == count) {
                        // need to grow the arrays
                        f = Arrays.copyOf(f, f.length * 2 + 1);
                        // Sized from the already grown f so the two arrays stay the same length.
                        weights = Arrays.copyOf(weights, f.length);
                    }
                    // add the features and weights
                    f[count] = feature;
                    weights[count] = weight.getWeight();
                    count++;
                }
            }
        }

        // trim any extra to a suitable length
        this.features = count != f.length ? Arrays.copyOf(f, count) : f;
        // The model trims the weights to count as well, keeping weights.length equal to
        // features.length.
        this.model = new LinearModel(weights, count);
    }

    /**
     * Builds a list of features for the given fields
     */
    public static RelevancyFeature[] getFeatures(FieldExpression[] fields) {
        // Slot 0 is reserved for the search query's own score, so field i lands in slot i+1.
        RelevancyFeature[] features = new RelevancyFeature[fields.length + 1];
        features[0] = new RelevancyFeature(".score", new StoredField(".score"));
        for (int i = 0; i < fields.length; i++) {
            features[i + 1] = new RelevancyFeature(fields[i].getAlias(), fields[i]);
        }
        return features;
    }

    /**
     * Represents a model for vector parts of a relevancy score.
     */
    private static abstract class FeatureModel {
        /** Resets a vector for later use */
        public abstract void reset(float[] vector);

        /** Adds to a feature vector */
        public abstract void add(float[] vector, int featureId, float value);

        /** Returns a vector score */
        public abstract float score(float[] vector);

        /** Returns an explanation of a score */
        public abstract Explanation explain(RelevancyFeature[] features, float[] vector);
    }

    /**
     * Implements a linear model, which scores as the sum of all feature/weight pairs.
     */
    private static class LinearModel extends FeatureModel {
        private final float[] weights;

        /** Creates a model */
        public LinearModel(int count) {
            // Starts at unit weights, so score is a plain sum of the vector.
            weights = new float[count];
            Arrays.fill(weights, 1);
        }

        public LinearModel(float[] weights, int count) {
            // Copies only when trimming is needed; otherwise the caller's array is kept as is.
            this.weights = count != weights.length ? Arrays.copyOf(weights, count) : weights;
        }

        /** Resets a vector for later use */
        @Override
        public void reset(float[] vector) {
            Arrays.fill(vector, 0);
        }

        /** Adds to a feature vector */
        @Override
        public void add(float[] vector, int featureId, float value) {
            // Accumulates, so several values delivered to the same feature add up.
            vector[featureId] += value;
        }

        /** Returns a score for the vector */
        @Override
        public float score(float[] vector) {
            // Weighted sum; for example, vector [2, 3] with weights [1, 0.5] gives 2 + 1.5 = 3.5.
            float score = 0;
            for (int i = 0; i < vector.length; i++) {
                score += vector[i] * weights[i];
            }
            return score;
        }

        /** Returns an explanation of a score */
        @Override
        public Explanation explain(RelevancyFeature[] features, float[] vector) {
            Explanation[] children = new Explanation[vector.length];
            int count = 0;
            for (int i = 0; i < vector.length; i++) {
                float value = vector[i] * weights[i] + 0.0f;
                // Features that contribute nothing are left out of the explanation, and the child
                // array is trimmed to the ones kept.
                if (value != 0) {
                    if (weights[i] != 1) {
                        children[count] = Explanation.match(value, "(FEATURE) " + features[i].getName() + " * weight(" + weights[i] + ")");
                        count++;
                    } else {
                        children[count] = Explanation.match(value, "(FEATURE) " + features[i].getName());
                        count++;
                    }
                }
            }
            children = children.length == count ? children : Arrays.copyOf(children, count);
            return Explanation.match(score(vector), "(FEATURES) sum of:", children);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(weights);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof LinearModel) {
                LinearModel o = (LinearModel) other;
                return Arrays.equals(weights, o.weights);
            }
            return false;
        }
    }

    /**
     * Implements a multiplicative model, which scores as the product of all features.
     */
    private static class ProductModel extends FeatureModel {
        /** Resets a vector for later use */
        @Override
        public void reset(float[] vector) {
            // Starts at 1, the identity for multiplication, so an unset feature leaves the product
            // unchanged.
            Arrays.fill(vector, 1);
        }

        /** Adds to a feature vector */
        @Override
        public void add(float[] vector, int featureId, float value) {
            // A single 0 value makes the whole score 0.
            vector[featureId] *= value;
        }

        /** Returns a score for the vector */
        @Override
        public float score(float[] vector) {
            // Assumes at least one slot; getFeatures always provides the ".score" slot.
            float score = vector[0];
            for (int i = 1; i < vector.length; i++) {
                score *= vector[i];
            }
            return score;
        }

        /** Returns an explanation of a score */
        @Override
        public Explanation explain(RelevancyFeature[] features, float[] vector) {
            Explanation[] children = new Explanation[vector.length];
            for (int i = 0; i < vector.length; i++) {
                children[i] = Explanation.match(vector[i], "(FEATURE) " + features[i].getName());
            }
            return Explanation.match(score(vector), "(FEATURES) product of:", children);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ProductModel;
        }
    }

    @Override
    public void extractTerms(ScoreTermCollector collector) throws IOException {
        // A zero boost means this query adds nothing to scores, so no terms are reported.
        if (getBoost() != 0) {
            getSearchQuery().extractTerms(collector);
        }
    }

    @Override
    public void traverse(Set<QueryFlags> flags, Set<String> tables) {
        super.traverse(flags, tables);
        // Marks the query as needing multi-segment handling in addition to whatever the search
        // query reports.
        flags.add(QueryFlags.MULTI_SEGMENT);
    }

    @Override
    public BradatoQuery rewrite(IndexReader reader) throws IOException {
        BradatoQuery search = getSearchQuery();
        BradatoQuery searchRewrite = search.rewrite(reader);
        if (search != searchRewrite) {
            // Only the search query is replaced; the features and model carry over unchanged.
            FieldBoost clone = clone();
            clone.setSearchQuery(searchRewrite);
            return clone;
        }
        return this;
    }

    @Override
    public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
        // Field values are only loaded when scores are needed; a non-scoring search runs the plain
        // refine weight.
        if (QueryFlags.SCORE.isSet(flags)) {
            BradatoWeight weight = super.createWeight(searcher, flags);
            return new FieldBoostWeight(BradatoSearcher.valueOf(searcher), weight);
        } else {
            return super.createWeight(searcher, flags);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof FieldBoost && super.equals(other)) {
            FieldBoost o = (FieldBoost) other;
            return model.equals(o.model) && Arrays.equals(features, o.features);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The model is compared in equals but not mixed in here, so equal queries still hash
        // alike.
        return super.hashCode() ^ Arrays.hashCode(features);
    }

    @Override
    public FieldBoost clone() {
        return (FieldBoost) super.clone();
    }

    @Override
    public String toString(String defaultField) {
        StringBuilder buffer = new StringBuilder();
        // Renders as BOOST(search, feature1, feature2, ...).
        buffer.append("BOOST(").append(super.toString(defaultField));
        for (RelevancyFeature feature : features) {
            buffer.append(", ").append(feature);
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Collects fields for boost
     */
    private class BoostCollector extends FieldCollector {
        /**
         * One slot per feature; reset and refilled for every document scored or explained.
         */
        protected final float[] vector;
        /**
         * Multiplier set by normalize and applied to the model's score; stays 1.0 until then.
         */
        protected float weight = 1.0f;

        /** Creates a boost collector */
        public BoostCollector(int size) {
            this.vector = new float[size];
        }

        @Override
        public void addFloat(int i, float value) throws IOException {
            // Every typed add below converts its value to a float and ends here, so the model
            // alone decides whether values sum or multiply.
            model.add(vector, i, value);
        }

        @Override
        public void addBoolean(int i, boolean value) throws IOException {
            // Booleans become 1 or 0, which is how equality features such as synthesized
            // categories score.
            addFloat(i, value ? 1.0f : 0.0f);
        }

        @Override
        public void addInteger(int i, int value) throws IOException {
            addFloat(i, value);
        }

        @Override
        public void addLong(int i, long value) throws IOException {
            // Conversion to float can lose precision for large longs.
            addFloat(i, value);
        }

        @Override
        public void addDouble(int i, double value) throws IOException {
            addFloat(i, (float) value);
        }

        @Override
        public void addDate(int i, long value) throws IOException {
            // The raw long value is used, converted to float.
            addFloat(i, value);
        }

        @Override
        public void addMoney(int i, long value) throws IOException {
            addFloat(i, MoneyUtils.toFloat(value));
        }

        @Override
        public void addDecimal(int i, BigDecimal value) throws IOException {
            addFloat(i, value.floatValue());
        }
    }

    /**
     * A weight that attaches additional calculations to a search.
     */
    private class FieldBoostWeight extends RefineWeight {
        /**
         * Loads field values with the sort-field cache mode; it also supplies the score collector
         * and per-segment consumers.
         */
        private final DocumentBuilder builder;
        /**
         * Single flushable built from the sinks of every bound feature argument.
         */
        private final Flushable sink;
        /**
         * One collector shared by every scorer this weight creates and by explain.
         */
        private final BoostCollector boost;

        public FieldBoostWeight(BradatoSearcher searcher, BradatoWeight weight) throws IOException {
            super(FieldBoost.this, weight);

            // create a new collector and builder
            boost = new BoostCollector(features.length);
            builder = searcher.getDocumentBuilder(CacheMode.SORT_FIELD);
            Flushable argSink = null;
            int featureId = 0;
            // bind the document fields to the collector
            for (int i = 0; i < features.length; i++) {
                FieldArgument arg = builder.newArgument(features[i].getField());
                FieldType type = arg.getType();
                // Point and string fields have no numeric value to feed the model, so they are
                // rejected when the weight is built.
                if (type == FieldType.POINT || type == FieldType.STRING) {
                    throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_BOOST, "Boosting not supported for feature %s: %s", type, features[i]);
                }
                // Routes this argument's values into the collector at slot i, matching the
                // feature's position.
                arg.setParent(boost, i);
                // Chains each argument's sink onto the previous ones so one flush covers them all.
                argSink = Flushables.valueOf(argSink, arg.getSink());
            }
            this.sink = Flushables.resolve(argSink);
            if (builder.requiresStoredFields()) {
                searcher.warn("Slow Boost: Field Boost %s references stored fields", Arrays.toString(features));
            }
        }

        @Override
        public QueryExplain explain() {
            return weight.explain();
        }

        @Override
        public void resolve(BradatoSearcher searcher) throws IOException {
            weight.resolve(searcher);
        }

        @Override
        public float getValueForNormalization() throws IOException {
            float sum = super.getValueForNormalization();
            // Scales the inner sum by the squared boost, following the usual Lucene convention.
            return sum * getBoost() * getBoost();
        }

        @Override
        public void normalize(float norm, float topLevelBoost) {
            // The inner search is normalised without the top-level boost; that boost is applied
            // once, to the final feature score, through boost.weight.
            super.normalize(norm, 1);
            boost.weight = norm * topLevelBoost * getBoost();
        }

        @Override
        public Scorer scorer(LeafReaderContext context, Bits acceptDocs) throws IOException {
            // Documents the search does not match get no scorer here, so no field values are
            // loaded for them.
            Scorer scorer = weight.scorer(context, acceptDocs);
            if (scorer != null) {
                return new BoostScorer(
                    scorer,
                    builder.resolve(context),
                    sink,
                    boost,
                    builder.getScoreCollector()
                );
            } else {
                return scorer;
            }
        }

        @Override
        public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
            Explanation base = weight.explain(context, acceptDocs, doc);
            // Non-matching documents keep the search's own explanation with no feature breakdown.
            if (base.isMatch()) {
                // Follows the same reset, score, load and flush steps as BoostScorer.score so the
                // explained value matches the real score.
                model.reset(boost.vector);
                // load the score value
                FieldCollector score = builder.getScoreCollector();
                if (score != null) {
                    score.addFloat(0, base.getValue());
                }
                // load in the fields
                DocConsumer segment = builder.resolve(context);
                if (segment != null) {
                    segment.addDoc(doc);
                }
                sink.flush();
                Explanation f = model.explain(features, boost.vector);
                // The extra boost layer is shown only when it changes the value.
                if (boost.weight != 1) {
                    f = Explanation.match(
                        f.getValue() * boost.weight,
                        "(FEATURE BOOST) product of:",
                        f,
                        Explanation.match(boost.weight, "boost")
                    );
                }
                // The reported value is the feature score alone; the search explanation is
                // attached as a child because its score reaches the result only through the
                // features.
                return Explanation.match(f.getValue(), "(FEATURE QUERY)", f, Explanation.match(base.getValue(), "(SEARCH QUERY)", base));
            } else {
                return base;
            }
        }
    }

    /**
     * Performs the actual calculation for the score
     */
    private final class BoostScorer extends PassThruScorer {
        /**
         * Null when the builder has nothing to load for this segment.
         */
        private final DocConsumer segment;
        private final Flushable sink;
        private final BoostCollector boost;
        /**
         * Receives the search score as feature 0; null when no feature refers to the score.
         */
        private final FieldCollector score;

        public BoostScorer(Scorer scorer, DocConsumer segment, Flushable sink, BoostCollector boost, FieldCollector score) {
            super(scorer);
            this.sink = sink;
            this.boost = boost;
            this.segment = segment;
            this.score = score;
        }

        @Override
        public float score() throws IOException {
            // Must come first, because the model accumulates into the vector and would otherwise
            // carry over the previous document's values.
            model.reset(boost.vector);
            if (score != null) {
                score.addFloat(0, scorer.score());
            }
            if (segment != null) {
                // Positions the field loaders on the current document; the sink is flushed only
                // after this so the values belong to this document.
                segment.addDoc(scorer.docID());
            }
            sink.flush();
            // The final score replaces the search score rather than adding to it; the search score
            // reaches it only through feature 0.
            return model.score(boost.vector) * boost.weight;
        }
    }
}
