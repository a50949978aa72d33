/*
 * Drives each derived metric through a fake context that holds two samples per source instance, a
 * set of instances marked fresh for the current round, and a map of recorded results. Each test
 * builds source instances, creates the metric from a definition with parameters and optional fixed
 * dimensions, calls evaluate, and checks the recorded values along with the dimensions and units
 * of the recorded instances. The cases cover rates taken from the change between the two samples,
 * sums and maxima across a dimension, differences and percentages over fixed dimensions, and the
 * refusal of a definition that lacks a parameter.
 */
package com.bradato.platform.perfmon.derived;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The rules of the derived metrics: rates from running totals, ratios, sums across dimensions,
 * fixed dimensions, and the rule that only freshly sampled sources yield a value.
 */
public class DerivedMetricTest {

    /** Instances with their latest two values; records the derived values. */
    private static final class FakeContext implements DerivedMetric.Context {
        /**
         * Insertion order keeps getInstances and the ids in the order the test adds them.
         */
        final Map<MetricInstance, MetricData> data = new LinkedHashMap<MetricInstance, MetricData>();
        /**
         * Instances sampled in the current round; isUpdated answers from this set.
         */
        final Set<MetricInstance> updated = new HashSet<MetricInstance>();
        /**
         * A second record for the same instance replaces the first value.
         */
        final Map<MetricInstance, Double> recorded = new LinkedHashMap<MetricInstance, Double>();

        /**
         * Ids run 1, 2, 3 in order of adding. The two samples are (t0, v0) and (t1, v1), with
         * times in milliseconds, and fresh marks the instance as updated.
         */
        MetricInstance add(String name, String units, Map<String, String> dims, long t0, double v0, long t1, double v1, boolean fresh) {
            Metric m = new Metric();
            m.setName(name);
            m.setUnits(units);
            MetricInstance mi = new MetricInstance();
            mi.setMetric(m);
            for (Map.Entry<String, String> e : dims.entrySet()) {
                mi.putDimension(e.getKey(), e.getValue());
            }
            mi.setId(data.size() + 1);
            data.put(mi, new MetricData(new long[] {t0, t1}, new double[] {v0, v1}));
            if (fresh) {
                updated.add(mi);
            }
            return mi;
        }

        @Override
        public List<MetricInstance> getInstances(String metricName) {
            List<MetricInstance> res = new ArrayList<MetricInstance>();
            for (MetricInstance mi : data.keySet()) {
                if (mi.getMetric().getName().equals(metricName)) {
                    res.add(mi);
                }
            }
            return res;
        }

        @Override
        public MetricData getLastData(MetricInstance instance) {
            return data.get(instance);
        }

        @Override
        public boolean isUpdated(MetricInstance instance) {
            return updated.contains(instance);
        }

        @Override
        public void record(MetricInstance instance, double value) {
            recorded.put(instance, value);
        }

        /**
         * Fails unless exactly one value was recorded, showing the map in the message.
         */
        double only() {
            assertEquals(recorded.toString(), 1, recorded.size());
            return recorded.values().iterator().next();
        }
    }

    /**
     * Arguments alternate key and value.
     */
    private static Map<String, String> dims(String... kv) {
        return ObjectUtils.newMap((Object[]) kv);
    }

    /**
     * init must run before evaluate; a definition lacking a required parameter is refused here, as
     * the last test shows.
     */
    private static DerivedMetric create(DerivedMetric dm, String name, Map<String, String> params, Map<String, String> fixedDims) {
        Metric template = new Metric();
        template.setName(name);
        dm.init(new DerivedMetricDefinition(template, dm.getClass().getName(), params, fixedDims));
        return dm;
    }

