/*
 * Runs only where the SIGAR native library cannot be loaded, then checks that the host metric
 * source offers no metrics or derived metrics and that asking a value source for used memory
 * throws UnsatisfiedLinkError rather than returning a number.
 */
package com.bradato.platform.perfmon;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.platform.perfmon.metricsource.systeminformation.UsedSystemMemoryMetricValueSource;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;

import org.junit.Assume;
import org.junit.Test;

/**
 * Without SIGAR's native library the host metrics are left out, not made up.
 */
public class SystemInformationMetricSourceTest {

    /**
     * Any call into the native library throws UnsatisfiedLinkError when the library is missing.
     */
    private static boolean sigarMissing() {
        try {
            OperatingSystemInformationUtils.getTotalSystemMemoryInMegabytes();
            return false;
        } catch (UnsatisfiedLinkError e) {
            return true;
        }
    }

    @Test
    public void withoutTheNativeLibraryNoHostMetricIsOffered() throws Exception {
        // On hosts with SIGAR the test is skipped, not failed.
        Assume.assumeTrue(sigarMissing());
        SystemInformationMetricSource source = new SystemInformationMetricSource();
        assertTrue(source.getAvailableMetrics().isEmpty());
        assertTrue(source.getDerivedMetrics().isEmpty());
        try {
            new UsedSystemMemoryMetricValueSource().getValue();
            fail("a value without SIGAR");
        } catch (UnsatisfiedLinkError expected) {
            // the caller leaves the metric out
        }
    }
}
