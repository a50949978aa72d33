package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The physical writes to the file system since the host started.
 */
public class FileSystemDiskWritesMetricValueSource extends AbstractFileSystemMetricValueSource {

    public FileSystemDiskWritesMetricValueSource(String fileSystemDirectoryPath) {
        super(fileSystemDirectoryPath);
    }

    @Override
    public double getValue() {
        // A count of operations, not an amount of data. FileSystemDiskWrittenMetricValueSource
        // gives the megabytes.
        return OperatingSystemInformationUtils.getFileSystemDiskWrites(fileSystemDirectoryPath);
    }
}
