package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.perfmon.client.api.MetricValueSource;

/**
 * A value of one file system, named by its mount directory.
 */
public abstract class AbstractFileSystemMetricValueSource implements MetricValueSource {

    /**
     * The mount directory, passed as given to each OperatingSystemInformationUtils lookup.
     */
    protected final String fileSystemDirectoryPath;

    protected AbstractFileSystemMetricValueSource(String fileSystemDirectoryPath) {
        this.fileSystemDirectoryPath = fileSystemDirectoryPath;
    }
}
