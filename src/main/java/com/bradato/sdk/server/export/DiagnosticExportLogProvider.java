package com.bradato.sdk.server.export;

/**
 * A diagnostic export provider of log files.
 */
public interface DiagnosticExportLogProvider extends DiagnosticExportProvider {

    /**
     * @param days how many days of logs to export; -1 for all
     */
    void setDaysOfLogs(int days);
}
