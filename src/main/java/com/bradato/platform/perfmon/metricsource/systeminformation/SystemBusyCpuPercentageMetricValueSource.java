package com.bradato.platform.perfmon.metricsource.systeminformation;

import org.hyperic.sigar.Cpu;

/**
 * The percent of the host's CPU time not spent idle.
 */
public class SystemBusyCpuPercentageMetricValueSource extends AbstractCpuPercentageMetricValueSource {

    @Override
    protected long time(Cpu cpu) {
        // Everything but idle, so over one interval busy plus idle is 100.
        return cpu.getTotal() - cpu.getIdle();
    }
}
