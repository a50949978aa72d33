package com.bradato.commandline;

import com.bradato.sdk.BradatoException;

/**
 * A command-line tool run by {@link AieMain}. Its options are the bean properties annotated with
 * {@link com.bradato.sdk.server.annotation.ConfigurationOption}; {@link ConfigurationUtils} sets
 * them from the arguments before {@link #run()} is called.
 */
public interface BradatoRunnable {

    /**
     * Runs the tool.
     *
     * @return the exit code of the process: 0 on success
     * @throws BradatoException if the tool fails
     */
    int run() throws BradatoException;
}
