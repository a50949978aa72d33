package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The physical reads from the file system since the host started.
 */
public class FileSystemDiskReadsMetricValueSource extends AbstractFileSystemMetricValueSource {

    public FileSystemDiskReadsMetricValueSource(String fileSystemDirectoryPath) {
        super(fileSystemDirectoryPath);
    }

    @Override
    public double getValue() {
        // A count of operations, not an amount of data. FileSystemDiskReadMetricValueSource gives
        // the megabytes.
        return OperatingSystemInformationUtils.getFileSystemDiskReads(fileSystemDirectoryPath);
    }
}