    @Test
    public void velocityAddsTheRatesOfTheNodesAndLeavesOutRestartedOnes() {
        FakeContext ctx = new FakeContext();
        // 300 queries in 30 s on n1 (10/s), 60 in 30 s on n2 (2/s), and n3 restarted (went down)
        ctx.add("queryCount", "Queries", dims("nodeset", "n1"), 0, 100, 30000, 400, true);
        // n2 is not fresh, yet its 60 in 30 s still adds 2/s, giving a total of 10 + 2 = 12.
        ctx.add("queryCount", "Queries", dims("nodeset", "n2"), 0, 0, 30000, 60, false);
        // Its value falls from 500 to 5, so n3 adds nothing to the sum.
        ctx.add("queryCount", "Queries", dims("nodeset", "n3"), 0, 500, 30000, 5, true);
        DerivedMetric v = create(new Velocity(), "totalQps", dims("sourceName", "queryCount", "dimension", "nodeset"), null);
        v.evaluate(ctx);
        assertEquals(12.0, ctx.only(), 1e-9);
        // The recorded instance's units are the source's units followed by Per Second.
        assertEquals("Queries Per Second", ctx.recorded.keySet().iterator().next().getMetric().getUnits());

        ctx.recorded.clear();
        // dimensionValue narrows the rate to n2 alone, the one instance without a fresh sample.
        create(new Velocity(), "qps", dims("sourceName", "queryCount", "dimension", "nodeset", "dimensionValue", "n2"), null).evaluate(ctx);
        // n2 got no new value in this round: nothing is recorded
        assertTrue(ctx.recorded.isEmpty());
    }

    @Test
    public void sumAcrossDimensionGroupsAndCopiesDimensions() {
        FakeContext ctx = new FakeContext();
        // The last values are summed per workflow: w1 gives 10 + 5 = 15, counting b though it is
        // not fresh, and w2 gives 7.
        ctx.add("component.processingTime", "Milliseconds", dims("workflow", "w1", "component", "a", "workflowType", "ingest"), 0, 0, 1, 10, true);
        ctx.add("component.processingTime", "Milliseconds", dims("workflow", "w1", "component", "b", "workflowType", "ingest"), 0, 0, 1, 5, false);
        ctx.add("component.processingTime", "Milliseconds", dims("workflow", "w2", "component", "c", "workflowType", "query"), 0, 0, 1, 7, true);
        create(new SumAcrossDimension(), "workflow.processingTime",
            dims("sourceName", "component.processingTime", "dimension", "workflow", "groupBy", "workflow", "sourceDimensionsToCopy", "workflowType"), null)
            .evaluate(ctx);
        assertEquals(2, ctx.recorded.size());
        for (Map.Entry<MetricInstance, Double> e : ctx.recorded.entrySet()) {
            Map<String, String> d = e.getKey().getDimensions();
            if ("w1".equals(d.get("workflow"))) {
                assertEquals(15.0, e.getValue(), 0);
                // Only the grouping dimension and the copied workflowType stay; component is
                // dropped.
                assertEquals(dims("workflow", "w1", "workflowType", "ingest"), d);
            } else {
                assertEquals(7.0, e.getValue(), 0);
                assertEquals(dims("workflow", "w2", "workflowType", "query"), d);
            }
        }
    }

    @Test
    public void binaryVelocityTrendIsPerSecondOfAProcessingTime() {
        FakeContext ctx = new FakeContext();
        // 50 messages in 2000 ms of processing: 25 per second of activity
        ctx.add("component.msgs", "Messages", dims("component", "a"), 0, 100, 60000, 150, true);
        // Messages rise by 150 - 100 = 50 and processing time by 3000 - 1000 = 2000 ms; 50 / 2000
        // times 1000 gives 25.
        ctx.add("component.processingTime", "Milliseconds", dims("component", "a"), 0, 1000, 60000, 3000, true);
        create(new BinaryVelocityTrend(), "component.msgs/sec", dims("op1Name", "component.msgs", "op2Name", "component.processingTime"), null)
            .evaluate(ctx);
        assertEquals(25.0, ctx.only(), 1e-9);

        // 60 messages in no measurable processing time (a fast stage): as if in the millisecond it is measured in
        FakeContext fast = new FakeContext();
        fast.add("component.msgs", "Messages", dims("component", "a"), 0, 100, 60000, 160, true);
        // Processing time stays at 3000, a change of 0 ms, which is counted as 1 ms: 60 / 1 times
        // 1000 gives 60000.
        fast.add("component.processingTime", "Milliseconds", dims("component", "a"), 0, 3000, 60000, 3000, true);
        create(new BinaryVelocityTrend(), "component.msgs/sec", dims("op1Name", "component.msgs", "op2Name", "component.processingTime"), null)
            .evaluate(fast);
        assertEquals(60000.0, fast.only(), 1e-9);

        // 900 ms of latency over 3 queries: 300 ms each, no per second scaling
        FakeContext q = new FakeContext();
        q.add("total query latency", "Milliseconds", dims(), 0, 100, 30000, 1000, true);
        // Latency rises by 1000 - 100 = 900 and queries by 10 - 7 = 3.
        q.add(".total queries", "Queries", dims(), 0, 7, 30000, 10, true);
        create(new BinaryVelocityTrend(), "averageQueryLatency", dims("op1Name", "total query latency", "op2Name", ".total queries"), null)
            .evaluate(q);
        // The two cases above were multiplied by 1000; this one is the plain 900 / 3.
        assertEquals(300.0, q.only(), 1e-9);
    }

