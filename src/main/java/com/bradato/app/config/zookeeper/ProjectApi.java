package com.bradato.app.config.zookeeper;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;
import java.util.List;

/**
 * A project deployed on the configuration server: its configuration files (by path relative to
 * the project directory, home files under <code>BRADATO_HOME/</code>), the directories it was
 * deployed from, and the rest of its state.
 */
public interface ProjectApi extends Closeable {

    /**
     * The name of the project this API works on.
     */
    String getProjectName();

    /** @return true if the project's configuration is deployed */
    boolean exists() throws BradatoException;

    /** @return true if the deployed configuration holds dynamic changes (a dynamic.xml) */
    boolean isContainsDynamicChanges() throws BradatoException;

    /** Deletes the deployed configuration files, keeping the rest of the project's state. */
    void deleteProjectConfiguration() throws BradatoException;

    /**
     * Deletes everything of the project: configuration, variables and other state.
     *
     * @throws BradatoException if processes of the project are running
     */
    void deleteProject() throws BradatoException;

    /**
     * Records the home directory the project was deployed from.
     */
    void putHomeDirectoryPath(String path) throws BradatoException;

    /**
     * Records the project directory the configuration was deployed from.
     */
    void putProjectDirectoryPath(String path) throws BradatoException;

    /**
     * The home directory recorded by putHomeDirectoryPath.
     */
    String getHomeDirectoryPath() throws BradatoException;

    /**
     * The project directory recorded by putProjectDirectoryPath.
     */
    String getProjectDirectoryPath() throws BradatoException;

    /**
     * Deploys a configuration file.
     *
     * @param path the path relative to the project
     * @param content the text of the file
     * @param topLevel true for a file the configuration is loaded from (not only imported)
     */
    void putConfigurationFile(String path, String content, boolean topLevel) throws BradatoException;

    /** Replaces (or adds) a configuration file, recording the change time of the project. */
    void updateConfigurationFile(String path, String content, boolean topLevel) throws BradatoException;

    /** @return the text of a deployed configuration file */
    String getConfigurationFile(String path) throws BradatoException;

    /** @return the paths of every deployed configuration file */
    List<String> listAllConfigurationFiles() throws BradatoException;

    /** @return the paths of the top level configuration files, in deployment order */
    List<String> listTopLevelConfigurationFiles() throws BradatoException;

    /** @return the time of the last change of the configuration, 0 if never changed */
    long getLastUpdate() throws BradatoException;
}
