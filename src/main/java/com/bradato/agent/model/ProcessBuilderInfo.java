package com.bradato.agent.model;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an agent needs to start a process: the command and its arguments, the environment
 * variables to add, and, for a process that runs an agent child, the URI of its agent listener.
 */
public class ProcessBuilderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;
    /**
     * Both collections start empty, but the setters accept null. getCommandLine tolerates null
     * arguments; callers of getArguments and getEnvironmentVariables must not assume a value.
     */
    private List<String> arguments = new ArrayList<String>();
    private Map<String, String> environmentVariables = new HashMap<String, String>();
    private URI agentListenerUri;
    private boolean logProcessOutput = false;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    /** @return the URI of the process's agent listener, or null when it runs none */
    public URI getAgentListenerUri() {
        return agentListenerUri;
    }

    public void setAgentListenerUri(URI agentListenerUri) {
        this.agentListenerUri = agentListenerUri;
    }

    /** @return true when the agent logs the process's output besides writing it to its output file */
    public boolean isLogProcessOutput() {
        return logProcessOutput;
    }

    public void setLogProcessOutput(boolean logProcessOutput) {
        this.logProcessOutput = logProcessOutput;
    }

    /** @return the command followed by its arguments */
    public List<String> getCommandLine() {
        // A new list is built on every call, so changing it does not change command or arguments.
        // Example: "java" with ["-jar", "x.jar"] gives ["java", "-jar", "x.jar"].
        List<String> res = new ArrayList<String>();
        res.add(command);
        if (arguments != null) {
            res.addAll(arguments);
        }
        return res;
    }

    @Override
    public String toString() {
        // Arguments are joined without quoting, so an argument containing spaces reads as several.
        // A null command is written as "null".
        return String.join(" ", getCommandLine());
    }
}
