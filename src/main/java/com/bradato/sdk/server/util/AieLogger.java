/*
 * Defines the logging calls given to a stage: only warn and error take an ErrorCode besides the
 * message, while trace, debug and info take just the message.
 */
package com.bradato.sdk.server.util;

import com.bradato.sdk.error.ErrorCode;

/**
 * The platform's logger as given to stages; messages are formats for their parameters.
 */
public interface AieLogger {

    void trace(String msg, Object... params);

    void debug(String msg, Object... params);

    void debug(Throwable t, String msg, Object... params);

    void info(String msg, Object... params);

    void warn(ErrorCode code, String msg, Object... params);

    void warn(ErrorCode code, Throwable t, String msg, Object... params);

    void error(ErrorCode code, String msg, Object... params);

    void error(ErrorCode code, Throwable t, String msg, Object... params);

    /**
     * Checking a level first lets a caller skip building costly parameters when that level is off.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
