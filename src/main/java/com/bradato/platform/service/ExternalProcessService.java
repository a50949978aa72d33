package com.bradato.platform.service;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.util.BradatoProcessBuilder;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.StringMessage;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Starts a command line program as an external process and listens for output on stdout, which it will dispatch to the default output of this
 * component.
 * <p>
 * Messages arriving at this service will be passed to the standard input stream of the running external process.
 */
@ComponentDescription(description="Creates spelling dictionaries from AIE indexes", groups="LINGUISTICS")
public class ExternalProcessService extends PlatformComponent implements PlatformService {

    protected ReaderThread readerThread = null;
    private Map<String, String> environmentVariables = null;
    private List<String> argumentList = null;
    private String arguments = null;
    private String exec = null;
    private String workingDirectory = null;

    @Override
    protected void startComponent() throws BradatoException {
        super.startComponent();
        startExternalProcess();
    }

    @Override
    public void stopComponent() throws BradatoException {
        stopExternalProcess();
        super.stopComponent();
    }

    /**
     * Do the actual start work
     */
    protected synchronized void startExternalProcess() throws BradatoException {
        // make sure the old instance is stopped
        stopExternalProcess();

        File dir = null;
        if (workingDirectory != null) {
            dir = new File(workingDirectory);
        }

        List<String> args = new ArrayList<String>();
        if (StringUtils.isNotEmpty(arguments)) {
            // The arguments string is split on single spaces, so quoted arguments containing
            // spaces are not preserved and repeated spaces yield empty arguments; argumentList
            // entries are appended after these unchanged.
            args.addAll(Arrays.asList(arguments.split(" ")));
        }

        if (argumentList != null) {
            args.addAll(argumentList);
        }

        readerThread = createReader(dir, exec, args, environmentVariables);
        readerThread.start();
    }

    /**
     * Do the actual stop work
     */
    protected synchronized void stopExternalProcess() throws BradatoException {
        if (readerThread != null) {
            readerThread.stopExternalProcess();
            readerThread = null;
        }
    }

    /**
     * Create the external process and return the thread object that is tied to it.
     *
     * @param dir
     *            the directory to run the program in
     * @param binary
     *            the program to run
     * @param args
     *            the arguments to the program
     * @param env
     *            the environment to use
     * @return the thread tied to the running program
     */
    protected ReaderThread createReader(File dir, String binary, List<String> args, Map<String, String> env)
            throws BradatoException {
        if (binary == null) {
            throw new BradatoException(PlatformError.EXTERNAL_PROCESS_STARTUP_FAILURE,
                    "Executable not specified");
        }

        if ((dir != null) && !dir.exists()) {
            throw new BradatoException(PlatformError.EXTERNAL_PROCESS_STARTUP_FAILURE,
                    "Working directory %s does not exist.", dir);
        }

        List<String> argv = new ArrayList<String>();
        argv.add(binary);
        argv.addAll(args);
        BradatoProcessBuilder processBuilder = new BradatoProcessBuilder(argv);
        // stderr is merged into stdout, so error output is dispatched as messages like normal
        // output and cannot fill an unread pipe.
        processBuilder.redirectErrorStream(true);

        if (env != null) {
            try {
                // Entries from the configured environment are added to the inherited environment
                // and override same-named variables.
                processBuilder.environment().putAll(env);
            } catch (IOException e) {
                throw new BradatoException(PlatformError.EXTERNAL_PROCESS_STARTUP_FAILURE, e,
                        "Exception configuring environment during process startup");
            }
        }

        if (dir != null) {
            processBuilder.directory(dir);
        }

        try {
            log.info("starting external process: %s", StringUtils.join(argv.iterator(), " "));
            log.debug("environment: %s", env);
            log.debug("working directory: %s", dir);
            Process process = processBuilder.start();
            return new ReaderThread(process);
        } catch (IOException e) {
            throw new BradatoException(PlatformError.EXTERNAL_PROCESS_STARTUP_FAILURE, e,
                    "Exception during process startup");
        }
    }

    /**
     * Watches the output of the started external process and dispatches it packaged into a StringMessage to the default output of this component.
     *
     */
    protected class ReaderThread extends Thread {
        private final Process process;
        private volatile UUID clientId = null;

