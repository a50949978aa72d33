package com.bradato.sdk;

import com.bradato.sdk.error.ErrorCode;

/**
 * Thrown when a message can not be sent or received through a transport.
 */
public class TransportException extends BradatoException {

    private static final long serialVersionUID = 7735046204197393321L;

    /**
     * Neither constructor takes a field name, so getFieldName of a transport error is always null.
     */
    public TransportException(ErrorCode errorCode, String fmt, Object... args) {
        super(errorCode, fmt, args);
    }

    public TransportException(ErrorCode errorCode, Throwable cause, String fmt, Object... args) {
        super(errorCode, cause, fmt, args);
    }
}
