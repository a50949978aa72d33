package com.bradato.platform.relevancy;

import java.util.Arrays;

/**
 * Implements a sparse vector whose values are not contiguous and have a relevance weight
 *
 * Vectors collected for defining a documents query relevance are sparse, so this
 * implementation tries to do as little as possible and just piggy backs on top
 * of java primitive arrays.  Train vectors are used because:
 *
 * <OL>
 * <LI>The train vectors are sparse.  Only a few features have values for documents, although
 *     queries may collect different features.  This means that while storing vectors,
 *     any non-zero features for the sets are selected and placed in a temporary array.
 * </LI>
 * <LI>Models have a corresponding vector, but it has a predetermined index.  Thus, it is better
 *     to store the vector as a list of features and allow downselection to a model vector.</LI>
 *
 * </OL>
 */
public class TrainingVector implements Comparable<TrainingVector> {

    /**
     * Defines an epsilon size for data points.
     *
     * Values within this distance of zero are treated as zero.
     */
    public static final double EPSILON = 0.0001;

    /**
     * Immutable weight value
     */
    public final double weight;

    /**
     * Feature indexes where values are indexed for this vector.  Features
     * are always sorted by their identifier.
     */
    private final int[] features;
    /**
     * Values corresponding to the feature index for this vector element
     */
    private final double[] values;

    /**
     * Number of entries in use; features[0..count) and values[0..count) hold the data, and the
     * rest of each array is unused.
     */
    private int count = 0;
    private float modelScore = 0;


    /**
     * Creates a new empty vector with the given weight using a default
     * capacity of <i>10</i>.
     */
    public TrainingVector(double weight) {
        this(weight, 10);
    }

    /**
     * Creates a new vector with the given capacity.
     *
     * @param capacity the maximum size the vector can hold
     */
    public TrainingVector(double weight, int capacity) {
        this.weight = weight;
        this.features = new int[capacity];
        this.values = new double[capacity];
    }

    /**
     * Gets the model score for this training vector.
     *
     * The default value returned is <i>0.0f</i>, but can be assigned by
     * calling {@link #score(float...)}.
     *
     * @return the last computed model score
     */
    public float getModelScore() {
        return modelScore;
    }

    /**
     * Computes the score of this vector using the given model.
     *
     * This method computes the inner product of this vector and the model and
     * stores the result which can be retrieved by calling {@link #getModelScore()}.
     *
     * @param model the score model to use
     * @return this vector, for fluent syntax
     */
    public TrainingVector score(float... model) {
        modelScore = 0.0f;
        for ( int i = 0; i < count; ++i ) {
            // Feature ids start at 1, and the model array starts at 0; for example, feature 3 is
            // scaled by model[2].
            int index = features[i] - 1;
            // This break relies on features being sorted in ascending order, because every feature
            // after the first one out of range is out of range too.
            if ( index >= model.length ) {
                break;
            }
            modelScore += ( values[i] * model[index] );
        }
        return this;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(TrainingVector other) {
        // Weights within EPSILON of each other compare as equal. For example, 1.00005 and 1.0
        // return 0, so this ordering is not consistent with equals.
        final double delta = this.weight - other.weight;
        if ( delta > EPSILON ) {
            return 1;
        }
        if ( delta < -EPSILON ) {
            return -1;
        }
        return 0;
    }

    /**
     * Creates a new vector using the given double array.
     *
     * @param weight weight for the new vector
     * @param features features indexes starting at <i>1</i> for this vector
     * @return a new vector with all non-zero features
     */
    public static TrainingVector valueOf(double weight, double... features) {
        // The capacity is the full input length, but zero entries are dropped, so count can end up
        // smaller than capacity.
        TrainingVector v = new TrainingVector(weight, features.length);
        for ( int i = 0; i < features.length; ++i ) {
            v.add(i+1, features[i]); // zero values are dropped here
        }
        return v;
    }


    /**
     * Creates a new vector this - other.  The weight of the new vector this.weight - other.weight.
     *
     * @param other the other vector to subtract
     * @return a new vector with non-zero features
     */
    public TrainingVector minus(TrainingVector other) {
        int capacity = 0;
        int a = 0;
        int b = 0;
        // The first pass only counts how many distinct feature ids the two vectors share or hold,
        // to size the result; a shared id counts once.
        while ( a < count && b < other.count ) {
            final int af = features[a];
            final int bf = other.features[b];
            if (  af == bf  ) {
                ++a; ++b;
            } else if ( af < bf ) {
                ++a;
            } else {
                ++b;
            }
            ++capacity;
        }
        capacity += count - a;
        capacity += other.count - b;

        TrainingVector result = new TrainingVector( weight - other.weight, capacity );
        a = 0;
        b = 0;
        while ( a < count && b < other.count ) {
            final int af = features[a];
            final int bf = other.features[b];
            if (  af == bf  ) {
                // When the two values cancel to within EPSILON, add drops the entry, so the result
                // can hold fewer entries than the capacity allows.
                result.add(af, values[a] - other.values[b]);
                ++a; ++b;
            } else if ( af < bf ) {
                result.add(af, values[a]);
                ++a;
            } else {
                result.add(bf, -other.values[b]);
                ++b;
            }
        }
        while ( a < count ) {
            result.add( features[a], values[a] );
            ++a;
        }
        while (b < other.count ) {
            result.add( other.features[b], -other.values[b] );
            ++b;
        }
        return result;
    }

    /**
     * Appends a value to the end of the vector.
     *
     * This method performs no ordering or capacity checks; callers are expected to add
     * features in ascending order.  Use {@link #insort(int, double)} to keep the values sorted.
     *
     * @param featureId the feature identifier for the value being added
     * @param value the value of the feature
     */
    public void add(int featureId, double value) {
        // Values within EPSILON of zero are never stored, so a vector holds no explicit zeros.
        if ( value > EPSILON || value < -EPSILON ) { // only insert non-zero values
            // There is no capacity check here, so adding past the capacity given at construction
            // throws ArrayIndexOutOfBoundsException.
            features[count] = featureId;
            values[count] = value;
            count++;
        }
    }

    /**
     * Inserts a value to the vector in the correct location to keep the values sorted by
     * feature id.
     *
     * @param featureId the vector index to append at
     * @param value the value to store at the given index
     */
    public void insort(int featureId, double value) {
        // The binary search needs features[0..count) to be sorted, so a vector built with add()
        // out of order breaks insort.
        int bisect = Arrays.binarySearch(features, 0, count, featureId);
        // If featureId is already present, the call does nothing and the existing value stays.
        // Unlike add, a zero value is stored here.
        if ( bisect < 0 ) {
            // convert position from signed value...
            int index = -bisect - 1;
            // insort the value by shifting up all values above the index
            for ( int j = count; j > index; --j ) {
                features[j] = features[j-1];
                values[j] = values[j-1];
            }
            features[index] = featureId;
            values[index] = value;
            count++;
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    /**
     * Appends squished vector data to the given string buffer.
     *
     * @param buffer the buffer to append vector data to
     */
    public void toString(StringBuilder buffer) {
        // An empty vector writes nothing; otherwise entries are written as "id:value" separated by
        // single spaces, for example "1:0.5 3:2.0".
        if ( count > 0 ) {
            buffer.append(features[0]).append(':').append(values[0]);
            for ( int i = 1; i < count; ++i ) {
                buffer.append(' ').append(features[i]).append(':').append(values[i]);
            }
        }
    }
}
