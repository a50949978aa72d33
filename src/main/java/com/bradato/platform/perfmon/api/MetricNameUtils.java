package com.bradato.platform.perfmon.api;

import com.bradato.platform.perfmon.SystemInformationMetricSource;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper.InstanceDimension;
import com.bradato.platform.perfmon.model.MetricInstance;

/**
 * The metrics that more than one part of the system names: the CPU of hosts and nodes and the
 * uptime of nodes. Each instance getter returns a new instance over a copy of the metric.
 */
public final class MetricNameUtils {

    /** Busy CPU percent of a host, one instance per host. */
    public static final Metric hostCpuMetric = metric(SystemInformationMetricSource.OS_CPU,
        "The percentage of total system CPU time where the CPU is busy", "Hardware", "Percent", Metric.Type.COUNT, true);

    /** CPU percent of a node's process, of all the host's CPUs. */
    private static final Metric nodeCpuMetric = metric("process.cpu",
        "The percentage of total system CPU time used by the node's process", "Process", "Percent", Metric.Type.COUNT, false);

    /** Milliseconds since a node's JVM started. */
    private static final Metric uptimeMetric = metric("process.uptime",
        "The time since the node's process started", "Process", "Milliseconds", Metric.Type.COUNT, false);

    private MetricNameUtils() {
    }

    private static Metric metric(String name, String description, String subsystem, String units, Metric.Type type, boolean hostSpecific) {
        Metric m = new Metric();
        m.setName(name);
        m.setDescription(description);
        m.setSubsystem(subsystem);
        m.setUnits(units);
        m.setType(type);
        m.setHostSpecific(hostSpecific);
        return m;
    }

    public static MetricInstance getHostCpuMetricInstance(String hostname) {
        MetricInstance mi = new MetricInstance();
        // Each instance gets its own clone, so changes to an instance's metric do not reach the
        // shared definition.
        mi.setMetric(hostCpuMetric.clone());
        // Host instances carry only the hostname dimension.
        mi.putDimension(InstanceDimension.hostname.name(), hostname);
        return mi;
    }

    public static MetricInstance getNodeCpuMetricInstance(String nodeName, String hostname, int baseport) {
        return nodeInstance(nodeCpuMetric, nodeName, hostname, baseport);
    }

    public static MetricInstance getUptimeMetricInstance(String nodeName, String hostname, int baseport) {
        return nodeInstance(uptimeMetric, nodeName, hostname, baseport);
    }

    /** A node is told apart by its name, host and base port. */
    private static MetricInstance nodeInstance(Metric metric, String nodeName, String hostname, int baseport) {
        // The node metrics are not host specific. Name, host and base port together tell nodes
        // apart, even when several run on one host.
        MetricInstance mi = new MetricInstance();
        mi.setMetric(metric.clone());
        // The node name is stored under the nodeset dimension.
        mi.putDimension(InstanceDimension.nodeset.name(), nodeName);
        mi.putDimension(InstanceDimension.hostname.name(), hostname);
        // Dimension values are strings, so the port is stored in decimal. For example, 8080
        // becomes "8080".
        mi.putDimension(InstanceDimension.baseport.name(), Integer.toString(baseport));
        return mi;
    }
}
