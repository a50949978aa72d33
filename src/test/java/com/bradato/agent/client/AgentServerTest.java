/*
 * Starts AgentChildProcess as a separate Java process through AgentServer and polls processStatus
 * until the agent reports it initialized. It then destroys the server and reads the child's
 * captured output from the proc-info directory. The output must show the system property x that
 * the startup configuration passed in. It must also show the message printed by the child's
 * shutdown runnable, so destroy reached the child and asked for an immediate stop.
 */
package com.bradato.agent.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.agent.AgentServer;
import com.bradato.agent.api.JavaStartupConfiguration;
import com.bradato.agent.model.ProcessBuilderInfo;
import com.bradato.agent.model.ProcessHandle;
import com.bradato.agent.model.ProcessStatus;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent starts a Java process from its startup configuration, learns through the process's
 * agent listener that it is up, and shuts it down through the listener.
 */
public class AgentServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsWatchesAndStopsAChild() throws Exception {
        AgentServer server = new AgentServer();
        server.setDataDirectory(tmp.getRoot().getAbsolutePath());
        server.setProcInfoDir("federation");
        // Called after the two setters, so the server works under the temporary data directory and
        // its federation subdirectory.
        server.afterPropertiesSet();

        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JavaStartupConfiguration cfg = new JavaStartupConfiguration();
        cfg.setClassName(AgentChildProcess.class.getName());
        cfg.getArguments().add(Integer.toString(port));
        cfg.getProperties().put("x", "y");
        ProcessBuilderInfo info = cfg.create();
        // Same port as the child's first argument, joined with AbstractAgentChild.path, so the
        // server asks the child itself whether it is initialized.
        info.setAgentListenerUri(URI.create("http://127.0.0.1:" + port + AbstractAgentChild.path));

        ProcessHandle handle = server.startProcess(info, null);
        ProcessStatus status = server.processStatus(handle);
        long end = System.currentTimeMillis() + 30000L;
        // Polls every 100 ms for up to 30 seconds and stops early if the process is initialized or
        // dead; the assertions below tell which case ended the loop.
        while (!status.isInitialized() && !status.isDead() && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
            status = server.processStatus(handle);
        }
        assertTrue(status.toString(), status.isInitialized());
        assertFalse(status.isDead());

        server.destroy();
        // The child's output is read from the first file listed in the proc-info directory.
        File[] outs = new File(tmp.getRoot(), "federation").listFiles();
        String out = new String(Files.readAllBytes(outs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("x=y"));
        // The child prints immediate=true only from its shutdown runnable, so destroy requested an
        // immediate shutdown.
        assertTrue(out, out.contains("shutdown immediate=true"));
    }
}
