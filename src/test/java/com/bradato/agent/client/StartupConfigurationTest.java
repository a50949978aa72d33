/*
 * Builds a NodeStartupConfiguration and checks the ProcessBuilderInfo it creates. The argument
 * list splits at the AieNodeLauncher class name: JVM options come before it and launcher options
 * after it. The agent listener URI is derived from the host and the base port. A second test
 * expects create to throw IllegalStateException when no node name is set.
 */
package com.bradato.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.agent.api.JavaStartupConfiguration;
import com.bradato.agent.model.ProcessBuilderInfo;
import com.bradato.app.AieNodeLauncher;
import com.bradato.platform.NodeStartupConfiguration;

import java.net.URI;
import java.util.List;

import org.junit.Test;

/**
 * A node's startup configuration becomes the command line the node launcher reads.
 */
public class StartupConfigurationTest {

    @Test
    public void nodeCommandLine() {
        NodeStartupConfiguration cfg = new NodeStartupConfiguration(17000);
        cfg.setHost("127.0.0.1");
        cfg.setNode("n1");
        cfg.setProjectName("p");
        cfg.setEnvironment("default");
        cfg.setDataDirectory("/d");
        cfg.setMaxMemory(512L);
        cfg.setGcType(JavaStartupConfiguration.GcType.G1);
        cfg.getProperties().put("b", "2");

        ProcessBuilderInfo info = cfg.create();
        List<String> args = info.getArguments();
        // Requiring main > 0 rules out a missing class name (-1) and one with no JVM options in
        // front of it.
        int main = args.indexOf(AieNodeLauncher.class.getName());
        assertTrue(args.toString(), main > 0);
        List<String> jvm = args.subList(0, main);
        assertTrue(jvm.contains("-Xmx512m"));
        assertTrue(jvm.contains("-XX:+UseG1GC"));
        assertTrue(jvm.contains("-Dbaseport=17000"));
        assertTrue(jvm.contains("-Dlog.console.threshold=OFF"));
        // properties are written sorted
        assertTrue(jvm.indexOf("-Db=2") < jvm.indexOf("-Dbaseport=17000"));
        // Only the prefix is fixed: gc-, then the node name n1, then a dash; the rest of the log
        // file name is not checked.
        assertTrue(jvm.toString(), jvm.stream().anyMatch(a -> a.startsWith("-Xloggc:gc-n1-")));
        assertEquals(String.join(" ", "--node", "n1", "--dataDirectory", "/d", "-n", "p", "-e", "default", "--host", "127.0.0.1"),
            String.join(" ", args.subList(main + 1, args.size())));
        // Base port 17000 plus 3 gives 17003 on the configured host, with path /admin.
        assertEquals(URI.create("http://127.0.0.1:17003/admin"), info.getAgentListenerUri());
    }

    @Test(expected = IllegalStateException.class)
    public void nodeNameIsRequired() {
        NodeStartupConfiguration cfg = new NodeStartupConfiguration(17000);
        cfg.setHost("127.0.0.1");
        cfg.setProjectName("p");
        cfg.setEnvironment("default");
        // Host, project and environment are set, so the missing node name alone must cause the
        // exception.
        cfg.create();
    }
}
