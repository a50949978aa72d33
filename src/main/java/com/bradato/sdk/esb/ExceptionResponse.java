package com.bradato.sdk.esb;

/**
 * The answer sent back to a client whose message failed: carries the exception.
 */
public class ExceptionResponse extends AbstractPlatformMessage {

    private static final long serialVersionUID = 8062497120216094437L;

    /**
     * Serialized along with the message, together with its causes.
     */
    private final Throwable exception;

    public ExceptionResponse(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toMessageString() {
        // A null exception prints as "null".
        return super.toMessageString() + ": " + exception;
    }
}
