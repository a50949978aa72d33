package com.bradato.platform.relevancy;

import java.io.IOException;
import java.util.List;

/**
 * Provides a destination for training vectors that have been built from signal data.
 */
public interface TrainingSetOutput {

    /**
     * Writes a batch of training vectors.
     *
     * @param signalType the signal type identifier for the signals
     * @param query the query used to generate the signals
     * @param buffer the set of training vectors to write
     * @throws IOException for IO errors that occur
     */
    void flush(String signalType, String query, List<TrainingVector> buffer) throws IOException;

}
