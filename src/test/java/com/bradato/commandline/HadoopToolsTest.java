/*
 * Runs the HDFS and HBase checkers and the snapshot importer through AieMain as separate java
 * processes. All of them share one in-process ZooKeeper test server and one temporary directory
 * for the whole class. For each run, the helper writes the settings to a property file named after
 * the tool and starts the child with this JVM's java binary and class path. It then collects the
 * child's merged output in a log and checks the exit code. The checkers are pointed at ports where
 * nothing listens, so their error text shows which address they took from the property file.
 */
package com.bradato.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.commandline.hadoopchecker.HBaseChecker;
import com.bradato.commandline.hadoopchecker.HDFSChecker;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Hadoop tools run as the README runs them, each in its own JVM: the settings of the -p
 * property file reach the Hadoop configuration, and the snapshot import copies with DistCp.
 */
public class HadoopToolsTest {

    /**
     * Started once before all tests and closed after them; each child reaches it through the -z
     * connect string.
     */
    private static TestingServer zk;
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        zk = new TestingServer();
        // Holds every property file, log and copied tree, and is the child's working directory and
        // home; stop only closes the server, so this directory is left in place.
        dir = Files.createTempDirectory("hadooptools").toFile();
    }

    @AfterClass
    public static void stop() throws Exception {
        zk.close();
    }

    /** Runs the tool through AieMain with the property file; returns its exit code and output. */
    private static String run(int expectedExit, Class<?> tool, String properties, String... args) throws Exception {
        // The name comes from the tool's simple name, so a second run of the same tool in this
        // class overwrites the earlier property file and log.
        File props = new File(dir, tool.getSimpleName() + ".properties");
        Files.write(props.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        File log = new File(dir, tool.getSimpleName() + ".log");
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dbradato.home=" + dir, "-Dlog4j.configuration=conf/log4j.xml", "-Dlog.directory=" + dir,
            "-cp", System.getProperty("java.class.path"), AieMain.class.getName(), tool.getName(),
            "-z", zk.getConnectString(), "-p", props.getPath()));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the log file, so the returned text holds everything the
        // tool printed on either stream.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // Waits without a time limit until the child exits.
        int rc = p.waitFor();
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log text is the assertion message, so a wrong exit code comes with the tool's
        // output.
        assertEquals(text, expectedExit, rc);
        return text;
    }

    /**
     * Binds an ephemeral port and releases it at once; the tests rely on nothing listening there
     * afterwards, so a connection to it is refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void checkersTakeTheirAddressesFromThePropertyFile() throws Exception {
        int hdfs = closedPort();
        // With retries at zero the client fails on the first refused connection, and the error
        // must name the port written into fs.defaultFS.
        String text = run(1, HDFSChecker.class, "fs.defaultFS=hdfs://127.0.0.1:" + hdfs + "\nipc.client.connect.max.retries=0\n");
        assertTrue(text, text.contains(":" + hdfs + " failed on connection exception"));

        int quorum = closedPort();
        text = run(1, HBaseChecker.class, "hbase.zookeeper.quorum=127.0.0.1\nhbase.zookeeper.property.clientPort=" + quorum
            + "\nhbase.client.retries.number=1\nzookeeper.recovery.retry=0\n");
        assertTrue(text, text.contains("ensemble=127.0.0.1:" + quorum));
    }

    @Test
    public void snapshotImportCopiesFromALocalDirectory() throws Exception {
        File source = new File(dir, "export");
        // The source tree has a .hbase-snapshot directory next to the data under store/docs.
        new File(source, ".hbase-snapshot").mkdirs();
        new File(source, "store/docs").mkdirs();
        Files.write(new File(source, "store/docs/a.bin").toPath(), "data".getBytes(StandardCharsets.UTF_8));
        run(0, StoreSnapshotImporter.class, "fs.defaultFS=file:///\nhbase.rootdir=" + new File(dir, "hbase").toURI()
            + "\nbradato.hdfs.home=" + new File(dir, "home") + "\n", "-n", "p1", "-s", source.getPath());
        // The file keeps its path relative to the export root, so store/docs/a.bin appears under
        // home/p1.
        assertEquals("data", new String(Files.readAllBytes(new File(dir, "home/p1/store/docs/a.bin").toPath()), StandardCharsets.UTF_8));
    }
}
