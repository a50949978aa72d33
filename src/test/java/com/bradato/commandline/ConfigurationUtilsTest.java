/*
 * Tests how ConfigurationUtils maps command-line arguments onto a bean's properties. Tool has one
 * property for each kind of option, mostly marked with ConfigurationOption; SubTool checks
 * inherited and level-based required options. configure either sets the properties or throws a
 * BradatoException whose error code and message assertRefused checks. The same classes serve the
 * tests of checkForRequiredOptions and printHelp.
 */
package com.bradato.commandline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.annotation.ConfigurationOption;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules that turn arguments into a tool's options.
 */
public class ConfigurationUtilsTest {

    /** A tool with one option of each kind. */
    @ConfigurationOption(description = "A test tool")
    public static class Tool implements BradatoRunnable {
        private String in;
        private boolean verbose;
        /**
         * Field defaults are what a property keeps when its option is not given; mode's "fast" is
         * checked both after configure and in the help text.
         */
        private boolean wait = true;
        private int count = 7;
        private String mode = "fast";
        private List<String> names;
        private String[] dirs;
        private URI[] uris;

        @Override
        public int run() {
            return 0;
        }

        /**
         * Required, so leaving out -i/--in is refused with "--in (-i)" in the message.
         */
        @ConfigurationOption(shortOpt = "i", required = true, description = "Input")
        public String getIn() { return in; }
        public void setIn(String in) { this.in = in; }

        /**
         * switchValue makes -v a flag that takes no value.
         */
        @ConfigurationOption(shortOpt = "v", switchValue = "true", description = "Verbose")
        public boolean isVerbose() { return verbose; }
        public void setVerbose(boolean verbose) { this.verbose = verbose; }

        /**
         * longOpt replaces the property name; as a boolean without switchValue, it takes an
         * optional value, and "true" is assumed when none follows.
         */
        @ConfigurationOption(longOpt = "wait-for-it", description = "Wait")
        public boolean isWait() { return wait; }
        public void setWait(boolean wait) { this.wait = wait; }

        @ConfigurationOption(shortOpt = "c", description = "Count")
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }

        /**
         * addDefaultValue makes the help text show the current value, "(default: fast)".
         */
        @ConfigurationOption(description = "Mode", addDefaultValue = true)
        public String getMode() { return mode; }
        public void setMode(String mode) { this.mode = mode; }

        /**
         * Each repeated -n adds one element, in order.
         */
        @ConfigurationOption(shortOpt = "n", description = "Names")
        public List<String> getNames() { return names; }
        public void setNames(List<String> names) { this.names = names; }

        /**
         * An array option takes every following value up to the next option, so "--dirs d1 d2"
         * sets both.
         */
        @ConfigurationOption(description = "Dirs")
        public String[] getDirs() { return dirs; }
        public void setDirs(String[] dirs) { this.dirs = dirs; }

        // no annotation: an option under the property's name
        public URI[] getUris() { return uris; }
        public void setUris(URI[] uris) { this.uris = uris; }

