package com.bradato.util;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.bradato.sdk.BradatoThrowable;
import com.bradato.sdk.error.ErrorCode;

/**
 * The platform's logger: logs through log4j with printf-style arguments, puts the error code of
 * warnings and errors in front of the message, and counts the errors and warnings logged in this
 * process. The name of the component that the current thread works for (see
 * {@link #getComponentNameHandle()}) or else the object this logger was made for is put in front
 * of each message.
 */
public class BradatoLogger {

    /**
     * log4j is given this class name so that caller location in the output points past this
     * wrapper to the calling code.
     */
    private static final String FQCN = BradatoLogger.class.getName();

    private static final AtomicInteger ERROR_COUNT = new AtomicInteger();
    private static final AtomicInteger WARNING_COUNT = new AtomicInteger();

    /**
     * Inheritable, so threads started by a thread that has a component name see the same name.
     */
    private static final ThreadLocal<String> COMPONENT_NAME = new InheritableThreadLocal<String>();

    private final Logger logger;
    /**
     * Volatile so that a change made after the logger is shared is seen by other threads.
     */
    private volatile Object loggedObject;
    private volatile boolean appendComponentName = true;

    protected BradatoLogger(Logger logger) {
        this.logger = logger;
    }

    public static BradatoLogger getLogger(Class<?> cls) {
        return new BradatoLogger(Logger.getLogger(cls));
    }

    public static BradatoLogger getLogger(String name) {
        return new BradatoLogger(Logger.getLogger(name));
    }

    /** @return a logger named after the object's class that names the object in its messages */
    public static BradatoLogger getLogger(Object obj) {
        // obj must not be null.
        BradatoLogger log = getLogger(obj.getClass());
        log.setLoggedObject(obj);
        return log;
    }

    /** @return the current thread's component name, shown in front of each message it logs */
    public static ThreadLocal<String> getComponentNameHandle() {
        return COMPONENT_NAME;
    }

    /** @return the number of errors logged since the process started */
    public static int getErrorCount() {
        return ERROR_COUNT.get();
    }

    /** @return the number of warnings logged since the process started */
    public static int getWarningCount() {
        return WARNING_COUNT.get();
    }

    public void setLoggedObject(Object loggedObject) {
        this.loggedObject = loggedObject;
    }

    /** Whether the component name (or logged object) is put in front of each message. */
    public void setAppendComponentName(boolean appendComponentName) {
        this.appendComponentName = appendComponentName;
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void trace(String fmt, Object... args) {
        log(Level.TRACE, null, null, fmt, args);
    }

    public void trace(Throwable t, String fmt, Object... args) {
        log(Level.TRACE, null, t, fmt, args);
    }

    public void debug(String fmt, Object... args) {
        log(Level.DEBUG, null, null, fmt, args);
    }

    public void debug(Throwable t, String fmt, Object... args) {
        log(Level.DEBUG, null, t, fmt, args);
    }

    public void info(String fmt, Object... args) {
        log(Level.INFO, null, null, fmt, args);
    }

    public void info(Throwable t, String fmt, Object... args) {
        log(Level.INFO, null, t, fmt, args);
    }

    public void warn(ErrorCode code, String fmt, Object... args) {
        // Counted before the level check in log, so warnings and errors count even when their
        // level is disabled.
        WARNING_COUNT.incrementAndGet();
        log(Level.WARN, code, null, fmt, args);
    }

    public void warn(ErrorCode code, Throwable t, String fmt, Object... args) {
        WARNING_COUNT.incrementAndGet();
        log(Level.WARN, code, t, fmt, args);
    }

    /** Logs a platform exception as a warning, under its own error code and message. */
    public <T extends Throwable & BradatoThrowable> void warn(T t) {
        // The "%s" format keeps a '%' in the message from being read as a format.
        warn(t.getErrorCode(), t, "%s", t.getOriginalMessage());
    }

    public void error(ErrorCode code, String fmt, Object... args) {
        ERROR_COUNT.incrementAndGet();
        log(Level.ERROR, code, null, fmt, args);
    }

    public void error(ErrorCode code, Throwable t, String fmt, Object... args) {
        ERROR_COUNT.incrementAndGet();
        log(Level.ERROR, code, t, fmt, args);
    }

    /** Logs a platform exception as an error, under its own error code and message. */
    public <T extends Throwable & BradatoThrowable> void error(T t) {
        error(t.getErrorCode(), t, "%s", t.getOriginalMessage());
    }

    /** Records, at debug level, an exception that the caller deliberately ignores. */
    public void ignoreException(Throwable t) {
        // The throwable is passed both for its stack trace and as the message argument.
        log(Level.DEBUG, null, t, "Ignored exception: %s", t);
    }

    public void ignoreException(Throwable t, String fmt, Object... args) {
        log(Level.DEBUG, null, t, fmt, args);
    }

    private void log(Level level, ErrorCode code, Throwable t, String fmt, Object... args) {
        // Returns before any formatting, so disabled levels cost no String.format.
        if (!logger.isEnabledFor(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (appendComponentName) {
            String component = COMPONENT_NAME.get();
            // The component name wins over the logged object; at most one of them is shown.
            if (component != null) {
                sb.append('[').append(component).append("] ");
            } else if (loggedObject != null) {
                sb.append('[').append(loggedObject).append("] ");
            }
        }
        if (code != null) {
            sb.append('[').append(code).append("] ");
        }
        sb.append(format(fmt, args));
        logger.log(FQCN, level, sb.toString(), t);
    }

    /**
     * Formats a printf-style message; without arguments the text is used as it is, and a format
     * that does not fit its arguments keeps the text and appends the arguments.
     */
    static String format(String fmt, Object... args) {
        // Without arguments the text is not formatted, so a plain '%' is safe; null text gives
        // "null".
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        if (fmt == null) {
            return Arrays.toString(args);
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            // Logging never fails on a bad format, e.g. "%d" with "abc" gives "%d [abc]".
            return fmt + " " + Arrays.toString(args);
        }
    }
}
