package com.bradato.platform.perfmon.metricsource.systeminformation;

import org.hyperic.sigar.Cpu;

/**
 * The percent of the host's CPU time spent waiting for I/O.
 */
public class SystemIoWaitCpuPercentageMetricValueSource extends AbstractCpuPercentageMetricValueSource {

    @Override
    protected long time(Cpu cpu) {
        // Sigar keeps wait apart from idle, so this time falls within busy.
        return cpu.getWait();
    }
}
