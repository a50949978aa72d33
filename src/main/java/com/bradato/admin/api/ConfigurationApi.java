package com.bradato.admin.api;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.Component;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.schema.Schema;

import java.util.List;

/**
 * Reads the configuration of the project and changes it while the nodes run. Changes are made
 * to the source configuration and applied to every node; the "runtime" getters show what is
 * running.
 */
public interface ConfigurationApi extends ExposedApi {

    /** @return the configuration files the project was loaded from */
    List<String> getOriginalConfigFiles();

    /** @return the file holding the dynamic changes, or null if there are none */
    String getDynamicConfigFile() throws BradatoException;

    /** @return the Spring bean files of the project */
    List<String> getOriginalSpringConfigFiles();

    /**
     * Returns the schema of that name. The names to ask for are the ones listed by getSchemas.
     */
    Schema getSchema(String schemaName);

    /** @return the names of the schemas */
    List<String> getSchemas();

    // ------------------------------------------------------------ components

    /** @return the names of the component definitions */
    List<String> getComponentDefinitionNames();

    /** @return a copy of the component definition, or null */
    Component getComponentDefinition(String name) throws BradatoException;

    /** @return a copy of the running component definition, or null */
    Component getRuntimeComponentDefinition(String name) throws BradatoException;

    /** @return the workflows using the component */
    List<String> getComponentDefinitionUsage(String componentName);

    /**
     * Returns nothing, so the only way a rejected definition can show is as a BradatoException.
     * updateComponentDefinition, by contrast, reports whether anything changed.
     */
    void addComponentDefinition(Component comp) throws BradatoException;

    /** @return false if the definition was unchanged */
    boolean updateComponentDefinition(Component def) throws BradatoException;

    // ------------------------------------------------------------ workflows

    /** @return the names of the workflows, the admin workflow left out */
    List<String> getWorkflowNames();

    /** @return the names of the running workflows */
    List<String> getRuntimeWorkflowNames();

    /** @return a copy of the workflow, or null */
    Workflow getWorkflow(String workflowName);

    /** @return a copy of the running workflow, or null */
    Workflow getRuntimeWorkflow(String workflowName);

    /**
     * Adds a workflow, placed on the node set with the distribution scheme if a node set is
     * given.
     */
    void addWorkflow(Workflow wf, String nodeset, String distributionSchemeName) throws BradatoException;

    /** @return false if the workflow was unchanged */
    boolean updateWorkflow(Workflow newWf) throws BradatoException;

    /** @return the removed workflow */
    Workflow removeWorkflow(String name) throws BradatoException;

    /** @return the removed location, or null */
    WorkflowLocation removeWorkflowLocation(String name) throws BradatoException;

    // ------------------------------------------------------------ topology

    /** @return a copy of the topology */
    Topology getTopology();

    /** @return the node this API runs on */
    Node getCurrentNode();

    /**
     * Asks about any node of the topology, not just this one. Pass getCurrentNode() to ask about
     * the node this API runs on.
     */
    boolean isServiceOnNode(Node node, String serviceName);

    /**
     * addWorkflow can place a workflow on a node set. A workflow in getWorkflowNames can therefore
     * still be absent from a given node, so ask per node.
     */
    boolean isWorkflowOnNode(Node node, String workflowName);

    // ------------------------------------------------------------ connectors

    List<String> getConnectorNames();

    /** @return the connector, or null */
    ConnectorDefinition getConnector(String connectorName);

    /** @return the connector as it runs, or null */
    ConnectorDefinition getConnectorRuntimeConfiguration(String connectorName);

    /** @return where the connector runs, or null if there is no such connector */
    ConnectorLocation getDefaultedConnectorLocation(String connectorName);

    /** @return the scanner classes that connectors can be made of */
    List<String> getConfigurableConnectorClassNames();
}
