package com.bradato.sdk.client;

import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.client.exposedapi.jmx.JmxManageable;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.CloseableIterable;
import com.bradato.sdk.search.relevancy.Signal;

import java.util.Date;
import java.util.Set;

/**
 * Records the signals of users (clicks, purchases, ...) that relevancy models learn from. Offered
 * over the node's JMX, so tools in their own process add signals too.
 */
@JmxManageable
public interface SignalTrackingApi extends ExposedApi {

    /**
     * The JmxManageable mark also makes this operation reachable through the node's JMX.
     */
    void addSignal(Signal signal) throws BradatoException;

    /**
     * Removes every recorded signal of the given type, whatever the model.
     */
    void deleteSignals(String signalType) throws BradatoException;

    /**
     * @return the signals of the model recorded in the time range, of the types; the caller closes
     *         it
     */
    CloseableIterable<Signal> getSignals(String modelName, Date startTime, Date endTime, Set<String> signalTypes);
}