        public ReaderThread(Process process) {
            super(getQualifiedComponentName() + "-externalProcessReader");
            this.process = process;
        }

        public void handleMessage(PlatformMessage message) throws BradatoException {
            try {
                // The client id of the latest incoming message is stamped on all output lines read
                // afterwards, so output is tied to whichever message arrived most recently, not to
                // the one that caused it.
                clientId = message.getClientId();
                // The message text is written without an added line terminator, so the external
                // program sees input only as the message text itself provides it.
                process.getOutputStream().write(IOUtils.getBytes(message.toString()));
                process.getOutputStream().flush();
            } catch (IOException e) {
                throw new BradatoException(PlatformError.EXTERNAL_PROCESS_MESSAGING_FAILURE, e,
                        "Unable to write/flush external process output stream.");
            }
        }

        public void closeInputStream() throws IOException {
            process.getOutputStream().close();
        }

        public void stopExternalProcess() throws BradatoException {
            try {
                log.debug("closing streams and destroying external process");
                // Closing the process's stdin first lets a program that reads until end of input
                // finish; the finally block still interrupts and destroys it when the close fails.
                closeInputStream();
            } catch (IOException e) {
                throw new BradatoException(PlatformError.LIFECYCLE_ERROR, e,
                        "Unable to close external process input stream.");
            } finally {
                interrupt();
                process.destroy();
            }
        }

        /**
         *
         * @see java.lang.Thread#run()
         */
        @Override
        public void run() {
            try {
                InputStream in = process.getInputStream();
                if (in != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        try {
                            String line = reader.readLine();
                            // Reading ends only when the process closes its output, so waitFor
                            // below normally returns at once.
                            while (line != null) {
                                handleLineFromExternalProcess(clientId, line);
                                line = reader.readLine();
                            }
                            int returnCode = process.waitFor();
                            log.info("Got return code %d from external process", returnCode);
                        } finally {
                            reader.close();
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    log.error(PlatformError.EXTERNAL_PROCESS_MESSAGING_FAILURE,
                            "Null input stream returned for external process");
                }
            } catch (BradatoException e) {
                log.error(PlatformError.EXTERNAL_PROCESS_MESSAGING_FAILURE, e,
                        "Could not dispatch input data '%s' to default output of component");
            } catch (IOException e) {
                log.error(PlatformError.EXTERNAL_PROCESS_MESSAGING_FAILURE, e,
                        "Exception reading data from external process");
            } catch (InterruptedException e) {
                // An interrupt from stopExternalProcess while waiting is expected during shutdown
                // and is ignored.
                log.ignoreException(e, "Error waiting for process to dir");
            }
        }
    }

    /**
     * Do the actual dispatch of a line received from the external process. Can be overridden to do something other than send a StringMessage out.
     *
     * @param clientId
     *            the client id to set on messages with the data sent from the external process
     * @param line
     *            the data from the external process
     */
    protected void handleLineFromExternalProcess(UUID clientId, String line) throws BradatoException {
        StringMessage msg = new StringMessage(line);
        msg.setClientId(clientId);
        getDefaultContext().dispatchMessage(msg);
    }

    public synchronized void closeInputStream() throws IOException {
        if (readerThread != null) {
            readerThread.closeInputStream();
        }
    }

    /**
     *
     * @see com.bradato.platform.PlatformComponent#handleMessage(com.bradato.platform.MessageContext,
     *      com.bradato.sdk.esb.PlatformMessage)
     */
    @Override
    protected synchronized PlatformMessage handleMessage(MessageContext context, PlatformMessage msg)
            throws BradatoException {
        // Messages received while no process is running are dropped silently; the component never
        // emits a reply message itself.
        if (readerThread != null) {
            readerThread.handleMessage(msg);
        }

        return null;
    }

    /**
     * @return the environmentVariables
     */
    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    /**
     * @param environment
     *            the environment variables to set
     */
    public void setEnvironmentVariables(Map<String, String> environment) {
        this.environmentVariables = environment;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getExec() {
        return exec;
    }

    public void setExec(String exec) {
        this.exec = exec;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public List<String> getArgumentList() {
        return argumentList;
    }

    public void setArgumentList(List<String> argumentList) {
        this.argumentList = argumentList;
    }
}
