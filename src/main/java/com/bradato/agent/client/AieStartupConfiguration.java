package com.bradato.agent.client;

import com.bradato.agent.api.JavaStartupConfiguration;
import com.bradato.agent.model.ProcessBuilderInfo;

import java.io.File;
import java.util.Objects;

/**
 * How to start a platform process: the Java settings plus the host and base port it runs on,
 * its project, environment, data and project directories.
 */
public class AieStartupConfiguration extends JavaStartupConfiguration {

    private static final long serialVersionUID = 1L;

    private String host;
    private Integer baseport;
    private String dataDirectory;
    private String projectDirectory;
    private String projectName;
    private String environment;

    public AieStartupConfiguration() {
    }

    /**
     * A field-by-field copy; the copied values are Strings and an Integer, which cannot change.
     */
    public AieStartupConfiguration(AieStartupConfiguration other) {
        super(other);
        this.host = other.host;
        this.baseport = other.baseport;
        this.dataDirectory = other.dataDirectory;
        this.projectDirectory = other.projectDirectory;
        this.projectName = other.projectName;
        this.environment = other.environment;
    }

    /**
     * Adds the platform settings to the command line: the base port, project and log directories
     * as the system properties the platform reads them from, and the data directory, project
     * name, environment and host as launcher arguments. Without a data directory the process uses
     * <code>data</code> under its project directory, as the platform does by default.
     */
    @Override
    public ProcessBuilderInfo create() {
        // All properties and arguments are added before super.create(), which is called last.
        if (baseport != null) {
            getProperties().put("baseport", baseport.toString());
        }
        if (projectDirectory != null) {
            getProperties().put("bradato.project", projectDirectory);
        }
        if (getLogDirectory() != null) {
            getProperties().put("log.directory", getLogDirectory());
        }
        String dataDir = dataDirectory;
        if (dataDir == null) {
            // Example: project directory "/opt/p" gives "/opt/p/data". With no project directory
            // the value is "./data", which is relative to the started process's working directory.
            dataDir = new File(projectDirectory == null ? "." : projectDirectory, "data").getPath();
        }
        // --dataDirectory is always passed, because a value is derived above when none is set.
        getArguments().add("--dataDirectory");
        getArguments().add(dataDir);
        if (projectName != null) {
            getArguments().add("-n");
            getArguments().add(projectName);
        }
        if (environment != null) {
            getArguments().add("-e");
            getArguments().add(environment);
        }
        if (host != null) {
            getArguments().add("--host");
            getArguments().add(host);
        }
        return super.create();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getBaseport() {
        return baseport;
    }

    public void setBaseport(Integer baseport) {
        this.baseport = baseport;
    }

    public String getDataDirectory() {
        return dataDirectory;
    }

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public String getProjectDirectory() {
        return projectDirectory;
    }

    public void setProjectDirectory(String projectDirectory) {
        this.projectDirectory = projectDirectory;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AieStartupConfiguration) || !super.equals(obj)) {
            return false;
        }
        AieStartupConfiguration o = (AieStartupConfiguration) obj;
        // equals compares all six fields, while hashCode uses only host and baseport. The two stay
        // consistent, because equal objects always have equal host and baseport.
        return Objects.equals(host, o.host) && Objects.equals(baseport, o.baseport)
            && Objects.equals(dataDirectory, o.dataDirectory) && Objects.equals(projectDirectory, o.projectDirectory)
            && Objects.equals(projectName, o.projectName) && Objects.equals(environment, o.environment);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hash(host, baseport);
    }
}
