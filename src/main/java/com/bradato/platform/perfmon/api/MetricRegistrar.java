package com.bradato.platform.perfmon.api;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;

import java.util.List;

/**
 * The service of the performance monitor through which processes register the metrics they
 * offer. The monitor then samples them from the process at
 * <code>clientUri?ids=ID,ID,...</code>, which answers one <code>ID VALUE</code> line per
 * instance (see {@link com.bradato.perfmon.server.api.PerfmonClientRemotingServer}).
 */
public interface MetricRegistrar {

    /**
     * Registers metric instances and derived metrics. An instance registered before (same metric
     * name and dimensions) keeps its id; one registered by several processes is sampled from each
     * of them. A derived metric registered before is kept once.
     *
     * @param clientUri where the monitor reads the values of the instances
     * @param instances the instances offered
     * @param derivedMetrics the derived metrics, may be empty
     * @return the instances, in the same order, with their ids
     * @throws BradatoException when the registration can not be kept
     */
    List<MetricInstance> registerMetrics(String clientUri, List<MetricInstance> instances, List<DerivedMetricDefinition> derivedMetrics)
        throws BradatoException;
}
