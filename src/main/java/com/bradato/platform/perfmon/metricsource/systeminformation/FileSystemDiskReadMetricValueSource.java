package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The megabytes read from the file system since the host started.
 */
public class FileSystemDiskReadMetricValueSource extends AbstractFileSystemMetricValueSource {

    public FileSystemDiskReadMetricValueSource(String fileSystemDirectoryPath) {
        super(fileSystemDirectoryPath);
    }

    @Override
    public double getValue() {
        // Megabytes, not a count of operations. No previous sample is kept, so this is the total
        // as read.
        return OperatingSystemInformationUtils.getFileSystemDiskReadMegabytes(fileSystemDirectoryPath);
    }
}
