package com.bradato.platform.process;

import com.bradato.bus.PsbProperties;
import com.bradato.platform.util.BradatoProcessBuilder;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ProcessError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A utility class for managing external processes.
 *
 * @param <I> the type of InputHandler (process stdin) implementation to use.
 * @param <O> the type of OutputHandler (process stdout) implementation to use.
 */
public class ProcessManager<I extends InputHandler, O extends OutputHandler> {

    /**
     * Defines the expected behavior of the process being run.
     */
    public static enum ExecutionMode {
        /**
         * The process is expected to allow processing multiple commands within
         * a single execution of the process (that is until the process is
         * given an "exit" command).
         */
        STREAM,
        /**
         * The process is expected to allow receiving a single command and then exit.
         * An exit will be expected in between each execution of the "call"
         * method. This is the default.
         */
        SPAWN
    };

    private static final String EXITCMD = "exit";
    private final BradatoLogger log;
    private String logPrefix = "";

    /**
     * Evaluated once per class load; on Windows no pid is read, so the kill -9 fallback never
     * runs.
     */
    private static final boolean IS_WINDOWS = IOUtils.getOSFamily().equals("windows");

    // process executable and arguments
    private List<String> commandLine;
    // optional dir to run process in
    private File directory;
    // optional map of environment variables; this gets applied on top of the
    // environment
    private Map<String, String> environmentVariables;
    // whether the current (ie parent) environment should be discarded
    private boolean newEnvironment = false;
    // the locale to use
    private String locale = "en_US.UTF-8";
    private static final String LOCALE_SYSTEM_PROPERTY = "process.locale";
    private static final String DESTROY_SLEEP_TIME_PROPERTY = "process.destroy.sleep";
    // whether to combine stdout+stderr
    private boolean redirectErrorStream = false;
    // persistent process
    private Process process;
    private Long pid;
    /**
     * Set by destroy() so that a process ending mid-call in STREAM mode is not reported as an
     * early termination; createNewProcess() clears it again.
     */
    private AtomicBoolean destroying = new AtomicBoolean(false);
    // execution mode
    private ExecutionMode executionMode = ExecutionMode.SPAWN;

    private I inputHandler;
    private O outputHandler;
    private final HandlerCreator<I, O> handlerCreator;
    /**
     * Total time in ms that reset() polls for exit after destroy() before it falls back to kill
     * -9. It can be overridden by the process.destroy.sleep property.
     */
    private long destroySleepTime = 1000;

    public interface HandlerCreator<I, O> {

        /**
         * @return An InputHandler to use with the process.
         */
        public I createInHandler();

        /**
         * @return an OutputHandler that the process will use to return data.
         */
        public O createOutHandler();

    }

    /**
     * Constructor for process manager.
     * Note: The process manager will use an internal SimpleInputHandler and SimpleOutputHandler object.
     * @param log A logger to use for process interaction diagnostics
     */
    public ProcessManager(BradatoLogger log) {
        this(new HandlerCreator<I,O>() {
            @SuppressWarnings("unchecked")
            @Override
            public I createInHandler() {
                return (I) new SimpleInputHandler(log);
            }

            @SuppressWarnings("unchecked")
            @Override
            public O createOutHandler() {
                return (O) new SimpleOutputHandler(log);
            }

        }, log);
    }

    /**
     * Constructor for process manager.
     * @param handlerCreator A HandlerCreator used to create the input handler and output handlers.
     * @param log A logger to use for process interaction diagnostics
     */
    public ProcessManager(HandlerCreator<I, O> handlerCreator, BradatoLogger log) {
        this.log = log;
        this.handlerCreator = handlerCreator;
        init();
    }

    /**
     * Called again from reset(), so every restarted process gets new handlers and re-reads the
     * locale and sleep properties. A locale set through setLocale() is therefore overwritten
     * whenever the property is present. Handlers are replaced, so prefixes set earlier through
     * setLogPrefix() do not carry over to them.
     */
    private void init() {
        // create input/output handlers
        inputHandler = handlerCreator.createInHandler();
        outputHandler = handlerCreator.createOutHandler();
        // allow locale to be set by property
        String propertyLocale = PsbProperties.getProperty(LOCALE_SYSTEM_PROPERTY);
        if (propertyLocale != null)
            locale = propertyLocale;
        String propertySleepTime = PsbProperties.getProperty(DESTROY_SLEEP_TIME_PROPERTY);
        // A non-numeric property value throws NumberFormatException from the constructor or from
        // reset().
        if (propertySleepTime != null)
            destroySleepTime = Long.parseLong(propertySleepTime);
    }

