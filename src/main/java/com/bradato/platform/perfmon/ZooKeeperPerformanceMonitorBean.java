/*
 * Exposes six ZooKeeper server statistics as metrics whose value sources all read cached fields,
 * refreshing them first through updateIfNeeded. A refresh sends the SRVR four-letter word over the
 * connection from CuratorHelper and parses the reply map with val, which turns absent or
 * unparseable entries into NaN. Because of the cache, one refresh serves every metric sampled
 * within half the update interval.
 */
package com.bradato.platform.perfmon;

import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.sdk.BradatoException;
import com.bradato.service.CuratorHelper;
import com.bradato.zoo.FourLetterWord;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZooKeeperPerformanceMonitorBean implements MetricDefinitionSource {
    
    private static final String LATENCY_MIN_AVG_MAX = "latency min/avg/max";
    
    /**
     * This is the sample interval of each metric; refreshes are allowed at half of it, 30 seconds.
     */
    private static final long UPDATE_RATE = 60; // seconds
    
    private static final long UPDATE_RATE_MS = UPDATE_RATE*1000L;
    
    
    /**
     * Cached values start as NaN and stay NaN until a refresh finds the matching key.
     */
    private double averageLatency = Double.NaN;
    private double received = Double.NaN;
    private double sent = Double.NaN;
    private double connections = Double.NaN;
    private double outstanding = Double.NaN;
    private double nodes = Double.NaN;
    
    
    @Override
    public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
        Map<MetricInstance, MetricValueSource> res = new HashMap<>();

        Metric m = new Metric();
        m.setName("zk.latency.average");
        m.setUnits("Milliseconds");
        m.setDesiredSampleInterval(UPDATE_RATE_MS);
        m.setType(Metric.Type.COUNT);
        m.setSubsystem("ESB");

        MetricInstance mi = new MetricInstance();
        mi.setMetric(m);
        mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "zookeeper");

        // Sampling calls updateIfNeeded before reading the field, so the first of several metrics
        // sampled together pays for the query and the rest reuse its values.
        res.put(mi, () -> {
            updateIfNeeded();
            return averageLatency;
        });
        
        m = m.clone();
        m.setName("zk.outstanding");
        m.setDescription("number of queued client requests");
        // Units Count carries through the following clones, along with the 60 s interval and the
        // ESB subsystem.
        m.setUnits("Count");
        mi = new MetricInstance();
        mi.setMetric(m);
        mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "zookeeper");
        res.put(mi, () -> {
            updateIfNeeded();
            return outstanding;
        });
        
        m = m.clone();
        m.setName("zk.connections");
        m.setDescription("number of client connections");
        mi = new MetricInstance();
        mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "zookeeper");
        mi.setMetric(m);
        res.put(mi, () -> {
            updateIfNeeded();
            return connections;
        });
        
        m = m.clone();
        m.setName("zk.nodes");
        m.setDescription("number of znodes in the ZK namespace");
        mi = new MetricInstance();
        mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "zookeeper");
        mi.setMetric(m);
        res.put(mi, () -> {
            updateIfNeeded();
            return nodes;
        });
        
        m = m.clone();
        m.setName("zk.received");
        m.setDescription("number of client requests (typically operations) received");
        // TREND stays set for zk.sent, which is cloned from this metric next.
        m.setType(Metric.Type.TREND);
        mi = new MetricInstance();
        mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "zookeeper");
        mi.setMetric(m);
        res.put(mi, () -> {
            updateIfNeeded();
            return received;
        });
        
        m = m.clone();
        m.setName("zk.sent");
        m.setDescription("number of client packets sent (responses and notifications)");
        
        mi = new MetricInstance();
        mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), "zookeeper");
        mi.setMetric(m);
        res.put(mi, () -> {
            updateIfNeeded();
            return sent;
        });
        
        return res;
    }
    
    /**
     * Starts at 0, so the first sample always triggers a query.
     */
    private volatile long lastUpdate = 0L;
    protected void updateIfNeeded() {
        long currentMs = System.currentTimeMillis();
        
        // With UPDATE_RATE_MS at 60000 the threshold is 30000: a sample 31 s after the last
        // refresh queries again, while one 20 s after reuses the cache.
        if(currentMs - lastUpdate > (UPDATE_RATE_MS/2)) {
        
            Map<String,String> resp = FourLetterWord.execute(CuratorHelper.getConnectionInfo(), FourLetterWord.Word.SRVR);
            averageLatency = val(resp, LATENCY_MIN_AVG_MAX);
            received = val(resp, "received");
            sent = val(resp, "sent");
            connections = val(resp, "connections");
            outstanding = val(resp, "outstanding");
            nodes = val(resp, "node count");
            
            // Set only after the fields are filled, so if the query throws, lastUpdate is
            // unchanged and the next sample retries.
            lastUpdate = currentMs;
        }
        
    }


    @Override
    public List<DerivedMetricDefinition> getDerivedMetrics() {
        return Collections.emptyList();
    }
    
    private double val(Map<String,String> resp, String key) {
        // A null reply map sets every field to NaN for this refresh.
        if(resp == null) { return Double.NaN; }
        String v = resp.get(key);
        if(v == null) { return Double.NaN; }
        try {
            // the average is the middle part of min/avg/max
            if(key.equals(LATENCY_MIN_AVG_MAX)) {
                // For a value like 0/2/15 the middle part gives an average of 2; a value without a
                // slash throws and yields NaN.
                v = v.split("/")[1];
            }
            return Double.valueOf(v);
        } catch(Exception ex) {
            return Double.NaN;
        }
    }

}
