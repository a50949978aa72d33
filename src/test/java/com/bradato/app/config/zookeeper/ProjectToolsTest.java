/*
 * Runs the project tools through AieMain against an in-process ZooKeeper server. Each run passes
 * the tool class, the server's connect string and the project name p1, then its own options, and
 * returns the exit code. The test deploys a project file, rewrites and replaces it under a stubbed
 * licence check, exports it, checks the export holds the replacement, and deletes the project.
 * tearDown clears the project name, the Curator client and its connection info, the server, the
 * system properties and the temporary home.
 */
package com.bradato.app.config.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradato.app.NodeStart;
import com.bradato.app.config.LicenseUtils;
import com.bradato.commandline.AieMain;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * The project tools as AieMain runs them on a deployed project: deploy and replace (behind the
 * licence check, since they load the project), export and delete (ZooKeeper alone).
 */
public class ProjectToolsTest {

    /**
     * A minimal project whose schema takes extra field XML at the %s, so the deployed and replaced
     * versions differ by one field.
     */
    private static final String PROJECT = "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
        + " xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'>"
        + "<schema name='default' defaultSearchField='content'><field name='content' type='TEXT'/>%s</schema></bradato>";

    /**
     * The system properties are copied when the test object is built, so tearDown can restore them
     * after the home property is set.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private File home;
    private TestingServer zk;

    @After
    public void tearDown() throws Exception {
        Platform.instance.setProjectName(null);
        // The shared Curator client is closed and its connection info cleared before the server it
        // points at is shut down.
        CuratorHelper.close();
        CuratorHelper.setConnectionInfo(null);
        zk.close();
        System.setProperties(saved);
        FileUtils.deleteQuietly(home);
    }

    private int run(Class<?> tool, String... options) throws Throwable {
        List<String> args = new ArrayList<String>(Arrays.asList(tool.getName(), "-z", zk.getConnectString(), "-n", "p1"));
        args.addAll(Arrays.asList(options));
        return new AieMain().execute(args.toArray(new String[0]));
    }

    @Test
    public void aDeployedProjectIsReplacedExportedAndDeleted() throws Throwable {
        home = Files.createTempDirectory("project-tools").toFile();
        System.setProperty("bradato.home", home.getPath());
        // Port -1 lets the test server pick a free port; its data directory sits under home, so it
        // is removed with it.
        zk = new TestingServer(-1, new File(home, "zk"), true);
        File project = new File(home, "p1/conf/p1.xml");
        String replaced = String.format(PROJECT, "<field name='title' type='STRING'/>");
        FileUtils.writeStringToFile(project, String.format(PROJECT, ""), "UTF-8");
        // The licence stub is closed when the try block ends, so only deploy and replace run with
        // it; export and delete work without it.
        try (MockedStatic<LicenseUtils> licence = NodeStart.stubLicenceCheck()) {
            assertEquals(0, run(DeployProject.class, "-f", project.getPath()));
            FileUtils.writeStringToFile(project, replaced, "UTF-8");
            assertEquals(0, run(ReplaceProject.class, "-f", project.getPath()));
        }
        File out = new File(home, "out");
        assertEquals(0, run(ExportProject.class, "-d", out.getPath()));
        // The export writes the project file under conf in the target directory, with the replaced
        // text.
        assertEquals(replaced, FileUtils.readFileToString(new File(out, "conf/p1.xml"), "UTF-8"));
        // an exported file is not overwritten unless asked
        assertEquals(1, run(ExportProject.class, "-d", out.getPath()));
        // After a delete with deleteAll, the project's node in ZooKeeper no longer exists.
        assertEquals(0, run(DeleteProject.class, "--deleteAll"));
        assertNull(CuratorHelper.getClient().checkExists().forPath("/bradato/projects/p1"));
    }
}
