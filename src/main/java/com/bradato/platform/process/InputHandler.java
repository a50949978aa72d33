package com.bradato.platform.process;

import java.io.Closeable;
import java.io.OutputStream;

/**
 * Defines how a process manager sends output to a program's stdin.
 */
public interface InputHandler extends Closeable {

    /**
     * Prepare the input handler for sending data into the stdin of the process
     * by storing a reference to the output stream.
     *
     * @param stdin An output stream that stuff is written to the stdin of the process.
     * @throws ProcessErrorException On Error
     */
    public void prepareForInput(OutputStream stdin) throws ProcessErrorException;

    /**
     * Write stuff to the process's stdin.  Flushing of the stream will/should
     * be done by this method.
     *
     * @param command A command to write to the process's stdin.
     * @param args The arguments to the process
     * @throws ProcessErrorException On Error
     */
    public void write(String command, String... args) throws ProcessErrorException;

    /**
     * Sets the prefix used to tell this process's log lines apart from those of others.
     */
    void setLogPrefix(String logPrefix);
}
