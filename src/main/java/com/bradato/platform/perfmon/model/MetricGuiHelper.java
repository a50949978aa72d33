package com.bradato.platform.perfmon.model;

/**
 * The names the monitoring pages know metrics and their instances by.
 */
public final class MetricGuiHelper {

    /**
     * Holds only names and is never instantiated. A constant's spelling is the name itself, so
     * renaming one changes the name the pages use.
     */
    private MetricGuiHelper() {
    }

    /** Names of the dimensions of metric instances. */
    public enum InstanceDimension {
        /** the host measured */
        hostname,
        /** the node (process) measured */
        nodeset,
        /** the base port of the node measured, telling apart nodes of one host */
        baseport,
        /** a network interface, as "name - address" */
        networkInterface,
        /** the mount directory of a file system */
        path,
        /** a component, or a service such as zookeeper or hbase */
        component,
        /**
         * the workflow measured; workflowType gives its use
         */
        workflow,
        /** the use of the workflow, as {@code Workflow.getTypeAsString()} */
        workflowType
    }

    /** Names of the metrics the monitoring pages show by name. */
    public enum MetricName {
        /** the busiest host's CPU percent */
        maxHostCpu,
        /** queries per second over the cluster */
        totalQps,
        /** documents per second over the cluster */
        totalDps,
        /** average query latency over the cluster */
        averageQueryLatency
    }
}
