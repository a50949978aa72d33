package com.bradato.sdk;

import com.bradato.sdk.error.ErrorCode;

/**
 * The platform's checked exception. It carries an {@link ErrorCode} and formats its message from
 * printf-style arguments; {@link #getMessage()} prefixes the message with the code.
 */
public class BradatoException extends Exception implements BradatoThrowable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -3190372846915634478L;

    private final ErrorCode errorCode;
    private final String originalMessage;
    private final String fieldName;

    public BradatoException(ErrorCode errorCode, String fmt, Object... args) {
        this(null, errorCode, null, fmt, args);
    }

    public BradatoException(ErrorCode errorCode, Throwable cause, String fmt, Object... args) {
        this(null, errorCode, cause, fmt, args);
    }

    /**
     * @param fieldName the field of the document that the error concerns
     */
    public BradatoException(String fieldName, ErrorCode errorCode, Throwable cause, String fmt, Object... args) {
        // The message passed to the superclass carries the "[CODE] " prefix, while originalMessage
        // keeps the bare text that copies of this exception are rebuilt from.
        super(ErrorMessages.withCode(errorCode, ErrorMessages.format(fmt, args)), cause);
        this.errorCode = errorCode;
        this.originalMessage = ErrorMessages.format(fmt, args);
        this.fieldName = fieldName;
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

    /**
     * @return a copy to send to a remote client: same code, message and stack trace, with each
     *         cause replaced by a plain {@link Exception} holding its text and stack trace, so the
     *         client needs none of the causes' classes
     */
    public BradatoException toRemoteException() {
        // originalMessage goes in as the format with no arguments, so it is used as is and a '%'
        // in it never throws.
        BradatoException remote = new BradatoException(fieldName, errorCode, toPlain(getCause()), originalMessage);
        // Without this the copy's trace would point here rather than where the error arose.
        remote.setStackTrace(getStackTrace());
        return remote;
    }

    private static Exception toPlain(Throwable t) {
        if (t == null) {
            return null;
        }
        // toString keeps the cause's class name in the text, since the class itself is dropped.
        // The check on a self-referencing cause stops the recursion there.
        Exception plain = new Exception(t.toString(), t.getCause() == t ? null : toPlain(t.getCause()));
        plain.setStackTrace(t.getStackTrace());
        return plain;
    }
}
