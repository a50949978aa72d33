/*
 * Stand-in for the profiler agent's control API (com.yourkit.api.Controller), which no package
 * registry serves. It does no profiling: it keeps the status bits that EngineProfiler reads
 * (bit 4 while CPU sampling runs) and writes an empty snapshot file when asked for one.
 */
package com.yourkit.api;

import java.io.File;
import java.io.IOException;

public class Controller {
    private static final long CPU_PROFILING = 4L;
    private static final long MONITOR_PROFILING = 8L;
    private static final long STACK_TELEMETRY = 16L;

    private long status;

    /**
     * The real controller connects to the loaded profiler agent and throws when none is present;
     * this one always succeeds.
     */
    public Controller() throws Exception {
    }

    public synchronized long getStatus() {
        return status;
    }

    public synchronized void startCPUSampling(String settings) {
        status |= CPU_PROFILING;
    }

    public synchronized void stopCPUProfiling() {
        status &= ~CPU_PROFILING;
    }

    public synchronized void startMonitorProfiling() {
        status |= MONITOR_PROFILING;
    }

    public synchronized void stopMonitorProfiling() {
        status &= ~MONITOR_PROFILING;
    }

    public synchronized void enableStackTelemetry() {
        status |= STACK_TELEMETRY;
    }

    public synchronized void disableStackTelemetry() {
        status &= ~STACK_TELEMETRY;
    }

    /** Writes an empty snapshot file in the temporary directory and returns its path. */
    public String captureSnapshot(long flags) throws IOException {
        // The flags are ignored here, while the real API uses them to choose what the snapshot
        // holds.
        return File.createTempFile("profiler-", ".snapshot").getAbsolutePath();
    }
}
