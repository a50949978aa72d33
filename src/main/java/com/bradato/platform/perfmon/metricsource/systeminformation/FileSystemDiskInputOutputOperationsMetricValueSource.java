package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The physical reads and writes of the file system since the host started.
 */
public class FileSystemDiskInputOutputOperationsMetricValueSource extends AbstractFileSystemMetricValueSource {

    public FileSystemDiskInputOutputOperationsMetricValueSource(String fileSystemDirectoryPath) {
        super(fileSystemDirectoryPath);
    }

    @Override
    public double getValue() {
        // Returns the raw total as read and keeps no previous sample, so a rate needs the
        // difference of two samples.
        return OperatingSystemInformationUtils.getFileSystemDiskInputOutputOperations(fileSystemDirectoryPath);
    }
}
