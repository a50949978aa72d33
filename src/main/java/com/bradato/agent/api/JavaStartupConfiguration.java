package com.bradato.agent.api;

import com.bradato.agent.model.ProcessBuilderInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * How to start a Java process: the main class and its arguments, and the JVM's memory, garbage
 * collector, debugging, arguments, system properties and environment. {@link #create()} turns
 * the settings into the command line an agent starts.
 */
public class JavaStartupConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The garbage collectors a process can be started with. */
    public enum GcType {
        SERIAL("-XX:+UseSerialGC"),
        PARALLEL("-XX:+UseParallelGC"),
        CMS("-XX:+UseConcMarkSweepGC"),
        G1("-XX:+UseG1GC");

        private final String jvmFlag;

        GcType(String jvmFlag) {
            this.jvmFlag = jvmFlag;
        }

        public String getJvmFlag() {
            return jvmFlag;
        }
    }

    private String className;
    /**
     * Setters accept null lists and maps; create() skips them.
     */
    private List<String> arguments = new ArrayList<String>();
    private List<String> jvmArguments = new ArrayList<String>();
    private Map<String, String> properties = new HashMap<String, String>();
    private Map<String, String> environmentVariables = new HashMap<String, String>();
    /** Maximum heap in megabytes, null for the JVM default. */
    private Long maxMemory;
    private Integer debugPort;
    private Boolean debugSuspendOnStartup;
    private GcType gcType;
    private String logDirectory;
    private boolean logProcessOutput = false;

    /**
     * Name of the garbage collection log file, written in the log directory; null writes no
     * garbage collection log. Subclasses name it after the process they start.
     */
    protected String gcLogFileDefault = null;

    /** The process description that {@link #create()} fills in. */
    protected ProcessBuilderInfo info = new ProcessBuilderInfo();

    public JavaStartupConfiguration() {
    }

    /** Copies the settings of another configuration; lists and maps are copied too. */
    public JavaStartupConfiguration(JavaStartupConfiguration other) {
        // gcLogFileDefault and info are not copied. The copy keeps its own default log name and a
        // new process description.
        this.className = other.className;
        this.arguments = copy(other.arguments);
        this.jvmArguments = copy(other.jvmArguments);
        this.properties = copy(other.properties);
        this.environmentVariables = copy(other.environmentVariables);
        this.maxMemory = other.maxMemory;
        this.debugPort = other.debugPort;
        this.debugSuspendOnStartup = other.debugSuspendOnStartup;
        this.gcType = other.gcType;
        this.logDirectory = other.logDirectory;
        this.logProcessOutput = other.logProcessOutput;
    }

    private static List<String> copy(List<String> list) {
        // Null stays null.
        return list == null ? null : new ArrayList<String>(list);
    }

    private static Map<String, String> copy(Map<String, String> map) {
        return map == null ? null : new HashMap<String, String>(map);
    }

    /**
     * Builds the command line: the java of this JVM, the heap size, garbage collector, garbage
     * collection log, debug agent, JVM arguments, system properties, the class path of this JVM
     * unless the JVM arguments give one, the main class and its arguments.
     *
     * @return the process description, with the environment variables to add
     * @throws IllegalStateException when no main class is set
     */
    public ProcessBuilderInfo create() {
        // Checked first, so a failing call leaves info unchanged.
        if (className == null) {
            throw new IllegalStateException("class name is required");
        }
        // Uses the java of the running JVM.
        info.setCommand(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        List<String> args = new ArrayList<String>();
        if (maxMemory != null) {
            // For example, 2048 gives "-Xmx2048m".
            args.add("-Xmx" + maxMemory + "m");
        }
        if (gcType != null) {
            args.add(gcType.getJvmFlag());
        }
        if (gcLogFileDefault != null) {
            // Without a log directory the name is taken relative to the process's working
            // directory. For example, "logs" and "gc.log" give "-Xloggc:logs/gc.log".
            File gcLog = logDirectory == null ? new File(gcLogFileDefault) : new File(logDirectory, gcLogFileDefault);
            args.add("-Xloggc:" + gcLog.getPath());
        }
        if (debugPort != null) {
            // A null suspend flag means do not suspend. Port 5005 gives
            // "...,suspend=n,address=5005".
            boolean suspend = debugSuspendOnStartup != null && debugSuspendOnStartup;
            args.add(String.format("-agentlib:jdwp=transport=dt_socket,server=y,suspend=%s,address=%d", suspend ? "y" : "n", debugPort));
        }
        boolean hasClasspath = false;
        if (jvmArguments != null) {
            for (String arg : jvmArguments) {
                // Only the exact arguments "-cp" and "-classpath" count as giving a class path.
                hasClasspath |= "-cp".equals(arg) || "-classpath".equals(arg);
                args.add(arg);
            }
        }
        if (properties != null) {
            // sorted, so the same settings always give the same command line
            for (Map.Entry<String, String> e : new TreeMap<String, String>(properties).entrySet()) {
                // Key "a" and value "b" give "-Da=b" with no quoting, since each argument is
                // passed to the process separately.
                args.add("-D" + e.getKey() + "=" + e.getValue());
            }
        }
        if (!hasClasspath) {
            args.add("-cp");
            args.add(System.getProperty("java.class.path"));
        }
        // JVM options must come before the main class; everything after it goes to the program.
        args.add(className);
        if (arguments != null) {
            args.addAll(arguments);
        }
        info.setArguments(args);
        // Copied, so later changes to this configuration do not reach the returned description.
        info.setEnvironmentVariables(environmentVariables == null ? new HashMap<String, String>() : new HashMap<String, String>(environmentVariables));
        info.setLogProcessOutput(logProcessOutput);
        // Each call fills in and returns the same object, so the result of an earlier call changes
        // with it.
        return info;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** @return the arguments given to the main class */
    public List<String> getArguments() {
        // Returns the list itself; changes to it show in the next create().
        return arguments;
    }

    public List<String> getJvmArguments() {
        return jvmArguments;
    }

    public void setJvmArguments(List<String> jvmArguments) {
        this.jvmArguments = jvmArguments;
    }

    /** @return the system properties given to the JVM */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    /** @return the maximum heap in megabytes, or null */
    public Long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(Long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public Integer getDebugPort() {
        return debugPort;
    }

    public void setDebugPort(Integer debugPort) {
        this.debugPort = debugPort;
    }

    public Boolean getDebugSuspendOnStartup() {
        return debugSuspendOnStartup;
    }

    public void setDebugSuspendOnStartup(Boolean debugSuspendOnStartup) {
        this.debugSuspendOnStartup = debugSuspendOnStartup;
    }

    /** @return the garbage collector as set, null when the JVM's default is used */
    public GcType storedGcType() {
        return gcType;
    }

    public void setGcType(GcType gcType) {
        this.gcType = gcType;
    }

    public String getLogDirectory() {
        return logDirectory;
    }

    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    /** @return true when the agent logs what the process writes to its output */
    public boolean isLogProcessOutput() {
        return logProcessOutput;
    }

    public void setLogProcessOutput(boolean logProcessOutput) {
        this.logProcessOutput = logProcessOutput;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JavaStartupConfiguration)) {
            return false;
        }
        JavaStartupConfiguration o = (JavaStartupConfiguration) obj;
        // gcLogFileDefault and info are not compared.
        return Objects.equals(className, o.className) && Objects.equals(arguments, o.arguments)
            && Objects.equals(jvmArguments, o.jvmArguments) && Objects.equals(properties, o.properties)
            && Objects.equals(environmentVariables, o.environmentVariables) && Objects.equals(maxMemory, o.maxMemory)
            && Objects.equals(debugPort, o.debugPort) && Objects.equals(debugSuspendOnStartup, o.debugSuspendOnStartup)
            && gcType == o.gcType && Objects.equals(logDirectory, o.logDirectory) && logProcessOutput == o.logProcessOutput;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals compares, so equal configurations get equal hashes.
        return Objects.hash(className, jvmArguments, properties, maxMemory, debugPort, gcType, logDirectory);
    }
}
