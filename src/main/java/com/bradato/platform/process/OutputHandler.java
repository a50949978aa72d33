package com.bradato.platform.process;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Defines how a process manager controls reading output from the process and signals the method calling for the process manager when the process has completed.
 */
public interface OutputHandler extends Closeable {

    /**
     * Prepare the OutputHandler for reading the output of the process
     * by storing a reference to the input stream.
     *
     * @param stdout the input stream that data can be read from
     * @param stderr the error stream that data can be read from
     * @throws ProcessErrorException on error
     */
    public void prepareForOutput(InputStream stdout, InputStream stderr) throws ProcessErrorException;

    /**
     * Reads the output of the process until the process either: exits (stream mode processing), or detects that the process is waiting for more input (spawn mode processing).
     * @return false when the process has completed. In spawn processing, true may be returned multiple times.
     * @throws ProcessErrorException on error
     */
    public boolean handleOutput() throws ProcessErrorException;

    /**
     * Tells the output handler that the process has exited. This may provide the exit code and allow the handler to log the exit.
     * @param exitCode the exit code the process returned on exit
     * @throws ProcessErrorException on error
     */
    public void handleExit(int exitCode) throws ProcessErrorException;

    /**
     * Sets a prefix for log entries to help identify the process being monitored and distinguish it from other processes.
     * @param logLinePrefix A string containing the prefix. This will be prepended to all log entries.
     */
    void setLogPrefix(String logLinePrefix);

    /**
     * Logs warnings using a predetermined key.
     * @param key the key identifying the warning.
     */
    void logWarnings(String key);

}
