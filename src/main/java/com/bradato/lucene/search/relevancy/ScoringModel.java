package com.bradato.lucene.search.relevancy;

import com.bradato.lucene.search.spans.TFIDFScorer;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.FieldInvertState;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.similarities.DefaultSimilarity;
import org.apache.lucene.search.similarities.Similarity;

/**
 * This is an extension of the {@link Similarity} model in Lucene that includes additional
 * scoring functions and a default model for different kinds of search queries.
 * <p>
 * Note that positional scores can either be normalized or not. Positional methods include
 * term frequency, position of phrases, and proximity. See the section on {@link Segment}
 * for details.
 */
public class ScoringModel extends DefaultSimilarity implements Cloneable {
	/** Identifies the default scoring model */
	public static final String DEFAULT_MODEL_NAME = "default";
	/** Identifies the basic TF-IDF ({@link DefaultSimilarity}) model */
	public static final String TFIDF_MODEL_NAME  = "tfidf";

	private static final ScoreTable DEFAULT_FREQUENCY_TABLE = createDefaultFrequencyTable();
	private static final ScoreTable DEFAULT_POSITION_TABLE = createDefaultPositionTable();
	private static final ScoreTable DEFAULT_ORDERED_PROXIMITY = createDefaultOrderedProximity();
	private static final ScoreTable DEFAULT_UNORDERED_PROXIMITY = createDefaultUnorderedProximity();

	private ScoreTable frequency = DEFAULT_FREQUENCY_TABLE;
	private ScoreTable position = DEFAULT_POSITION_TABLE;
	private ScoreTable ordered = DEFAULT_ORDERED_PROXIMITY;
	private ScoreTable unordered = DEFAULT_UNORDERED_PROXIMITY;
	private String name = null;
	/**
	 * The default norm applies to any field without its own entry in lengthNorms.
	 */
	private LengthNorm defaultLengthNorm = new LengthNorm(0, Integer.MAX_VALUE, 0, 0f);
	/**
	 * Keyed by field name; getLengthNorm falls back to defaultLengthNorm for absent keys.
	 */
	private Map<String, LengthNorm> lengthNorms = new HashMap<String, LengthNorm>();
	private boolean distributedIdf = true;

	/**
	 * Create a scoring model with the default score tables and the specified name.
	 */
	public ScoringModel(String name) {
		this.name = name;
	}

	/**
	 * Create a normalized form of this model.
	 * <ul>
	 * <li> Frequency scores are not normalized.
	 * <li> Normalized positions have a maximum value of 1.
	 * <li> Ordered and unordered proximity are normalized by the larger of their two maximum scores.
	 * </ul>
	 */
	public ScoringModel normalize() {
		// super.clone() is shallow, so the clone starts out sharing every table and the
		// length-norm map with this model; clone() gives it a fresh map copy, but the three
		// assignments below keep the original frequency table and default norm and copy the map
		// again, so later addLengthNorm calls on one model are not seen by the other.
		final ScoringModel clone = clone();
		clone.frequency = frequency;
		clone.defaultLengthNorm = defaultLengthNorm;
		clone.setLengthNorms(lengthNorms);

		// Normalize position scores
		clone.position = position.normalize(1f/position.getMaxScore());
		
		// Normalize proximity scores.
		float maxScore = Math.max(ordered.getMaxScore(), unordered.getMaxScore());
		// Both proximity tables share one divisor so ordered and unordered scores stay comparable;
		// with the default tables both maxima are 10 and 9, so each is scaled by 1/10. A table
		// whose maximum is zero would give an infinite factor.
		clone.ordered = ordered.normalize(1f/maxScore);
		clone.unordered = unordered.normalize(1f/maxScore);
		return clone;
	}

	/**
	 * True if and only if IDF is based on a distributed index. Default is true.
	 */
	public boolean isDistributedIdf() {
		return distributedIdf;
	}

	public void setDistributedIdf(boolean value) {
		distributedIdf = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}
	/** 
	 * Get the length norm used as the default value. 
	 */
	public LengthNorm getDefaultLengthNorm() {
		return defaultLengthNorm;
	}

	/**
	 * Set the default length norm. The default is used only when a field in the query
	 * has no field-specific length norm.
	 * @throws IllegalArgumentException if value is null.
	 */
	public void setDefaultLengthNorm(LengthNorm value) {
		if (value == null)
			throw new IllegalArgumentException("Default length norm cannot be null");
		defaultLengthNorm = value;
	}

	/**
	 * Get a mutable map of LengthNorm objects for scoring different fields.
	 */
	public Map<String, LengthNorm> getLengthNorms() {
		return lengthNorms;
	}

