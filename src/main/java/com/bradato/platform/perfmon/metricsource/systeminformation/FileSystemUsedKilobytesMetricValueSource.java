/*
 * Reports the used space of the file system mounted at the path given when the source is built.
 */
package com.bradato.platform.perfmon.metricsource.systeminformation;

import com.bradato.platform.sigar.OperatingSystemInformationUtils;

/**
 * The kilobytes in use on the file system.
 */
public class FileSystemUsedKilobytesMetricValueSource extends AbstractFileSystemMetricValueSource {

    public FileSystemUsedKilobytesMetricValueSource(String fileSystemDirectoryPath) {
        super(fileSystemDirectoryPath);
    }

    @Override
    public double getValue() {
        // No value is kept here, so each call asks again with the same stored path.
        return OperatingSystemInformationUtils.getFileSystemUsedKilobytes(fileSystemDirectoryPath);
    }
}