    public List<String> getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(List<String> commandLine) {
        this.commandLine = commandLine;
    }

    public void setCommandLine(String... commandLine) {
        this.commandLine = Arrays.asList(commandLine);
    }

    public File getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = new File(directory);
    }

    public void setDirectory(File directory) {
        this.directory = directory;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    /**
     * Set the environment variables to pass to the process.
     *
     * @param envVars
     *            Name-value pairs of environment variables
     */
    public void setEnvironmentVariables(Map<String, String> envVars) {
        this.environmentVariables = envVars;
    }

    public boolean isRedirectErrorStream() {
        return redirectErrorStream;
    }

    /**
     * Set whether the process's error stream is redirected into its output stream.
     */
    public void setRedirectErrorStream(boolean redirectErrorStream) {
        this.redirectErrorStream = redirectErrorStream;
    }

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    public I getInputHandler() {
        return inputHandler;
    }

    public O getOutputHandler() {
        return outputHandler;
    }

    public boolean isNewEnvironment() {
        return newEnvironment;
    }

    /**
     * Should we inherit the current environment or start with a new one
     */
    public void setNewEnvironment(boolean newEnvironment) {
        this.newEnvironment = newEnvironment;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Set the process to use a prefix when logging messages. This should be unique among all
     * processes being managed so that its unique log entries can be distinguished.
     *
     * @param logLinePrefix
     *            the prefix
     */
    public void setLogPrefix(String logLinePrefix) {
        // Pushed to the current handlers only; handlers created later by init() keep their own
        // default prefix.
        logPrefix = logLinePrefix;
        inputHandler.setLogPrefix(logLinePrefix);
        outputHandler.setLogPrefix(logLinePrefix);
    }

    /**
     * Method for executing an object's call method with arguments.
     *
     * @param command
     *            The command to send to the object.
     * @param args
     *            Any arguments to pass to the command.
     * @return the output handler
     * @throws ProcessDiedException
     *             If the process died in the execution.
     * @throws ProcessErrorException
     *             Any other error during the processing of writing and receiving data from the process.
     * @throws RuntimeException If a process in SPAWN mode does not exit after the call.
     */
    public O call(final String command, List<String> args) throws ProcessDiedException, ProcessErrorException {
        // The list is copied into an array, so a null list throws NullPointerException.
        return call(command, args.toArray(new String[0]));
    }

    /**
     * Method for executing an object's call method with arguments.
     *
     * @param command
     *            The command to send to the object.
     * @param args
     *            Any arguments to pass to the command.
     * @return the output handler
     * @throws ProcessDiedException
     *             If the process died in the execution.
     * @throws ProcessErrorException
     *             Any other error during the processing of writing and receiving data from the process.
     * @throws RuntimeException If a process in SPAWN mode does not exit after the call.
     */
    public O call(final String command, final String... args) throws ProcessDiedException, ProcessErrorException {
        O output = outputHandler;
        boolean done = doCall(command, args);

        // In SPAWN mode every call must end with the process exiting. In STREAM mode an exit is
        // acceptable only after the "exit" command or during destroy().
        if (executionMode == ExecutionMode.SPAWN) {
            // Spawn mode must terminate the process with each call. If it doesn't
            // then give up and reset the process.
            if (!done) {
                // Reset before throwing so that the next call starts a new process rather than
                // reusing the stalled one.
                reset();
                outputHandler.logWarnings("SpawnFailedToExit");
                throw new RuntimeException("Expected process to exit, process may need to be run in STREAM mode");
            }
        } else {
            if (done) {
                // only exceptions should cause the process to have to exit its call
                if (!EXITCMD.equals(command) && !destroying.get()) {
                    throw new EarlyTerminationException();
                }
                reset();
            }
        }
        return output;
    }

    /**
     * Kill the process being managed.
     */
    public synchronized void destroy() {
        // Set before reset() so that a concurrent call() seeing the process end does not throw
        // EarlyTerminationException.
        destroying.set(true);
        reset();
    }

    /**
     * Waits for the given time, continuing to wait after interrupts.
     * @param ms the time to wait in milliseconds
     */
    private synchronized void sleep(long ms) {
        long now = System.currentTimeMillis();
        long end = now + ms;
        while (now < end) {
            try {
                wait(end - now);
            } catch (InterruptedException e) {
                // Interrupted
                log.debug("%s sleep interrupted", logPrefix);
            }
            now = System.currentTimeMillis();
        }
    }

    /**
     * Kills the process with kill -9 if it is still running after the call to destroy.
     */
    protected void kill(Process proc, Long pidToKill) {
        // A null pid also covers Windows, where getProcessPid() always returns null.
        if (proc == null || pidToKill == null) {
            log.debug("Skipping call to kill process because %s is null.  The process must have died on its own.",
                proc == null ? "proc" : "pid");
            return;
        }

        try {
            // did my call to destroy work?
            int ret = proc.exitValue();
            // no error thrown, so the process has exited and has a return value
            log.debug("%s return code received from destroyed process=%d.  no need to kill it.", logPrefix, ret);
        } catch (IllegalThreadStateException e) {
            // process still exists, so kill it
            log.debug("%s process still exists, so kill -9 pid %d", logPrefix, pidToKill);
            // Relies on an external kill command being present, so this path only works on
            // Unix-like systems.
            BradatoProcessBuilder pb = new BradatoProcessBuilder("kill","-9", pidToKill.toString());
            pb.redirectErrorStream(true);
            try {
                Process killProcess = pb.start();
                BufferedReader buf = new BufferedReader(new InputStreamReader(killProcess.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = buf.readLine()) != null) {
                        // just log any output from the kill process
                        log.debug("%s kill out: %s", logPrefix, line);
                    }

                    try {
                        // now wait for the process to finish
                        log.debug("%s kill returned %d", logPrefix, killProcess.waitFor());
                    } catch (InterruptedException innerIE) {
                        log.debug("%s Got interruped exception on kill", logPrefix);
                    }
                } finally {
                    if (buf != null) {
                        buf.close();
                    }
                }
            } catch (IOException e1) {
                log.debug("%s Got exception on kill - %s", logPrefix, e1.getMessage());
                // Kill failures are only logged, so the process may still be running after this
                // returns.
                return;
            }
        }
    }

    /**
     * Allows a subclass of the process manager to perform additional setup prior to launching the process.
     */
    protected void preSpawnInitialization() {}

    /**
     * Executes the given command. This is the main executor method.
     *
     * @param command
     * @param args
     * @return true if the process has finished
     * @throws ProcessDiedException
     * @throws ProcessErrorException
     */
    private boolean doCall(final String command, final String... args) throws ProcessDiedException, ProcessErrorException {
        boolean done = false;
        try {
            if (process == null) {
                process = this.createNewProcess();
                pid = getProcessPid(process);
                log.debug("%s Created new process running command %s %s", logPrefix, command, pid == null ? "" : " pid=" + pid);
                // Handlers must be bound to the new process's streams before any write; init() has
                // replaced them with new instances after each reset.
                inputHandler.prepareForInput(process.getOutputStream());
                outputHandler.prepareForOutput(process.getInputStream(), process.getErrorStream());
            }

            // Send data to the process.
            if (command != null) {
                inputHandler.write(command, args);
            }

            // Get data back from the process.
            done = !outputHandler.handleOutput();
            if (done) {
                log.trace("%s output handler returned done=true", logPrefix);
                // Blocks until the process exits. Once handleOutput() reports done, the process
                // should already be exiting.
                Integer exitcode = getProcessExitCode(process);
                if (exitcode != null) {
                    outputHandler.handleExit(exitcode);
                }
            }
        } catch (IOException e) {
            // Any IO failure ends this process, so the next call spawns a new one.
            reset();
            throw new ProcessDiedException("IO Error - " + e.getMessage(), e);
        }

        log.trace("%s call returning with done=%b", logPrefix, done);

        // Close our connections to the finished process
        if (done) {
            reset();
        }
        return done;
    }

    /**
     * @return True if this proxy is running external process.
     */
    public boolean isRunning() {
        // Reads process without synchronization, so the result may be stale when checked from
        // another thread.
        return !destroying.get() && process != null;
    }

    /**
     * Reset the process for the next call(). Kill the current process.
     */
    private void reset() {
        // The process is swapped out under the lock so that concurrent reset() and destroy() calls
        // tear down a given process only once.
        Process pp = null;
        synchronized(this) {
            pp = process;
            process = null;
        }

        try {
            if (pp != null) {
                // Closing stdin first lets processes that wait for EOF exit on their own before
                // destroy() is needed.
                IOUtils.close(inputHandler);
                IOUtils.close(outputHandler);
                pp.destroy();
                Integer exitValue = null;
                long sleepTimeRemaining = destroySleepTime;
                // Polls every 50 ms. With the default 1000 ms this means at most 20 checks before
                // the kill -9 fallback.
                while (sleepTimeRemaining > 0 && exitValue == null) {
                    try {
                        exitValue = pp.exitValue();
                    } catch (IllegalThreadStateException e) {
                        // still running; wait before checking again
                        sleep(50);
                    }
                    sleepTimeRemaining -= 50;
                }
                if (exitValue == null && pid != null) {
                    kill(pp, pid);
                }
                // Rebuilds the handlers because the old ones are now closed and cannot be reused.
                init();
            }
        } finally {
            // Runs even when the teardown throws, so a stale pid is never used to kill a later
            // process.
            pid = null;
        }
    }

    /**
     * Waits for the process to exit and returns the status code returned by the process.
     * If waiting is interrupted, waits a second and retries, up to 5 attempts.
     *
     * @return the exit code, or null if it could not be obtained
     */
    private Integer getProcessExitCode(Process proc) {
        Integer exitcode = null;
        // Up to 5 attempts with a 1 s wait after each interrupt. If every attempt is interrupted,
        // the result is null and handleExit() is skipped.
        for(int i = 0; i < 5; i++) {
            try {
                log.trace("%s waiting for exit", logPrefix);
                if (proc != null) {
                    // The exit code stays null when proc is null, and the loop still breaks.
                    exitcode = proc.waitFor();
                }
                log.trace("%s got exit code %d", logPrefix, exitcode);
                break;
            } catch (InterruptedException ie) {
                log.trace("Got InterruptedException while waiting for exit");
                sleep(1000);
            }
        }
        return exitcode;
    }

    /**
     * Gets the process id associated with the process. Returns null on Windows or if the pid cannot be read.
     *
     * @param process
     * @return the process id, or null
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "should never throw exception")
    public static Long getProcessPid(Process process) {
        if (IS_WINDOWS) {
            return null;
        }
        try {
            // Reads a private field of the platform Process implementation through reflection. Any
            // failure, including an access denial, falls into the catch block and yields null.
            Field f = process.getClass().getDeclaredField("pid");
            f.setAccessible(true);
            Object pid = f.get(process);
            Long result;
            if (pid instanceof Integer) {
                result = (long) ((Integer) pid).intValue();
            } else if (pid instanceof Long) {
                result = ((Long) pid);
            } else if (pid instanceof String){
                try {
                    result = Long.valueOf((String)pid);
                } catch (NumberFormatException nfe) {
                    // Caught by the outer catch, so a malformed pid also returns null.
                    throw new BradatoRuntimeException(ProcessError.PROCESS_PROBLEM, "getProcessPid encountered non numeric pid value: %s", pid);
                }
            } else {
                throw new BradatoRuntimeException(ProcessError.PROCESS_PROBLEM, "getProcessPid encountered unexpected pid type %s", pid.getClass().getName());
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Calling this method will actually try to spawn an external process. Will be
     * called by call() if the process is not already running.
     */
    private Process createNewProcess() throws IOException {
        // Clears a destroy flag left from earlier, so this new process is treated as live.
        destroying.set(false);
        preSpawnInitialization();
        if (log.isDebugEnabled()) {
            log.debug("%s Starting command: %s", logPrefix, StringUtils.join(commandLine, " "));
            if (environmentVariables != null) {
                for (Map.Entry<String, String> entry : environmentVariables.entrySet()) {
                    log.debug("%s  command ENV: %s=%s", logPrefix, entry.getKey(), entry.getValue());
                }
            }
        }
        BradatoProcessBuilder pb = new BradatoProcessBuilder(commandLine);
        if (directory != null) {
            pb.directory(directory);
        }

        // start with an empty environment
        if (newEnvironment) {
            // Clearing the environment also drops PATH, so the command line may then need an
            // absolute executable path.
            pb.environment().clear();
        }

        if (environmentVariables != null) {
            pb.environment().putAll(environmentVariables);
        }
        // Applied last, so LC_ALL always overrides any value from the inherited or supplied
        // variables.
        pb.environment().put("LC_ALL", locale); // on unix systems better locale
                                                       // support emerges when switching to
                                                       // utf8. This is LANG and sort order

        if (redirectErrorStream) {
            pb.redirectErrorStream(true);
        }
        return pb.start();

    }

    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }


}