	/** Get the length norm that applies to the specified field */
	public LengthNorm getLengthNorm(String field) {
		final LengthNorm norms = lengthNorms.get(field);
		return (norms == null) ? this.defaultLengthNorm : norms;
	}

	/**
	 * Add or replace a field-specific length norm.
	 */
	public void addLengthNorm(String fieldName, LengthNorm value) {
		lengthNorms.put(fieldName, value);
	}

	/**
	 * Replace all of the current length norms with the argument.
	 */
	public void setLengthNorms(Map<String, LengthNorm> value) {
		// Copies the entries so later changes to the caller's map do not leak in; a null argument
		// leaves the model with an empty map.
		final Map<String, LengthNorm> newValue = new HashMap<String, LengthNorm>();
		if (value != null) {
			for (Map.Entry<String, LengthNorm> entry : value.entrySet()) {
				newValue.put(entry.getKey(), entry.getValue());
			}
		}
		this.lengthNorms = newValue;
	}

	/** Get the table used for adjusting positions */
	public ScoreTable getPositionTable() {
		return position;
	}

	/** Set the table used for adjusting positions */
	public void setPositionTable(ScoreTable value) {
		// A null table restores the shared default rather than leaving the field null, which
		// equals() and normalize() rely on.
		position = (value != null) ? value : DEFAULT_POSITION_TABLE;
	}

	/** Get the table used for adjusting the score based on order-sensitive proximity scores */
	public ScoreTable getOrderedProximity() {
		return ordered;
	}

	/** Set the table used for adjusting the score based on order-sensitive proximity scores*/
	public void setOrderedProximity(ScoreTable value) {
		ordered = (value != null) ? value : DEFAULT_ORDERED_PROXIMITY;
	}

	/** Get the table used for adjusting the score based on order-insensitive proximity scores*/
	public ScoreTable getUnorderedProximity() {
		return unordered;
	}

	/** Set the table used for adjusting the score based on order-insensitive proximity scores*/
	public void setUnorderedProximity(ScoreTable value) {
		unordered = (value != null) ? value : DEFAULT_UNORDERED_PROXIMITY;
	}

	/** Get the table used for adjusting the score based on term frequency */
	public ScoreTable getFrequencyTable() {
		return frequency;
	}

	/** Set the table used for adjusting the score based on term frequency*/
	public void setFrequencyTable(ScoreTable value) {
		frequency = (value != null) ? value : DEFAULT_FREQUENCY_TABLE;
	}

	/**
	 * Computes the normalization value for a query given the sum of the squared weights of each of the query terms.
	 * This value is then multipled into the weight of each query term.
	 * 
	 * <p>This does not affect ranking, but rather just attempts to make scores from different queries comparable.
	 * Accordingly, the queryNorm can't be infinite.
	 */
	@Override
	public float queryNorm(float sumOfSquaredWeights) {
		final float norm = super.queryNorm(sumOfSquaredWeights);
		// An infinite norm comes from a zero sum of squared weights; returning 1 keeps query
		// weights finite and unscaled.
		return Float.isInfinite(norm) ? 1f : norm;
	}

	/**
	 * Compute the base score for a given frequency. The term frequency is almost always a
	 * sum of member term frequencies rather than an actual set count.
	 * @param freq sum of the frequencies of members of the object
	 */
	public float tf(float freq) {
		// The frequency is truncated to an int before lookup, so 2.9 scores the same as 2.
		return frequency.score((int)freq);
	}

	public float sloppyFreq(int distance) {
		// Sloppy phrase matches are scored from the ordered proximity table, indexed by the
		// distance.
		return ordered.score(distance);
	}

	/**
	 * Compute an index-time normalization value for this field instance:
	 * <code>state.boost * (float) (1.0 / Math.sqrt(numTerms))</code> where
	 * <code>numTerms = state.length - state.numOverlap</code>, or the boost alone if there are no terms.
	 */
	@Override
	public float lengthNorm(FieldInvertState state) {
		// Overlapping tokens, such as synonyms at the same position, are not counted. For example,
		// length 10 with 1 overlap gives boost * 1/sqrt(9) = boost / 3.
		final int numTerms = state.getLength() - state.getNumOverlap();
		// Prevents a division by zero for a field whose tokens are all overlaps or that has none.
		if (numTerms == 0) return state.getBoost(); 
		return state.getBoost() * (float) (1d / Math.sqrt(numTerms));
	}

	/**
	 * Create a scorer for the specified field.
	 */
	public com.bradato.lucene.search.spans.SimScorer scorer(IndexSearcher searcher, String field) throws IOException {
		return new TFIDFScorer(searcher, field);
	}

