/*
 * Starts WebApp as a separate java process, with its own ZooKeeper test server and a temporary
 * directory as its home and working directory. The test then polls a file over HTTP on a freshly
 * picked port. Polling stops when the server answers, when the process exits, or when a minute has
 * passed.
 */
package com.bradato.commandline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * WebApp started as the README starts it, in its own JVM, serves the files of its directory on the
 * port given with --port.
 */
public class WebAppTest {

    @Test
    public void servesFilesOnTheGivenPort() throws Exception {
        File dir = Files.createTempDirectory("webapp").toFile();
        Files.write(new File(dir, "hello.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        int port;
        // An ephemeral port is taken and released at once, so the child can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (TestingServer zk = new TestingServer()) {
            // The child's output, standard error included, goes to out.log, which becomes the
            // failure message.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbradato.home=" + dir, "-cp", System.getProperty("java.class.path"), AieMain.class.getName(),
                WebApp.class.getName(), "-z", zk.getConnectString(), "-n", "p1", "--port", Integer.toString(port))
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
            try {
                String text = null;
                // Polls every 200 ms while no text has been read and the child is alive; if the
                // child exits first, text stays null and the assertion below fails with the log.
                for (long end = System.currentTimeMillis() + 60000; text == null && p.isAlive(); Thread.sleep(200)) {
                    try (InputStream in = new URL("http://127.0.0.1:" + port + "/hello.txt").openStream()) {
                        text = IOUtils.toString(in, "UTF-8");
                    } catch (java.io.IOException notYet) {
                        // A connection error means the server is not up yet, until the 60 s
                        // deadline has passed; after that, the last error is thrown.
                        if (System.currentTimeMillis() > end) {
                            throw notYet;
                        }
                    }
                }
                assertEquals(new String(Files.readAllBytes(new File(dir, "out.log").toPath()), StandardCharsets.UTF_8), "hello", text);
            } finally {
                // destroy and then waitFor, inside the ZooKeeper block, so the child has ended
                // before the test server closes.
                p.destroy();
                p.waitFor();
            }
        }
    }
}
