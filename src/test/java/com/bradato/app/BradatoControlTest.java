package com.bradato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The local control main: its usage, and each command taken through LocalBradatoControlApi to
 * the licence check (in a child JVM, since a refused licence spoils the node's singleton).
 */
public class BradatoControlTest {

    private static String run(int expected, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            assertEquals(expected, BradatoControl.run(args));
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void printsUsageAndRefusesUnknownCommands() throws Exception {
        String help = run(0, "-h");
        assertTrue(help, help.contains("<start|stop|stopImmediately|loadCfgOnly>"));
        assertTrue(help, help.contains("-port <arg>"));
        String refused = run(1, "restart");
        assertTrue(refused, refused.startsWith("ERROR: Unknown command: restart"));
    }

    @Test
    public void commandsEndAtTheLicenceCheck() throws Exception {
        File home = Files.createTempDirectory("control").toFile();
        for (String command : new String[] {"start", "stop"}) {
            File log = new File(home, command + ".log");
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbradato.home=" + home, "-cp", System.getProperty("java.class.path"), BradatoControl.class.getName(),
                "-port", "23917", command).directory(home).redirectErrorStream(true).redirectOutput(log).start();
            assertEquals(1, p.waitFor());
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("Licensing error: [CONFIGURATION-24] License file not found"));
            assertTrue(text, text.contains(command.equals("start") ? "BradatoControl.run" : "LocalBradatoControlApi.createConfigurationManager"));
        }
    }
}
