/*
 * A ProcessDiedException with a fixed message, thrown by ProcessManager.call when a STREAM-mode
 * process finishes although neither an exit command nor destroy ended it.
 */
package com.bradato.platform.process;

public class EarlyTerminationException extends ProcessDiedException {
    private static final long serialVersionUID = 1L;

    public EarlyTerminationException() {
        super("Unexpected process termination");
    }

}
