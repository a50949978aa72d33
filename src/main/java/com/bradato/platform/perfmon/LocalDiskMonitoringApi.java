/*
 * Answers monitoring queries from the files a MetricRegistry keeps on disk, so the registry must
 * be set before any query. Instance lookups go straight to it, and latest values are read per id,
 * one value each.
 */
package com.bradato.platform.perfmon;

import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what the performance monitor recorded straight from its data directory, through a
 * {@link MetricRegistry}.
 */
public class LocalDiskMonitoringApi implements MonitoringApi {

    private MetricRegistry metricRegistry;

    public void setMetricRegistry(MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    public List<MetricInstance> getMetricInstanceByName(String name) throws BradatoException {
        return metricRegistry.getInstancesByName(name);
    }

    @Override
    public Map<Long, MetricData> getLastDataByMetricInstance(long... metricInstanceIds) throws BradatoException {
        // Keys keep the order of the ids passed in, and a repeated id yields one entry.
        Map<Long, MetricData> res = new LinkedHashMap<Long, MetricData>();
        for (long id : metricInstanceIds) {
            try {
                MetricData data = metricRegistry.getLastData(id, 1);
                // An instance with no recorded values gets no entry at all rather than empty data.
                if (data.getValues().length > 0) {
                    res.put(id, data);
                }
            } catch (IOException e) {
                // One failed read ends the whole call, and no partial map is returned.
                throw new BradatoException(PlatformError.FAILED_READ, e, "Could not read the data of metric instance %d", id);
            }
        }
        return res;
    }
}
