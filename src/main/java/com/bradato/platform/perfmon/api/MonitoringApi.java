package com.bradato.platform.perfmon.api;

import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;

import java.util.List;
import java.util.Map;

/**
 * Reads what the performance monitor has recorded.
 */
public interface MonitoringApi {

    /**
     * @param name a metric name
     * @return the instances of the metric, with their ids; empty when there are none
     * @throws BradatoException when the monitor can not be read
     */
    List<MetricInstance> getMetricInstanceByName(String name) throws BradatoException;

    /**
     * @param metricInstanceIds ids of metric instances
     * @return for each instance that has data, its latest value (a single value and time)
     * @throws BradatoException when the monitor can not be read
     */
    Map<Long, MetricData> getLastDataByMetricInstance(long... metricInstanceIds) throws BradatoException;
}
