package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;
import com.bradato.util.BradatoLogger;

import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.SigarException;

/**
 * The percent of the host's CPU time spent in one state since the previous sample of this
 * source (since the host started, on the first sample). Each source keeps its own previous
 * sample, so sources read at the same moment do not disturb each other.
 */
public abstract class AbstractCpuPercentageMetricValueSource implements MetricValueSource {

    private static final BradatoLogger log = BradatoLogger.getLogger(AbstractCpuPercentageMetricValueSource.class);

    private Cpu previous = null;

    /** @return the time of the state measured, in the units of {@link Cpu#getTotal()} */
    protected abstract long time(Cpu cpu);

    /**
     * Synchronized because reading and replacing previous must be one step, or two callers could
     * diff against the same sample.
     */
    @Override
    public synchronized double getValue() {
        Cpu now;
        try {
            now = OperatingSystemInformationUtils.getCpu();
        } catch (SigarException e) {
            log.debug("Could not read the CPU times: %s", e.getMessage());
            return Double.NaN;
        }
        long total = now.getTotal() - (previous == null ? 0L : previous.getTotal());
        long time = time(now) - (previous == null ? 0L : time(previous));
        // Kept even when the result is NaN, so the next sample diffs against this one.
        previous = now;
        if (total <= 0 || time < 0) {
            return Double.NaN;
        }
        // E.g. 100 of 400 time units in the state gives 25.0.
        return 100.0 * time / total;
    }
}
