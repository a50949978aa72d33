package com.bradato.sdk;

import com.bradato.sdk.error.ErrorCode;

/**
 * An unchecked exception that carries an {@link ErrorCode}; also wraps checked platform
 * exceptions where a checked exception can not be thrown.
 */
public class BradatoRuntimeException extends RuntimeException implements BradatoThrowable {

    private static final long serialVersionUID = -1960484209387405766L;

    private final ErrorCode errorCode;
    private final String originalMessage;

    public BradatoRuntimeException(ErrorCode errorCode, String fmt, Object... args) {
        this(errorCode, null, fmt, args);
    }

    public BradatoRuntimeException(ErrorCode errorCode, Throwable cause, String fmt, Object... args) {
        super(ErrorMessages.withCode(errorCode, ErrorMessages.format(fmt, args)), cause);
        this.errorCode = errorCode;
        this.originalMessage = ErrorMessages.format(fmt, args);
    }

    /**
     * Wraps a cause, keeping its error code and message when it has them.
     */
    public BradatoRuntimeException(Throwable cause) {
        // The code and bare message of the cause are reused, so a wrapped platform exception keeps
        // its code.
        this(ErrorMessages.codeOf(cause), cause, ErrorMessages.describe(cause));
    }

    /**
     * @return the wrapped platform exception when this one only wraps it, else a
     *         {@link BradatoException} with this one's code, message, cause and stack trace
     */
    public BradatoException getBradatoException() {
        // This gives back the cause only when it is a BradatoException with the same code.
        BradatoException e = ErrorMessages.unwrap(this, errorCode);
        if (e == null) {
            // There is no field name here, so the result's getFieldName is null.
            e = new BradatoException(errorCode, getCause(), originalMessage);
            e.setStackTrace(getStackTrace());
        }
        return e;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String getOriginalMessage() {
        return originalMessage;
    }
}
