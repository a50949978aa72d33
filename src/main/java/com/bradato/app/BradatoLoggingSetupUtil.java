/*
 * Bridges java.util.logging to log4j: a static setup call swaps the JUL root logger's handlers for
 * one private handler, which forwards each record to the log4j logger of the record's name at a
 * mapped level. Call the setup once logging is configured; later calls find the handler and stop.
 */
package com.bradato.app;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Sends what libraries log through java.util.logging to the node's log4j logs.
 */
public final class BradatoLoggingSetupUtil {

    private BradatoLoggingSetupUtil() {
    }

    /**
     * Replaces the handlers of the java.util.logging root logger with one that passes every record
     * to the log4j logger of the same name. Calling it again changes nothing.
     */
    public static synchronized void enableJavaUtilLoggingHandler() {
        java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
        // Checked before anything is removed, so a second call keeps the bridge and does not strip
        // handlers.
        for (Handler h : root.getHandlers()) {
            if (h instanceof Log4jHandler) {
                return;
            }
        }
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        root.addHandler(new Log4jHandler());
    }

    /** Maps java.util.logging levels to log4j levels. */
    static Priority toLog4j(Level level) {
        // Thresholds run from SEVERE down, so each level maps to the highest band it reaches:
        // CONFIG (700) is below INFO (800) but at least FINE (500), giving DEBUG.
        int v = level.intValue();
        if (v >= Level.SEVERE.intValue()) {
            return org.apache.log4j.Level.ERROR;
        } else if (v >= Level.WARNING.intValue()) {
            return org.apache.log4j.Level.WARN;
        } else if (v >= Level.INFO.intValue()) {
            return org.apache.log4j.Level.INFO;
        } else if (v >= Level.FINE.intValue()) {
            return org.apache.log4j.Level.DEBUG;
        }
        return org.apache.log4j.Level.TRACE;
    }

    private static final class Log4jHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            if (record == null || !isLoggable(record)) {
                return;
            }
            String name = record.getLoggerName() == null ? "java.util.logging" : record.getLoggerName();
            Logger log = Logger.getLogger(name);
            Priority p = toLog4j(record.getLevel());
            // Checking first skips formatting records log4j would drop.
            if (log.isEnabledFor(p)) {
                // formatMessage fills in the record's parameters; without a set formatter a new
                // SimpleFormatter does it.
                String msg = getFormatter() != null ? getFormatter().formatMessage(record) : new java.util.logging.SimpleFormatter().formatMessage(record);
                log.log(p, msg, record.getThrown());
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
