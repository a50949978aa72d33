package com.bradato.app.config;

import java.beans.ExceptionListener;

/**
 * Handles the exceptions thrown while components process messages; a configuration may name the
 * class to use.
 */
public interface MessagingExceptionStrategy extends ExceptionListener {
}
