package com.bradato.sdk;

import java.util.Arrays;
import java.util.IllegalFormatException;

import com.bradato.sdk.error.ErrorCode;

/**
 * Formats the messages of the platform's exceptions.
 */
final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * Formats a printf-style message. Without arguments the text is taken as it is; a format that
     * does not fit its arguments keeps the text and appends the arguments.
     */
    static String format(String fmt, Object... args) {
        if (fmt == null) {
            // With no format, the arguments alone become the message, e.g. "[a, 1]". With neither,
            // the result is null.
            return args == null || args.length == 0 ? null : Arrays.toString(args);
        }
        if (args == null || args.length == 0) {
            // With no arguments the text is never passed to String.format, so a stray '%' can not
            // throw.
            return fmt;
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            // For example, "%d items" with the argument "x" gives "%d items [x]".
            return fmt + " " + Arrays.toString(args);
        }
    }

    /** @return the message prefixed by the error code, e.g. "[PLATFORM-1] text" */
    static String withCode(ErrorCode code, String message) {
        // A null message still gets the prefix and gives "[CODE] null".
        return code == null ? message : "[" + code + "] " + message;
    }

    /** @return the original message of a cause, or its class name when it has none */
    static String describe(Throwable cause) {
        if (cause == null) {
            return null;
        }
        if (cause instanceof BradatoThrowable) {
            return ((BradatoThrowable) cause).getOriginalMessage();
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
    }

    /** @return the error code of a cause, or null if it carries none */
    static ErrorCode codeOf(Throwable cause) {
        return cause instanceof BradatoThrowable ? ((BradatoThrowable) cause).getErrorCode() : null;
    }

    /** @return the cause when it is a platform exception with the same error code, else null */
    static BradatoException unwrap(Throwable wrapper, ErrorCode code) {
        Throwable cause = wrapper.getCause();
        // Codes are compared with ==. A null code matches a cause whose code is also null.
        if (cause instanceof BradatoException && ((BradatoException) cause).getErrorCode() == code) {
            return (BradatoException) cause;
        }
        return null;
    }
}