        /**
         * Hidden, so "--out" is refused as unrecognized and left out of the help text.
         */
        @ConfigurationOption(hidden = true)
        public PrintWriter getOut() { return null; }
        public void setOut(PrintWriter out) { }
    }

    /** Overrides an annotated getter without the annotation; its option level makes it required. */
    public static class SubTool extends Tool {
        private String level;

        /**
         * The override has no annotation, yet in stays required, as the second SubTool refusal
         * shows.
         */
        @Override
        public String getIn() { return super.getIn(); }

        /**
         * optionLevel Required makes level mandatory without required = true.
         */
        @ConfigurationOption(optionLevel = ConfigurationOption.OptionLevel.Required)
        public String getLevel() { return level; }
        public void setLevel(String level) { this.level = level; }
    }

    /**
     * fail throws an AssertionError, not a BradatoException, so an accepted argument list is never
     * swallowed by the catch.
     */
    private static void assertRefused(Object bean, ConfigurationError code, String text, String... args) {
        try {
            ConfigurationUtils.configure(bean, args);
            fail("accepted " + Arrays.toString(args));
        } catch (BradatoException e) {
            assertEquals(code, e.getErrorCode());
            assertTrue(e.getOriginalMessage(), e.getOriginalMessage().contains(text));
        }
    }

    @Test
    public void setsOptionsOfEachKind() throws BradatoException {
        Tool t = new Tool();
        // "-3" after -c is taken as a value, not an option; "--uris" parses its two strings into
        // URIs.
        ConfigurationUtils.configure(t, new String[] {"-i", "a.txt", "-v", "--wait-for-it", "false", "-c", "-3",
            "-n", "x", "-n", "y", "--dirs", "d1", "d2", "--uris", "file:/a", "zk://h/p"});
        assertEquals("a.txt", t.getIn());
        assertTrue(t.isVerbose());
        assertFalse(t.isWait());
        assertEquals(-3, t.getCount());
        assertEquals("fast", t.getMode());
        assertEquals(Arrays.asList("x", "y"), t.getNames());
        assertArrayEquals(new String[] {"d1", "d2"}, t.getDirs());
        assertArrayEquals(new URI[] {URI.create("file:/a"), URI.create("zk://h/p")}, t.getUris());

        // a boolean option without a value means true; the long form takes "=value"
        t = new Tool();
        t.setWait(false);
        // The long form accepts "=value", and the bare "--wait-for-it" turns wait back to true.
        ConfigurationUtils.configure(t, new String[] {"--in=b", "--wait-for-it"});
        assertEquals("b", t.getIn());
        assertTrue(t.isWait());
        // Options not given keep their values: verbose stays false.
        assertFalse(t.isVerbose());
    }

    @Test
    public void refusesWrongArguments() {
        assertRefused(new Tool(), ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "--in (-i)", "-v");
        assertRefused(new Tool(), ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "Invalid value [many] for option --count (-c)", "-i", "a", "-c", "many");
        assertRefused(new Tool(), ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "Unrecognized option: --out", "-i", "a", "--out", "x");
        // A positional argument that no option takes is refused.
        assertRefused(new Tool(), ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "Unexpected arguments: [extra]", "-i", "a", "extra");
        // A boolean option accepts only true or false.
        assertRefused(new Tool(), ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "Invalid value [maybe]", "-i", "a", "--wait-for-it", "maybe");
        // the option inherited through an override, and the option level
        assertRefused(new SubTool(), ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "--level", "-i", "a");
        assertRefused(new SubTool(), ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "--in (-i)", "--level", "x");
    }

    @Test
    public void checksRequiredPropertiesOfConfiguredComponents() throws BradatoException {
        // Passes because both required names, in and level, are present; the null entry is
        // tolerated.
        ConfigurationUtils.checkForRequiredOptions(SubTool.class, Arrays.asList("in", "level", null), true);
        try {
            ConfigurationUtils.checkForRequiredOptions(SubTool.class, Collections.singletonList("in"), true);
            fail();
        } catch (BradatoException e) {
            assertEquals(ConfigurationError.MISSING_PROPERTY, e.getErrorCode());
            // The message ends with the missing names in brackets, here "[level]".
            assertTrue(e.getOriginalMessage(), e.getOriginalMessage().endsWith("[level]"));
        }
    }

    @Test
    public void helpShowsOptionsAndDefaults() {
        StringWriter text = new StringWriter();
        ConfigurationUtils.printHelp(new Tool(), "tool", new PrintWriter(text));
        String help = text.toString();
        // The usage line joins "aie-main", the given tool name and "[options]".
        assertTrue(help, help.startsWith("usage: aie-main tool [options]"));
        assertTrue(help, help.contains("A test tool"));
        assertTrue(help, help.contains("(required) Input"));
        assertTrue(help, help.contains("Mode (default: fast)"));
        assertTrue(help, help.contains("--wait-for-it <true|false>"));
        // Array options show "<values>" instead of "<value>".
        assertTrue(help, help.contains("--uris <values>"));
        assertFalse(help, help.contains("--out"));
    }
}
