package com.bradato.platform.service;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.TransportError;

import java.io.IOException;
import java.util.function.Predicate;

/**
 * Tells the errors of a service call that another instance of the service may not have: the node
 * could not be reached or went away (an I/O failure, a network error, a send during its
 * shutdown). The service is then looked up again and the call repeated.
 */
public class TransientTransportErrorPredicate implements Predicate<Throwable> {

    @Override
    public boolean test(Throwable t) {
        // Walks the whole cause chain, so an IOException or network error wrapped in other
        // exceptions still counts; a throwable that is its own cause ends the walk.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (c instanceof IOException) {
                return true;
            }
            if (c instanceof BradatoException) {
                ErrorCode code = ((BradatoException) c).getErrorCode();
                if (KernelError.NETWORK_ERROR.equals(code) || TransportError.SEND_DURING_SHUTDOWN_ERROR.equals(code)) {
                    return true;
                }
            }
        }
        // Any other failure, including errors raised by the service itself, is reported as not
        // transient.
        return false;
    }
}
