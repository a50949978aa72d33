/*
 * Drives AieMain.execute with a tool class name followed by that tool's options. Standard output
 * is captured so the test can check the printed text and the returned exit code. The tests cover
 * the Password tool, the usage text printed for an unknown option, and ConfigurationUpgrade
 * rewriting an old-style configuration file that is then loaded as a project configuration.
 */
package com.bradato.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.ConfigurationFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.util.security.Password;
import org.junit.Test;

/**
 * The start of a tool: AieMain runs a BradatoRunnable with the options given after its name.
 */
public class AieMainTest {

    /**
     * Swaps System.out for an auto-flushing UTF-8 stream over the buffer and restores it in
     * finally even if execute throws, so later output still reaches the console; it returns
     * execute's exit code.
     */
    private int run(ByteArrayOutputStream out, String... args) throws Throwable {
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            return new AieMain().execute(args);
        } finally {
            System.setOut(old);
        }
    }

    @Test
    public void runsToolWithItsOptions() throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, run(out, "com.bradato.commandline.Password", "-p", "s3cret", "--username", "joe"));
        // Splits on an optional \r so either line ending works; the first of the four lines is not
        // checked.
        String[] lines = out.toString("UTF-8").trim().split("\\r?\\n");
        assertEquals(4, lines.length);
        // Lines two to four must equal Jetty's own encodings of the same password: the Password
        // form, the MD5 digest, and Crypt for user "joe".
        assertEquals(Password.obfuscate("s3cret"), lines[1]);
        assertEquals(Credential.MD5.digest("s3cret"), lines[2]);
        assertEquals(Credential.Crypt.crypt("joe", "s3cret"), lines[3]);
    }

    @Test
    public void wrongArgumentsPrintUsageAndFail() throws Throwable {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An unknown option returns 1, and the output is the error followed by the usage.
        assertEquals(1, run(out, "com.bradato.commandline.Password", "--no-such-option"));
        String text = out.toString("UTF-8");
        assertTrue(text, text.startsWith("ERROR: Unrecognized option: --no-such-option"));
        assertTrue(text, text.contains("aie-main com.bradato.commandline.Password [options]"));
        assertTrue(text, text.contains("--username"));
    }

    @Test
    public void upgradesAConfigurationFileGivenByItsProperties() throws Throwable {
        File dir = Files.createTempDirectory("upgrade").toFile();
        File in = new File(dir, "old.xml");
        File out = new File(dir, "new.xml");
        // The old format uses the ".../configuration/config" namespace and a default-lazy-init
        // attribute, and puts layout before nodes inside topology.
        Files.write(in.toPath(), ("<att:bradato xmlns:att='http://www.bradato.com/configuration/config' default-lazy-init='true'"
            + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='http://www.bradato.com/configuration/config c.xsd'>"
            + "<topology><layout/><nodes><node name='n1' host='127.0.0.1' baseport='17000'/></nodes></topology></att:bradato>").getBytes(StandardCharsets.UTF_8));
        assertEquals(0, run(new ByteArrayOutputStream(), "com.bradato.commandline.config.ConfigurationUpgrade",
            "--in", in.getPath(), "--out", out.getPath()));
        String upgraded = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // After the upgrade the namespace is ".../configuration", layout follows nodes, and
        // lazy-init is gone; (?s) lets .* span line breaks.
        assertTrue(upgraded, upgraded.contains("xmlns:att=\"http://www.bradato.com/configuration\""));
        assertTrue(upgraded, upgraded.matches("(?s).*</nodes>\\s*<layout/>.*"));
        assertFalse(upgraded, upgraded.contains("lazy-init"));
        // and is read as a project file (validated against the schema its root names), its topology too
        Configuration cfg = new Configuration("p1");
        // Loading the upgraded file must succeed and yield node n1 with its host.
        new ConfigurationFactory(cfg).configure(out.toURI());
        assertEquals("127.0.0.1", cfg.getTopology().getNode("n1").getHost());

        ByteArrayOutputStream help = new ByteArrayOutputStream();
        assertEquals(0, run(help, "com.bradato.commandline.config.ConfigurationUpgrade", "-h"));
        String text = help.toString("UTF-8");
        // Help shows a value placeholder per option, with <true|false> for booleans, and lists no
        // option with "writer" in its text.
        assertTrue(text, text.contains("--in <value>") && text.contains("--out <value>") && text.contains("--fromClipboard <true|false>"));
        assertFalse(text, text.contains("writer"));
    }
}
