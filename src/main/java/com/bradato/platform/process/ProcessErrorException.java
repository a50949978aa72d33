package com.bradato.platform.process;

/**
 * Exception thrown on errors while writing to or reading from the process.
 */
public class ProcessErrorException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -8070407198163578546L;

    /**
     * The cause is required, since this is always raised while wrapping a lower-level failure.
     */
    public ProcessErrorException(final String message, final Exception exception) {
        super(message, exception);
    }

}
