package com.bradato.platform.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Wrapper around ProcessBuilder to ensure that threads are prevented from starting processes
 * simultaneously. All instances share a single global lock which is held while a process is
 * started.
 */
public class BradatoProcessBuilder {

  private ProcessBuilder localBuilder;

  /**
   * Static, so one lock is shared by every instance in the JVM and process starts are serialised
   * across all builders.
   */
  private static Object globalLock = new Object();

  /**
   * Default constructor a la ProcessBuilder
   */
  public BradatoProcessBuilder(List<String> command) {
    localBuilder = new ProcessBuilder(command);
  }

  /**
   * Vararg constructor to be more friendly with the rest of our code
   */
  public BradatoProcessBuilder(String... command) {
    this(Arrays.asList(command));
  }

  /**
   * Get the local command for this builder. This method is guaranteed to be thread-safe as it
   * should only ever be called before calling one of the start() methods.
   * 
   * @return a List of command line arguments
   */
  public List<String> command() {
    // Returns the wrapped builder's live list, so edits to it change the command to be run.
    return localBuilder.command();
  }

  /**
   * Replaces the command for the builder. This method is guaranteed to be thread-safe as it should
   * only ever be called before calling one of the start() methods.
   * 
   * @param cmd
   *          A list of commands to execute
   */
  public BradatoProcessBuilder command(List<String> cmd) {
    localBuilder.command(cmd);
    return this;
  }

  /**
   * Replaces the command for the builder, varrarg version. This method is guaranteed to be
   * thread-safe as it should only ever be called before calling one of the start() methods.
   * 
   * @param cmd
   *          The list of commands to execute
   */
  public BradatoProcessBuilder command(String... cmd) {
    localBuilder.command(cmd);
    return this;
  }

  /**
   * Get the local directory for this builder. This method is guaranteed to be thread-safe as it
   * should only ever be called before calling one of the start() methods.
   * 
   * @return the local directory
   */
  public File directory() throws IOException {
    return localBuilder.directory();
  }

  /**
   * Sets the Directory to run in for our process. This method is guaranteed to be thread-safe as it
   * should only ever be called before calling one of the start() methods.
   * 
   * @param dir
   *          The Directory
   */
  public BradatoProcessBuilder directory(File dir) {
    localBuilder.directory(dir);
    return this;
  }

  /**
   * Get a representation of the environment variables. This method is guaranteed to be thread-safe
   * when called before the start methods.
   * 
   * @return a map of the environment
   */
  public Map<String, String> environment() throws IOException {
    // The returned map belongs to the wrapped builder; changes to it apply to the started process.
    return localBuilder.environment();
  }

  /**
   * Is the error stream redirected to the output stream?
   * 
   * @return true if the error stream is redirected to the output stream
   */
  public boolean redirectErrorStream() {
    return localBuilder.redirectErrorStream();
  }

  /**
   * Tell the builder whether or not the error stream is redirected to the output stream.
   * 
   * @param redirect
   *          true if the error stream should be redirected to the output stream
   */
  public BradatoProcessBuilder redirectErrorStream(boolean redirect) {
    localBuilder.redirectErrorStream(redirect);
    return this;
  }

  /**
   * Creates a new process for this builder. All heavyweight lifting is delegated to ProcessBuilder,
   * but acquiring a global lock is performed.
   * 
   * @return the instance of the new Process.
   */
  public Process start() throws IOException {
    // Only the start call itself is serialised; configuration methods take no lock and must finish
    // before start is called from another thread.
    synchronized (globalLock) {
      return localBuilder.start();
    }
  }
}
