package com.bradato.agent;

import com.bradato.agent.api.ChildProcessAdmin;
import com.bradato.agent.client.AbstractAgentChild;
import com.bradato.agent.model.ProcessBuilderInfo;
import com.bradato.agent.model.ProcessHandle;
import com.bradato.agent.model.ProcessStatus;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.admin.Shutdown;
import com.bradato.sdk.admin.ShutdownImmediately;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.XMLSerializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Starts processes and watches them. Each process gets a clean environment holding only the
 * inherited variables (a few basic ones plus {@link #setInheritedEnv(List)}) and those of its
 * {@link ProcessBuilderInfo}; its output goes to <code>&lt;id&gt;.out</code> in the process
 * information directory under the data directory. A process is asked for its state through its
 * agent listener when it runs one, else through the {@link ChildProcessAdmin} given at start.
 * {@link #destroy()} asks every running process to shut down and ends those that do not.
 */
public class AgentServer implements InitializingBean, DisposableBean {

    private static final BradatoLogger log = BradatoLogger.getLogger(AgentServer.class);

    /** Environment variables every process inherits. */
    private static final List<String> BASE_ENV = Arrays.asList("PATH", "SystemRoot", "HOME", "LANG");

    /**
     * Used for both connecting to an agent listener and reading its answer, so a listener that
     * hangs delays a status or shutdown request by up to about 4 seconds.
     */
    private static final int HTTP_TIMEOUT_MS = 2000;
    /**
     * Shared by all processes in destroy(), not given to each one.
     */
    private static final long SHUTDOWN_WAIT_MS = 10000L;

    private String dataDirectory;
    /**
     * Relative to the data directory.
     */
    private String procInfoDir = "processes";
    private List<String> inheritedEnv = new ArrayList<String>();
    private File procDir;

    /**
     * Makes handles unique within this server, for example "java-1", "java-2".
     */
    private final AtomicLong counter = new AtomicLong();
    /**
     * Read and written without a lock. Entries are removed only by destroy(), so a process that
     * has ended can still report its exit value.
     */
    private final Map<ProcessHandle, Child> children = new ConcurrentHashMap<ProcessHandle, Child>();

    private static final class Child {
        final ProcessBuilderInfo info;
        final ChildProcessAdmin admin;
        final Process process;

        Child(ProcessBuilderInfo info, ChildProcessAdmin admin, Process process) {
            this.info = info;
            this.admin = admin;
            this.process = process;
        }
    }

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    /** @param procInfoDir the directory, relative to the data directory, for the processes' output */
    public void setProcInfoDir(String procInfoDir) {
        this.procInfoDir = procInfoDir;
    }

    /** @param inheritedEnv names of environment variables of this process that started processes get too */
    public void setInheritedEnv(List<String> inheritedEnv) {
        this.inheritedEnv = inheritedEnv;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Fails the bean's initialization, so startProcess is never reached with no process
        // directory.
        if (dataDirectory == null) {
            throw new IllegalStateException("dataDirectory is required");
        }
        procDir = new File(dataDirectory, procInfoDir);
        // An existing directory is used as is; mkdirs also creates missing parents.
        if (!procDir.isDirectory() && !procDir.mkdirs()) {
            throw new IOException("Could not create process information directory " + procDir);
        }
    }

    /**
     * Starts a process.
     *
     * @param info the command, arguments, environment and agent listener of the process
     * @param admin the administration of a process that runs no agent listener, else null
     * @return the handle of the started process
     * @throws BradatoException when the process can not be started
     */
    public ProcessHandle startProcess(ProcessBuilderInfo info, ChildProcessAdmin admin) throws BradatoException {
        // Rejects calls made before afterPropertiesSet().
        if (procDir == null) {
            throw new BradatoException(PlatformError.NOT_STARTED, "The agent server is not initialized");
        }
        // Named after the command's file name plus the counter: "/usr/bin/java" gives "java-3".
        ProcessHandle handle = new ProcessHandle(String.format("%s-%d", new File(info.getCommand()).getName(), counter.incrementAndGet()));
        ProcessBuilder pb = new ProcessBuilder(info.getCommandLine());
        Map<String, String> env = pb.environment();
        // Cleared so that only the listed variables reach the process, not the whole environment
        // of this one.
        env.clear();
        // Removes names in inheritedEnv that are already basic ones.
        Set<String> names = new LinkedHashSet<String>(BASE_ENV);
        if (inheritedEnv != null) {
            names.addAll(inheritedEnv);
        }
        for (String name : names) {
            String value = System.getenv(name);
            // Variables not set here are left out rather than set empty.
            if (value != null) {
                env.put(name, value);
            }
        }
        if (info.getEnvironmentVariables() != null) {
            // Put last, so the process's own variables override inherited ones of the same name.
            env.putAll(info.getEnvironmentVariables());
        }
        File outFile = new File(procDir, handle.getId() + ".out");
        // Error output is merged into standard output, so both land in the one file.
        pb.redirectErrorStream(true);
        // Without logging, the output is appended straight to the file. With logging, copyOutput
        // writes both the file and the log.
        if (!info.isLogProcessOutput()) {
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(outFile));
        }
        Process process;
        try {
            process = pb.start();
        } catch (IOException e) {
            throw new BradatoException(PlatformError.EXTERNAL_PROCESS_STARTUP_FAILURE, e, "Could not start %s", info);
        }
        // Read from the start so the pipe never fills, which would block the process.
        if (info.isLogProcessOutput()) {
            copyOutput(handle, process.getInputStream(), outFile);
        }
        log.info("Started process %s: %s", handle, info);
        // Registered only after a successful start; a failed start leaves no entry.
        children.put(handle, new Child(info, admin, process));
        return handle;
    }

    /** Copies the process's output to its output file and to the log, in a thread of its own. */
    private void copyOutput(final ProcessHandle handle, final InputStream in, final File outFile) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                     PrintStream out = new PrintStream(new FileOutputStream(outFile, true), true, "UTF-8")) {
                    String line;
                    // Ends when the process closes its output.
                    while ((line = reader.readLine()) != null) {
                        out.println(line);
                        log.info("[%s] %s", handle, line);
                    }
                } catch (IOException e) {
                    log.ignoreException(e, "Output of %s ended", handle);
                }
            }
        }, "agent-output-" + handle);
        // Daemon, so a process that keeps its output open does not keep this JVM running.
        t.setDaemon(true);
        t.start();
    }

    /**
     * @return the state of a process started here
     * @throws BradatoException when the handle names no process started here
     */
    public ProcessStatus processStatus(ProcessHandle handle) throws BradatoException {
        Child child = children.get(handle);
        if (child == null) {
            throw new BradatoException(PlatformError.CODE_ERROR, "Unknown process %s", handle);
        }
        // A process that has ended is reported as finished with its exit value, whatever answers
        // its listener.
        if (!child.process.isAlive()) {
            return new ProcessStatus(false, true, child.process.exitValue());
        }
        boolean initialized;
        // The listener is asked before the admin. With neither, a running process counts as
        // initialized.
        if (child.info.getAgentListenerUri() != null) {
            initialized = isListenerInitialized(child.info.getAgentListenerUri());
        } else if (child.admin != null) {
            initialized = child.admin.isInitialized();
        } else {
            initialized = true;
        }
        return new ProcessStatus(initialized, false, null);
    }

    private static boolean isListenerInitialized(URI listener) {
        try {
            HttpURLConnection con = open(listener, AbstractAgentChild.STATUS, "GET");
            try (InputStream in = con.getInputStream()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The line must be exactly the key followed by "=true"; it is not trimmed.
                    if (line.equals(AbstractAgentChild.INITIALIZED_KEY + "=true")) {
                        return true;
                    }
                }
                return false;
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            // not listening yet, or gone
            log.trace("Agent listener %s does not answer: %s", listener, e);
            return false;
        }
    }

    private static HttpURLConnection open(URI listener, String sub, String method) throws IOException {
        // sub is appended to the URI's text as is, with no separator added.
        HttpURLConnection con = (HttpURLConnection) new URL(listener.toString() + sub).openConnection();
        con.setConnectTimeout(HTTP_TIMEOUT_MS);
        con.setReadTimeout(HTTP_TIMEOUT_MS);
        con.setRequestMethod(method);
        return con;
    }

    private static void requestShutdown(ProcessHandle handle, Child child, boolean immediate) {
        try {
            if (child.info.getAgentListenerUri() != null) {
                HttpURLConnection con = open(child.info.getAgentListenerUri(), "", "POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                try (OutputStream out = con.getOutputStream()) {
                    XMLSerializer.getInstance().serialize(immediate ? new ShutdownImmediately(0L) : new Shutdown(0L), out, true);
                }
                // Sends the request and reads the status. Anything but 2xx is logged as a failure
                // below.
                int code = con.getResponseCode();
                con.disconnect();
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " from " + child.info.getAgentListenerUri());
                }
            } else if (child.admin != null) {
                child.admin.shutdown(immediate);
            }
        } catch (Exception e) {
            log.warn(PlatformError.FAILED_TO_STOP, e, "Could not ask process %s to shut down", handle);
        }
    }

    /**
     * Asks every running process to shut down immediately, waits up to 10 seconds for them to end
     * and ends the remaining ones.
     */
    @Override
    public void destroy() throws Exception {
        for (Map.Entry<ProcessHandle, Child> e : children.entrySet()) {
            // Only running processes are asked.
            if (e.getValue().process.isAlive()) {
                requestShutdown(e.getKey(), e.getValue(), true);
            }
        }
        // One deadline for all processes: if the first takes 7 seconds, the rest share the
        // remaining 3.
        long end = System.currentTimeMillis() + SHUTDOWN_WAIT_MS;
        for (Map.Entry<ProcessHandle, Child> e : children.entrySet()) {
            Process p = e.getValue().process;
            // Once the deadline has passed, the wait becomes 0 and waitFor only checks whether the
            // process ended; the remaining processes are ended forcibly.
            long left = Math.max(0L, end - System.currentTimeMillis());
            if (!p.waitFor(left, TimeUnit.MILLISECONDS)) {
                log.warn(PlatformError.FAILED_TO_STOP, "Process %s did not shut down, ending it", e.getKey());
                p.destroyForcibly();
            }
        }
        // The handles are forgotten; processStatus then throws for them.
        children.clear();
    }
}
