package com.bradato.perfmon.client.api;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;

import java.util.List;
import java.util.Map;

/**
 * Tells the performance monitor which metrics a part of the system offers and which metrics it
 * derives from them.
 */
public interface MetricDefinitionSource {

    /**
     * @return the metric instances offered, each with the source of its values; a null source
     *         marks an instance whose value never changes (see {@link MetricInstance#getConstantValue()})
     * @throws BradatoException when the metrics can not be listed
     */
    Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException;

    /** @return the metrics derived from sampled ones; null or empty when there are none */
    List<DerivedMetricDefinition> getDerivedMetrics();
}
