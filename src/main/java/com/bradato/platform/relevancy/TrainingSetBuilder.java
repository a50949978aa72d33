package com.bradato.platform.relevancy;

import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.sdk.search.relevancy.Signal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds training vectors with weights defined for a query set and passes them to an output
 * writer.  Signals must be supplied in query, then document order so that training vectors
 * can be aggregated on a per-document basis.
 */
public class TrainingSetBuilder implements SignalCollector {

    private final TrainingSetOutput output;
    private final FeatureMap features;

    /**
     * Starts as an empty string, so the first signal with a feature vector sets the current type
     * and query through the reset branch.
     */
    private String currentSignalType = "";
    private String currentQuery = "";
    private List<TrainingVector> buffer = new ArrayList<TrainingVector>();
    private String nextDocId = null;
    private double nextWeight = 0.0;
    private RelevancyFeatureVector nextVector = null;


    /**
     * Create a new training set builder.
     *
     * @param features the feature map used to convert feature vectors to training vectors
     * @param output the output used to write trainer data
     */
    public TrainingSetBuilder(FeatureMap features, TrainingSetOutput output) {
        this.features = features;
        this.output = output;
    }

    @Override
    public void addSignal(Signal signal) throws IOException {
        addSignal(
                signal.getType(),
                signal.getQuery(),
                signal.getDocId(),
                signal.getWeight(),
                signal.getFeatureVector()
            );
    }

    /**
     * Adds the signal to the internal buffer and calls {@link #flush()} when the signal
     * type or query changes.
     *
     * Consecutive rows for the same document are merged together, summing their weights.
     * Signals without a feature vector are ignored.
     *
     * @param signalType signal type the row is from
     * @param query the query text
     * @param docId document id
     * @param weight signal weight
     * @param fv signal input features
     * @throws IOException if writing to the output fails
     */
    public void addSignal(String signalType, String query, String docId, double weight, RelevancyFeatureVector fv) throws IOException {

        // Signals without a feature vector are dropped before any state changes, so they do not
        // break up a document's run either.
        if (fv != null) {
            // A change of either signal type or query ends the current batch, so output.flush gets
            // one call per consecutive (type, query) run. If a pair shows up again later, it is
            // written as a separate batch.
            if ( !currentSignalType.equals(signalType) || !currentQuery.equals(query) ) {
                // reset phase for a new (type, query) pair...
                flush(); // flush any remaining data
                currentSignalType = signalType;
                currentQuery = query;
            }

            if ( nextDocId == null ) {
                // first document read
                nextDocId = docId;
                nextWeight = weight;
                nextVector = fv;
            } else if ( nextDocId.equals(docId) ) {
                nextWeight += weight;
                nextVector = fv;            // keep the latest vector for this document

            } else {
                // adding a new document -- flush any trailing values from the last group of vectors
                buffer.add( features.toTrainingVector(nextWeight, nextVector) );
                // setup state for next training document
                nextDocId = docId;
                nextWeight = weight;
                nextVector = fv;
            }
        }
    }

    /**
     * Ensures that all current values (including buffered vectors) are written to the output.
     *
     * This method should be called when no more signals are being added.
     *
     * @throws IOException if writing to the output fails
     */
    @Override
    public void flush() throws IOException {
        // flush any trailing data
        if ( nextDocId != null ) {
            buffer.add( features.toTrainingVector(nextWeight, nextVector) );
        }

        if ( buffer.size() != 0 ) {
            output.flush(currentSignalType, currentQuery, buffer);
        }

        // nextWeight is not reset here; the next document sets it directly, so its stale value is
        // never read.
        nextDocId = null;
        nextVector = null;
        // The list is cleared after output.flush returns, so an output that keeps the list it was
        // given will see it empty.
        buffer.clear();
    }
}