	/**
	 * Falls back to a plain TF-IDF scorer when the searcher's similarity is not a ScoringModel.
	 */
	public static com.bradato.lucene.search.spans.SimScorer createScorer(IndexSearcher searcher, String field) throws IOException {
		final Similarity sim = searcher.getSimilarity(true);
		if (sim instanceof ScoringModel)
			return ((ScoringModel)sim).scorer(searcher, field);
		else
			return new TFIDFScorer(searcher, field);
	}

	/**
	 * These static accessors let callers holding any Similarity get a table, using the defaults
	 * for non-ScoringModel similarities.
	 */
	public static ScoreTable getFrequencyTable(Similarity similarity) {
		if (similarity instanceof ScoringModel)
			return ((ScoringModel)similarity).frequency;
		else
			return DEFAULT_FREQUENCY_TABLE;
	}

	public static ScoreTable getPositionTable(Similarity similarity) {
		if (similarity instanceof ScoringModel)
			return ((ScoringModel)similarity).position;
		else
			return DEFAULT_POSITION_TABLE;
	}

	public static ScoreTable getOrderedProximity(Similarity similarity) {
		if (similarity instanceof ScoringModel)
			return ((ScoringModel)similarity).ordered;
		else
			return DEFAULT_ORDERED_PROXIMITY;
	}

	public static ScoreTable getUnorderedProximity(Similarity similarity) {
		if (similarity instanceof ScoringModel)
			return ((ScoringModel)similarity).unordered;
		else
			return DEFAULT_UNORDERED_PROXIMITY;
	}

	@Override
	public ScoringModel clone() {
		try {
			final ScoringModel clone = (ScoringModel)super.clone();
			// Gives the clone its own length-norm map so additions to one model do not change the
			// other; the LengthNorm values themselves are shared.
			clone.setLengthNorms(this.getLengthNorms());
			return clone;
		} catch (CloneNotSupportedException ex) {
			// Cannot happen since this class implements Cloneable.
			throw new RuntimeException(ex);
		}
	}

	private static ScoreTable createDefaultFrequencyTable() {
		final List<Segment> segments = new ArrayList<Segment>(3);
		// Each segment is (min, max, count); the frequency table rises with the score range.
		segments.add(new Segment(0, 2, 6));
		segments.add(new Segment(2, 7, 10));
		segments.add(new Segment(7, 10, 240));
		return new ScoreTable(ScoreTableType.FREQUENCY, segments);
	}

	private static ScoreTable createDefaultPositionTable() {
		final List<Segment> segments = new ArrayList<Segment>(3);
		// Position segments run from high scores down to low; the later, lower ranges carry larger
		// counts.
		segments.add(new Segment(5, 10, 8));
		segments.add(new Segment(2.5f, 5f, 64));
		segments.add(new Segment(0, 2.5f, 184));
		return new ScoreTable(ScoreTableType.POSITION, segments);
	}

	private static ScoreTable createDefaultOrderedProximity() {
		final List<Segment> segments = new ArrayList<Segment>(3);
		segments.add(new Segment(5, 10, 8));
		segments.add(new Segment(2.5f, 5f, 64));
		segments.add(new Segment(0, 2.5f, 184));
		return new ScoreTable(ScoreTableType.PROXIMITY, segments);
	}

	private static ScoreTable createDefaultUnorderedProximity() {
		final List<Segment> segments = new ArrayList<Segment>(3);
		// Same shape as the ordered table but shifted lower, so unordered matches top out at 9
		// rather than 10.
		segments.add(new Segment(4, 9, 8));
		segments.add(new Segment(1f, 4f, 64));
		segments.add(new Segment(0f, 1f, 184));
		return new ScoreTable(ScoreTableType.PROXIMITY, segments);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.defaultLengthNorm == null) ? 0 : this.defaultLengthNorm.hashCode());
		result = prime * result + ((this.frequency == null) ? 0 : this.frequency.hashCode());
		result = prime * result + ((this.lengthNorms == null) ? 0 : this.lengthNorms.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.position == null) ? 0 : this.position.hashCode());
		result = prime * result + ((this.ordered == null) ? 0 : this.ordered.hashCode());
		result = prime * result + ((this.unordered == null) ? 0 : this.unordered.hashCode());
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ScoringModel) {
			final ScoringModel o = (ScoringModel)other;
			// Only name may be null here; the other fields are never null given the setter
			// defaults, and distributedIdf is not compared although hashCode also ignores it.
			return ObjectUtils.equals(name, o.name)
				&& frequency.equals(o.frequency)
				&& position.equals(o.position)
				&& ordered.equals(o.ordered)
				&& unordered.equals(o.unordered)
				&& defaultLengthNorm.equals(o.defaultLengthNorm)
				&& lengthNorms.equals(o.lengthNorms);
		}
		return false;
	}
}
