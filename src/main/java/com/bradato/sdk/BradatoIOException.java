package com.bradato.sdk;

import java.io.IOException;

import com.bradato.sdk.error.ErrorCode;

/**
 * An {@link IOException} that carries an {@link ErrorCode}, for code paths that may only throw
 * IOException (index and search code).
 */
public class BradatoIOException extends IOException implements BradatoThrowable {

    private static final long serialVersionUID = 5502710482958318417L;

    private final ErrorCode errorCode;
    private final String originalMessage;
    private final String fieldName;

    public BradatoIOException(ErrorCode errorCode, String fmt, Object... args) {
        this(null, errorCode, null, fmt, args);
    }

    public BradatoIOException(ErrorCode errorCode, Throwable cause, String fmt, Object... args) {
        this(null, errorCode, cause, fmt, args);
    }

    public BradatoIOException(String fieldName, ErrorCode errorCode, Throwable cause, String fmt, Object... args) {
        // The superclass message gets the code prefix; originalMessage stays bare so wrapping does
        // not repeat the prefix.
        super(ErrorMessages.withCode(errorCode, ErrorMessages.format(fmt, args)), cause);
        this.errorCode = errorCode;
        this.originalMessage = ErrorMessages.format(fmt, args);
        this.fieldName = fieldName;
    }

    /**
     * Wraps a cause, keeping its error code and message when it has them.
     */
    public BradatoIOException(Throwable cause) {
        // The cause's bare message becomes the format with no arguments, so it is kept verbatim
        // and any code prefix is not doubled.
        this(null, ErrorMessages.codeOf(cause), cause, ErrorMessages.describe(cause));
    }

    /**
     * @return the wrapped platform exception when this one only wraps it, else a
     *         {@link BradatoException} with this one's code, message, cause and stack trace
     */
    public BradatoException getBradatoException() {
        // This gives back the cause itself only when it is a BradatoException with this
        // exception's code, e.g. one wrapped by the single-argument constructor.
        BradatoException e = ErrorMessages.unwrap(this, errorCode);
        if (e == null) {
            // The message is passed with no arguments, so it is not formatted a second time.
            e = new BradatoException(fieldName, errorCode, getCause(), originalMessage);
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

    /** @return the document field that the error concerns, or null */
    public String getFieldName() {
        return fieldName;
    }
}
