package com.bradato.platform.process;

/**
 * Exception thrown when the managed process dies or can no longer be communicated with.
 */
public class ProcessDiedException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -2851871539348613497L;

    /**
     * Keeps the underlying cause, such as the IOException from talking to the process.
     */
    public ProcessDiedException(final String message, final Exception ex) {
        super(message, ex);
    }

    public ProcessDiedException(final String message) {
        super(message);
    }
}
