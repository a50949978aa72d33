package com.bradato.platform.process;

import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * An input handler that writes each call to the process's stdin as lines framed by start and end markers.
 */
public class SimpleInputHandler implements InputHandler {

    private final BradatoLogger log;
    private String logLinePrefix = "SimpleInputHandler";
    /**
     * Null until prepareForInput() runs and again after close(). While it is null, write() does
     * nothing.
     */
    private BufferedWriter bw = null;
    /**
     * Volatile so that write() sees close() without taking the lock, although both methods are
     * also synchronized.
     */
    private volatile boolean closed = false;
    private boolean isWindows = IOUtils.getOSFamily().equals("windows");

    public SimpleInputHandler(BradatoLogger log) {
        this.log = log;
    }

    @Override
    public synchronized void prepareForInput(OutputStream stdin) throws ProcessErrorException {
        try {
            bw = new BufferedWriter(new OutputStreamWriter(stdin, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new ProcessErrorException("Error opening stdin stream - " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void write(final String command, final String... args) throws ProcessErrorException {
        // Writes after close, or before prepareForInput(), are silently dropped rather than
        // failing.
        if (closed || bw == null) {
            return;
        }
        try {
            // Frame format: a start marker, the command, the argument count, one line per
            // argument, then an end marker. For example, call("x", "a", "b") sends
            // BRADATO_CALL_START, x, 2, a, b, BRADATO_CALL_END. An argument that contains a
            // newline would break this line-based framing.
            writeln("BRADATO_CALL_START");
            writeln(command);
            writeln(Integer.toString(args.length));
            for (String arg: args) {
                writeln(arg);
            }
            writeln("BRADATO_CALL_END");

            // Flushed per call so the process receives the whole frame before the output is read.
            bw.flush();
        } catch (IOException e) {
            throw new ProcessErrorException("Error writing data - " + e.getMessage(), e);
        }
    }

    private void writeln(String line) throws IOException {
        log.trace("%s (InputHandler) writing: %s", logLinePrefix, line);
        bw.write(line);
        // Always '\n', even on Windows, so the reader on the other end must accept LF line
        // endings.
        bw.write('\n');
    }

    /**
     * @return The expected log line prefix.
     */
    public String getLogLinePrefix() {
        return logLinePrefix;
    }

    /**
     * Set the string to prepend to all log lines.
     * @param logLinePrefix
     */
    @Override
    public void setLogPrefix(String logLinePrefix) {
        this.logLinePrefix = logLinePrefix;
    }

    /**
     * Close underlying input streams.
     */
    @Override
    public synchronized void close() {
        closed = true;
        if (bw != null) {
            try {
                // On Windows the writer is dropped without being closed, so the process's stdin is
                // not closed here.
                if (!isWindows) {
                    bw.close();
                }
            } catch (IOException e) {
                return;
            } finally {
                bw = null;
            }
        }
    }
}