    @Test
    public void percentMetricsUseTheFixedDimensions() {
        FakeContext ctx = new FakeContext();
        // The size instance is not fresh yet still serves as an operand; the fixed dimensions pick
        // path / over /data among the used instances.
        ctx.add("os.filesystem.size", "Kilobytes", dims("hostname", "h", "path", "/"), 0, 1000000, 1, 1000000, false);
        ctx.add("os.filesystem.used", "Kilobytes", dims("hostname", "h", "path", "/"), 0, 200000, 1, 250000, true);
        ctx.add("os.filesystem.used", "Kilobytes", dims("hostname", "h", "path", "/data"), 0, 1, 1, 2, true);
        Map<String, String> fixed = dims("hostname", "h", "path", "/");

        create(new Difference(), "os.filesystem.free", dims("op1Name", "os.filesystem.size", "op2Name", "os.filesystem.used"), fixed).evaluate(ctx);
        // From the last values: 1000000 - 250000 = 750000.
        assertEquals(750000.0, ctx.only(), 0);
        // The recorded instance carries exactly the fixed dimensions.
        assertEquals(fixed, ctx.recorded.keySet().iterator().next().getDimensions());

        ctx.recorded.clear();
        create(new PercentOf(), "pctUsed", dims("op1Name", "os.filesystem.used", "op2Name", "os.filesystem.size"), fixed).evaluate(ctx);
        // 250000 / 1000000 as a percentage.
        assertEquals(25.0, ctx.only(), 1e-9);

        ctx.recorded.clear();
        create(new PercentRemaining(), "pctFree", dims("op1Name", "os.filesystem.used", "op2Name", "os.filesystem.size"), fixed).evaluate(ctx);
        // 100 - 25.
        assertEquals(75.0, ctx.only(), 1e-9);
    }

    @Test
    public void percentOfPeriodAndMax() {
        FakeContext ctx = new FakeContext();
        // busy 15 s of a 60 s period
        ctx.add("component.processingTime", "Milliseconds", dims("component", "a"), 0, 5000, 60000, 20000, true);
        // Processing time rises by 20000 - 5000 = 15000 ms over the 60000 ms between the samples,
        // which is 25 percent.
        DerivedMetric p = new PercentOfPeriod();
        // createdDerivedDefinition builds the definition from the derived name and the source name
        // alone.
        p.init(PercentOfPeriod.createdDerivedDefinition("component.pctBusy", "component.processingTime"));
        p.evaluate(ctx);
        assertEquals(25.0, ctx.only(), 1e-9);

        FakeContext cpu = new FakeContext();
        cpu.add("os.cpu", "Percent", dims("hostname", "a"), 0, 10, 1, 20, true);
        cpu.add("os.cpu", "Percent", dims("hostname", "b"), 0, 90, 1, 70, false);
        // The maximum of the last values 20 and 70; b counts though it is not fresh, and its
        // earlier 90 is ignored.
        create(new MaxAcrossDimension(), "maxHostCpu", dims("sourceName", "os.cpu", "dimension", "hostname"), null).evaluate(cpu);
        assertEquals(70.0, cpu.only(), 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingParameterIsRefused() {
        // Difference needs op2Name as well as op1Name; init throws IllegalArgumentException before
        // any evaluate.
        create(new Difference(), "free", dims("op1Name", "a"), null);
    }
}
