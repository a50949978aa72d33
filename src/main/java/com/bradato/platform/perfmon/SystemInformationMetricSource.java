/*
 * Builds the host and process performance metrics that the monitor can sample, and the derived
 * metrics computed from them, using the SIGAR-backed OperatingSystemInformationUtils and the JVM's
 * OperatingSystemMXBean. getAvailableMetrics returns a map from each MetricInstance to the
 * MetricValueSource that reads it, covering filesystems, network interfaces, memory, swap, CPU and
 * the current process. Fixed quantities such as core count or disk size are registered as constant
 * instances with a null source. getDerivedMetrics returns definitions that combine those metrics
 * by name, and it depends on the sigarLoaded flag that getAvailableMetrics sets, so it must run
 * after that method. The hostname dimension comes from the runtime configuration once
 * updateRuntimeConfiguration has supplied one.
 */
package com.bradato.platform.perfmon;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.perfmon.api.MetricNameUtils;
import com.bradato.platform.perfmon.derived.Difference;
import com.bradato.platform.perfmon.derived.MaxAcrossDimension;
import com.bradato.platform.perfmon.derived.PercentOf;
import com.bradato.platform.perfmon.derived.PercentRemaining;
import com.bradato.platform.perfmon.derived.Velocity;
import com.bradato.platform.perfmon.metricsource.systeminformation.FileSystemDiskInputOutputOperationsMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.FileSystemDiskReadMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.FileSystemDiskReadsMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.FileSystemDiskWritesMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.FileSystemDiskWrittenMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.FileSystemUsedKilobytesMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.NetworkReceivedMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.NetworkSentMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.NumPagesSwappedInMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.NumPagesSwappedOutMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.NumProcessPageFaultsMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.ProcessNumberOfActiveThreadsMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.ProcessNumberOfOpenFileDescriptorsMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.ProcessPercentCpuUsageMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.ProcessResidentMemorySizeMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.ProcessSharedMemorySizeMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.ProcessVirtualMemorySizeMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.SystemBusyCpuPercentageMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.SystemIdleCpuPercentageMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.SystemIoWaitCpuPercentageMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.SystemKernelCpuPercentageMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.SystemUserCpuPercentageMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.TotalNumberOfThreadsOnSystemMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.UsedSystemMemoryMetricValueSource;
import com.bradato.platform.perfmon.metricsource.systeminformation.UsedSystemSwapMetricValueSource;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper.InstanceDimension;
import com.bradato.platform.perfmon.model.MetricGuiHelper.MetricName;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.platform.sigar.OperatingSystemInformationUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.hyperic.sigar.NetInterfaceConfig;

/**
 * Serves as both a metric definition source and a receiver of runtime configuration; the
 * configuration only changes how the hostname dimension is resolved.
 */
public class SystemInformationMetricSource implements MetricDefinitionSource, RuntimeConfigurationAware {

  /**
   * Several names here are also typed as literal operand names in getDerivedMetrics, so renaming a
   * registered metric silently breaks any derived metric that refers to it by string.
   */
  public static final String OS_MEMORY_USED = "os.memory.used";
  public static final String OS_USER_CPU = "os.userCpu";
  public static final String OS_KERNEL_CPU = "os.kernelCpu";
  public static final String OS_CPU = "os.cpu";
  public static final String OS_IOWAIT = "os.iowait";
  public static final String OS_IDLE_CPU = "os.idleCpu";
  public static final String OS_FILESYSTEM_DISK_IOS = "os.filesystem.diskIOs";
  public static final String OS_IOPS = "os.iops";
  public static final String OS_FILESYSTEM_USED = "os.filesystem.used";
  private static final BradatoLogger log = BradatoLogger.getLogger(SystemInformationMetricSource.class);
  /**
   * Stays null until updateRuntimeConfiguration is called, and hostname() falls back to the
   * environment while it is null.
   */
  private Configuration cfg;
  /**
   * Set to true only after the first filesystem pass in getAvailableMetrics completes without a
   * link error; getDerivedMetrics returns nothing while it is false.
   */
  private boolean sigarLoaded = false;


  /**
   * Builds a new registry on every call; nothing is cached between calls except the sigarLoaded
   * flag. Instances registered through createAndRegisterMetricInstance get the hostname current at
   * that moment, so calling this before and after a configuration update can give different
   * hostname dimensions.
   */
  @Override
  public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
    // The key is the metric plus its dimensions. Under Map semantics, a second put with an equal
    // key replaces the earlier value source.
    Map<MetricInstance, MetricValueSource> registry = new HashMap<>();

    // The first filesystem pass doubles as the probe for the SIGAR native library. An
    // UnsatisfiedLinkError here means no native metric can be read.
    try {
      Set<String> fileSystemDirectoryPaths = OperatingSystemInformationUtils.getLocalFileSystemDirectoryNames();
      for (String fsPath  :  fileSystemDirectoryPaths) {
        this.createAndRegisterMetricsForAnIndividualFileSystem(fsPath, registry);
      }
    }
    catch (UnsatisfiedLinkError err) {
      // Filesystem metrics registered before the error stay in the returned map. Nothing else is
      // added, and sigarLoaded stays false.
      BradatoLogger.getLogger(this.getClass()).error(PlatformError.UNHANDLED_EXCEPTION, "Unable to locate SIGAR native libraries.  SIGAR based metrics will not be available");
      // Returns early, so none of the network, memory, CPU, process or constant metrics below are
      // registered when the native library is missing.
      return registry;
    }
    // Set only here, after at least one native call has succeeded, so getDerivedMetrics knows the
    // base metrics its definitions refer to exist.
    this.sigarLoaded = true;
    
    // Interfaces whose traffic cannot be read are skipped inside the helper, so this loop may
    // register fewer pairs than there are interfaces.
    for (NetInterfaceConfig networkInterface  :  OperatingSystemInformationUtils.getNetworkInterfaces()) {
      this.createAndRegisterMetricsForNetworkInterface(networkInterface, registry);
    }
    
    // Host-wide metrics from here on are registered without extra dimensions, so each ends up with
    // only the hostname dimension added by createAndRegisterMetricInstance.
    Metric usedSystemMemoryMetric = new Metric();
    usedSystemMemoryMetric.setName(OS_MEMORY_USED);
    usedSystemMemoryMetric.setDescription("The amount of system memory in use");
    usedSystemMemoryMetric.setSubsystem("Hardware");
    usedSystemMemoryMetric.setType(Metric.Type.COUNT);
    usedSystemMemoryMetric.setUnits("Megabytes");
    usedSystemMemoryMetric.setHostSpecific(true);
    // The source is created once here and is then held by the registry entry for this instance.
    this.createAndRegisterMetricInstance(registry, usedSystemMemoryMetric, new UsedSystemMemoryMetricValueSource());

    Metric allThreadsMetric = new Metric();
    allThreadsMetric.setName("os.numThreads");
    allThreadsMetric.setDescription("The total number of all threads on the system");
    allThreadsMetric.setSubsystem("OS");
    allThreadsMetric.setType(Metric.Type.COUNT);
    allThreadsMetric.setUnits("Count");
    allThreadsMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, allThreadsMetric, new TotalNumberOfThreadsOnSystemMetricValueSource());

    Metric systemIdleCpuPercentageMetric = new Metric();
    systemIdleCpuPercentageMetric.setName(OS_IDLE_CPU);
    systemIdleCpuPercentageMetric.setDescription("The percentage of total system CPU time where the CPU is idle");
    systemIdleCpuPercentageMetric.setSubsystem("Hardware");
    systemIdleCpuPercentageMetric.setType(Metric.Type.COUNT);
    systemIdleCpuPercentageMetric.setUnits("Percent");
    systemIdleCpuPercentageMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, systemIdleCpuPercentageMetric, new SystemIdleCpuPercentageMetricValueSource());

    Metric systemIoWaitCpuPercentageMetric = new Metric();
    systemIoWaitCpuPercentageMetric.setName(OS_IOWAIT);
    systemIoWaitCpuPercentageMetric.setDescription("The percentage of total system CPU time where the CPU is in an I/O Wait state");
    systemIoWaitCpuPercentageMetric.setSubsystem("Hardware");
    systemIoWaitCpuPercentageMetric.setType(Metric.Type.COUNT);
    systemIoWaitCpuPercentageMetric.setUnits("Percent");
    systemIoWaitCpuPercentageMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, systemIoWaitCpuPercentageMetric, new SystemIoWaitCpuPercentageMetricValueSource());

    Metric systemKernelCpuPercentageMetric = new Metric();
    systemKernelCpuPercentageMetric.setName(OS_KERNEL_CPU);
    systemKernelCpuPercentageMetric.setDescription("The percentage of total system CPU time where the CPU is in kernel mode");
    systemKernelCpuPercentageMetric.setSubsystem("Hardware");
    systemKernelCpuPercentageMetric.setType(Metric.Type.COUNT);
    systemKernelCpuPercentageMetric.setUnits("Percent");
    systemKernelCpuPercentageMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, systemKernelCpuPercentageMetric, new SystemKernelCpuPercentageMetricValueSource());

    Metric systemUserCpuPercentageMetric = new Metric();
    systemUserCpuPercentageMetric.setName(OS_USER_CPU);
    systemUserCpuPercentageMetric.setDescription("The percentage of total system CPU time where the CPU is in user mode");
    systemUserCpuPercentageMetric.setSubsystem("Hardware");
    systemUserCpuPercentageMetric.setType(Metric.Type.COUNT);
    systemUserCpuPercentageMetric.setUnits("Percent");
    systemUserCpuPercentageMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, systemUserCpuPercentageMetric, new SystemUserCpuPercentageMetricValueSource());



    registry.put(MetricNameUtils.getHostCpuMetricInstance(this.hostname()), new SystemBusyCpuPercentageMetricValueSource());
    
    Metric usedSystemSwapMetric = new Metric();
    usedSystemSwapMetric.setName("os.swap.used");
    usedSystemSwapMetric.setDescription("The used system swap (in MB)");
    usedSystemSwapMetric.setSubsystem("Hardware");
    usedSystemSwapMetric.setType(Metric.Type.COUNT);
    usedSystemSwapMetric.setUnits("Megabytes");
    usedSystemSwapMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, usedSystemSwapMetric, new UsedSystemSwapMetricValueSource());

    // TREND metrics such as the swap page counts hold running totals, unlike the COUNT metrics
    // above, which hold point-in-time amounts.
    Metric numPagesSwappedInMetric = new Metric();
    numPagesSwappedInMetric.setName("os.swap.pagesIn");
    numPagesSwappedInMetric.setDescription("The number of pages swapped in");
    numPagesSwappedInMetric.setSubsystem("OS");
    numPagesSwappedInMetric.setType(Metric.Type.TREND);
    numPagesSwappedInMetric.setUnits("Count");
    numPagesSwappedInMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, numPagesSwappedInMetric, new NumPagesSwappedInMetricValueSource());

    Metric numPagesSwappedOutMetric = new Metric();
    numPagesSwappedOutMetric.setName("os.swap.pagesOut");
    numPagesSwappedOutMetric.setDescription("The number of pages swapped out");
    numPagesSwappedOutMetric.setSubsystem("OS");
    numPagesSwappedOutMetric.setType(Metric.Type.TREND);
    numPagesSwappedOutMetric.setUnits("Count");
    numPagesSwappedOutMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, numPagesSwappedOutMetric, new NumPagesSwappedOutMetricValueSource());

    // Process metrics are marked not host specific and carry a nodeset dimension set to this
    // node's name as well as the hostname. Two nodes on one host therefore get separate instances.
    Metric processPageFaultsMetric = new Metric();
    processPageFaultsMetric.setName("process.memory.pageFaults");
    processPageFaultsMetric.setDescription("The total number of page faults by the process");
    processPageFaultsMetric.setSubsystem("Process");
    processPageFaultsMetric.setType(Metric.Type.TREND);
    processPageFaultsMetric.setUnits("Count");
    processPageFaultsMetric.setHostSpecific(false);
    // Platform.instance.getNodeName() is read at registration time for each process metric.
    this.createAndRegisterMetricInstance(registry, processPageFaultsMetric, new NumProcessPageFaultsMetricValueSource(),
        ObjectUtils.newMap(InstanceDimension.nodeset.name(), Platform.instance.getNodeName()));

    Metric processVirtualMemoryMetric = new Metric();
    processVirtualMemoryMetric.setName("process.memory.virtualSize");
    processVirtualMemoryMetric.setDescription("The total virtual memory size of the process (in MB)");
    processVirtualMemoryMetric.setSubsystem("Process");
    processVirtualMemoryMetric.setType(Metric.Type.COUNT);
    processVirtualMemoryMetric.setUnits("Megabytes");
    processVirtualMemoryMetric.setHostSpecific(false);
    this.createAndRegisterMetricInstance(registry, processVirtualMemoryMetric, new ProcessVirtualMemorySizeMetricValueSource(),
        ObjectUtils.newMap(InstanceDimension.nodeset.name(), Platform.instance.getNodeName()));

    Metric processSharedMemoryMetric = new Metric();
    processSharedMemoryMetric.setName("process.memory.sharedSize");
    processSharedMemoryMetric.setDescription("The total shared memory size of the process (in MB)");
    processSharedMemoryMetric.setSubsystem("Process");
    processSharedMemoryMetric.setType(Metric.Type.COUNT);
    processSharedMemoryMetric.setUnits("Megabytes");
    processSharedMemoryMetric.setHostSpecific(false);
    this.createAndRegisterMetricInstance(registry, processSharedMemoryMetric, new ProcessSharedMemorySizeMetricValueSource(),
        ObjectUtils.newMap(InstanceDimension.nodeset.name(), Platform.instance.getNodeName()));

    Metric processResidentMemoryMetric = new Metric();
    processResidentMemoryMetric.setName("process.memory.residentSize");
    processResidentMemoryMetric.setDescription("The total resident memory size of the process (in MB)");
    processResidentMemoryMetric.setSubsystem("Process");
    processResidentMemoryMetric.setType(Metric.Type.COUNT);
    processResidentMemoryMetric.setUnits("Megabytes");
    processResidentMemoryMetric.setHostSpecific(false);
    this.createAndRegisterMetricInstance(registry, processResidentMemoryMetric, new ProcessResidentMemorySizeMetricValueSource(),
        ObjectUtils.newMap(InstanceDimension.nodeset.name(), Platform.instance.getNodeName()));

    Metric processNumActiveThreadsMetric = new Metric();
    processNumActiveThreadsMetric.setName("process.activeThreads");
    processNumActiveThreadsMetric.setDescription("The number of active threads in the process");
    processNumActiveThreadsMetric.setSubsystem("Process");
    processNumActiveThreadsMetric.setType(Metric.Type.COUNT);
    processNumActiveThreadsMetric.setUnits("Count");
    processNumActiveThreadsMetric.setHostSpecific(false);
    this.createAndRegisterMetricInstance(registry, processNumActiveThreadsMetric, new ProcessNumberOfActiveThreadsMetricValueSource(),
        ObjectUtils.newMap(InstanceDimension.nodeset.name(), Platform.instance.getNodeName()));

    Metric processNumOpenFdsMetric = new Metric();
    processNumOpenFdsMetric.setName("process.fileDescriptors");
    processNumOpenFdsMetric.setDescription("The number of open file descriptors in the process");
    processNumOpenFdsMetric.setSubsystem("Process");
    processNumOpenFdsMetric.setType(Metric.Type.COUNT);
    processNumOpenFdsMetric.setUnits("Count");
    processNumOpenFdsMetric.setHostSpecific(false);
    this.createAndRegisterMetricInstance(registry, processNumOpenFdsMetric, new ProcessNumberOfOpenFileDescriptorsMetricValueSource(),
        ObjectUtils.newMap(InstanceDimension.nodeset.name(), Platform.instance.getNodeName()));

    // The process CPU instance is keyed by node name, hostname and the platform base port through
    // MetricNameUtils. Like the host CPU entry, it bypasses the hostname step in
    // createAndRegisterMetricInstance.
    registry.put(MetricNameUtils.getNodeCpuMetricInstance(Platform.instance.getNodeName(), this.hostname(), Platform.instance.baseport()), 
        new ProcessPercentCpuUsageMetricValueSource());

    // Number of cores is a fixed quantity. So just read it once and create a metric that returns a constant value
    MetricInstance numCores = Util.createConstantMetric("numCores", "Count",
        ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors(), ObjectUtils.newMap(InstanceDimension.hostname.name(), hostname()));
    numCores.getMetric().setSubsystem("Hardware");
    numCores.getMetric().setDescription("Number of cores on the machine");
    // A null value source goes with each constant instance. The value is fixed when
    // Util.createConstantMetric builds it, so any consumer of this map has to accept null sources.
    registry.put(numCores, null);

    // The filesystem list is read again here rather than reused from the first pass, so a mount
    // that appears between the two reads can have a size constant but no usage metrics, or the
    // other way round.
    try {
      // Disk space is a fixed quantity. But, FS utilization changes so that needs to keep being measured.
      Set<String> fileSystemDirectoryPaths = OperatingSystemInformationUtils.getLocalFileSystemDirectoryNames();
      for (String fsPath  :  fileSystemDirectoryPaths) {

        // Capacity is read once per path when the registry is built. Its name, os.filesystem.size,
        // is the operand the derived free, pctUsed and pctFree metrics combine with
        // os.filesystem.used for the same hostname and path.
        MetricInstance fileSystemSize = Util.createConstantMetric("os.filesystem.size", "Kilobytes",
            OperatingSystemInformationUtils.getFileSystemTotalCapacity(fsPath), ObjectUtils.newMap(InstanceDimension.hostname.name(), hostname(),
                InstanceDimension.path.name(), fsPath));
        fileSystemSize.getMetric().setSubsystem("Hardware");
        fileSystemSize.getMetric().setDescription("The total number of KB available in the filesystem");
        registry.put(fileSystemSize, null);
      }
    }
    catch (UnsatisfiedLinkError err) {
      // A link error is unlikely here because the first pass already succeeded. If one does occur,
      // only the size constants are lost, and the rest of the registry still comes back.
      log.ignoreException(err);
    }

    // Memory and swap are fixed quantities. So just read it once and create a metric that returns a constant value
    MetricInstance osMemorySize = Util.createConstantMetric("os.memory.size", "Megabytes",
        OperatingSystemInformationUtils.getTotalSystemMemoryInMegabytes(), ObjectUtils.newMap(InstanceDimension.hostname.name(), hostname()));
    osMemorySize.getMetric().setSubsystem("Hardware");
    osMemorySize.getMetric().setDescription("The total amount of system memory (in MB) available");
    registry.put(osMemorySize, null);

    // os.swap.size is the first operand of the derived os.swap.free definition, paired with
    // os.swap.used.
    MetricInstance osSwapSize = Util.createConstantMetric("os.swap.size", "Megabytes",
        OperatingSystemInformationUtils.getTotalSystemSwapInMegabytes(), ObjectUtils.newMap(InstanceDimension.hostname.name(), hostname()));
    osSwapSize.getMetric().setDescription("The total amount of system swap space");
    registry.put(osSwapSize, null);



    // The returned map mixes polled instances with non-null sources and constant instances with
    // null sources.
    return registry;
  }

  /**
   * Registers a received-megabytes and a sent-megabytes TREND metric for one interface, or nothing
   * at all when the probe read fails.
   */
  private void createAndRegisterMetricsForNetworkInterface(
      NetInterfaceConfig networkInterface, Map<MetricInstance, MetricValueSource> registry) {

    // try this one to see if we can gather metrics correctly
    double mrecv = OperatingSystemInformationUtils.getNetworkReceivedMegabytes(networkInterface.getName());
    // The probe is one real read of the received counter. NaN means the value cannot be gathered
    // for this interface, so neither the received nor the sent metric is created.
    if (Double.isNaN(mrecv)) {
      log.error(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, "Metrics cannot be captured for network interface %s: addr=%s, desc=%s", networkInterface.getName(), networkInterface.getAddress(), networkInterface.getDescription());
      return; // no sense creating metric instances that can't be gathered
    }
    
    Metric m = new Metric();
    m.setName("os.network.recv");
    m.setDescription("MB received on a particular network interface");
    m.setSubsystem("Hardware");
    m.setType(Metric.Type.TREND);
    m.setUnits("Megabytes");
    m.setHostSpecific(true);
    // The dimension value joins the interface name and address with " - ". For example, an
    // interface named eth0 with address A gives "eth0 - A". The same string is used for both
    // metrics, so they group together under the networkInterface dimension.
    String name = String.format("%s - %s", networkInterface.getName(), networkInterface.getAddress());
    // The value source gets only the bare interface name, while the dimension uses the combined
    // name and address.
    this.createAndRegisterMetricInstance(registry, m, new NetworkReceivedMetricValueSource(networkInterface.getName()),
      ObjectUtils.newMap(InstanceDimension.networkInterface.name(), name));
    
    m = new Metric();
    m.setName("os.network.sent");
    m.setDescription("MB sent on a particular network interface");
    m.setSubsystem("Hardware");
    m.setType(Metric.Type.TREND);
    m.setUnits("Megabytes");
    m.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, m, new NetworkSentMetricValueSource(networkInterface.getName()), 
      ObjectUtils.newMap(InstanceDimension.networkInterface.name(), name));
  }

  /**
   * Registers six metrics for one filesystem path: bytes read and written, read, write and total
   * operation counts, and kilobytes in use. All of them carry a path dimension along with the
   * hostname.
   */
  private void createAndRegisterMetricsForAnIndividualFileSystem(String fileSystemDirectoryPath,
      Map<MetricInstance, MetricValueSource> registry) {
    Metric diskKilobytesReadMetric = new Metric();
    diskKilobytesReadMetric.setName("os.filesystem.diskReadSize");
    diskKilobytesReadMetric.setDescription("The total number disk megabytes read from a given file system");
    diskKilobytesReadMetric.setSubsystem("Hardware");
    diskKilobytesReadMetric.setType(Metric.Type.TREND);
    diskKilobytesReadMetric.setUnits("Megabytes");
    diskKilobytesReadMetric.setHostSpecific(true);
    // The path serves both as the value source argument and as the path dimension. Derived
    // filesystem metrics match on that dimension value, so the two must stay identical.
    this.createAndRegisterMetricInstance(registry, diskKilobytesReadMetric, new FileSystemDiskReadMetricValueSource(fileSystemDirectoryPath),
        ObjectUtils.newMap(InstanceDimension.path.name(), fileSystemDirectoryPath));

    Metric diskKilobytesWrittenMetric = new Metric();
    diskKilobytesWrittenMetric.setName("os.filesystem.diskWrittenSize");
    diskKilobytesWrittenMetric.setDescription("The total number disk kilobytes written to a given file system");
    diskKilobytesWrittenMetric.setSubsystem("Hardware");
    diskKilobytesWrittenMetric.setType(Metric.Type.TREND);
    diskKilobytesWrittenMetric.setUnits("Megabytes");
    diskKilobytesWrittenMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, diskKilobytesWrittenMetric,
        new FileSystemDiskWrittenMetricValueSource(fileSystemDirectoryPath),
        ObjectUtils.newMap(InstanceDimension.path.name(), fileSystemDirectoryPath));

    Metric diskReadsMetric = new Metric();
    diskReadsMetric.setName("os.filesystem.diskReads");
    diskReadsMetric.setDescription("The total number of physical disk reads on a given file system");
    diskReadsMetric.setSubsystem("Hardware");
    diskReadsMetric.setType(Metric.Type.TREND);
    diskReadsMetric.setUnits("Count");
    diskReadsMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, diskReadsMetric, 
        new FileSystemDiskReadsMetricValueSource(fileSystemDirectoryPath),
        ObjectUtils.newMap(InstanceDimension.path.name(), fileSystemDirectoryPath));

    Metric diskWritesMetric = new Metric();
    diskWritesMetric.setName("os.filesystem.diskWrites");
    diskWritesMetric.setDescription("The total number of physical disk writes on a given file system");
    diskWritesMetric.setSubsystem("Hardware");
    diskWritesMetric.setType(Metric.Type.TREND);
    diskWritesMetric.setUnits("Count");
    diskWritesMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, diskWritesMetric, 
        new FileSystemDiskWritesMetricValueSource(fileSystemDirectoryPath),
        ObjectUtils.newMap(InstanceDimension.path.name(), fileSystemDirectoryPath));

    Metric diskIOsMetric = new Metric();
    diskIOsMetric.setName(OS_FILESYSTEM_DISK_IOS);
    diskIOsMetric.setDescription("The total number of physical disk reads and writes on a given file system");
    diskIOsMetric.setSubsystem("Hardware");
    diskIOsMetric.setType(Metric.Type.TREND);
    diskIOsMetric.setUnits("Count");
    // Only the combined I/O count asks for a specific sample interval, 30000. The os.iops Velocity
    // definition is computed from this metric.
    diskIOsMetric.setDesiredSampleInterval(30000L);
    diskIOsMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, diskIOsMetric, 
        new FileSystemDiskInputOutputOperationsMetricValueSource(fileSystemDirectoryPath),
        ObjectUtils.newMap(InstanceDimension.path.name(), fileSystemDirectoryPath));

    // os.filesystem.used is the operand that the derived free and percentage filesystem metrics
    // pair with the constant os.filesystem.size for the same path.
    Metric kilobytesInUseMetric = new Metric();
    kilobytesInUseMetric.setName(OS_FILESYSTEM_USED);
    kilobytesInUseMetric.setDescription("The number of kilobytes in use on the given file system");
    kilobytesInUseMetric.setSubsystem("Hardware");
    kilobytesInUseMetric.setType(Metric.Type.COUNT);
    kilobytesInUseMetric.setUnits("Kilobytes");
    kilobytesInUseMetric.setHostSpecific(true);
    this.createAndRegisterMetricInstance(registry, kilobytesInUseMetric, new FileSystemUsedKilobytesMetricValueSource(fileSystemDirectoryPath),
        ObjectUtils.newMap(InstanceDimension.path.name(), fileSystemDirectoryPath));
  }

  /**
   * Resolves the host in three steps. The topology host of this node is used when a configuration
   * is present, then the HOSTNAME environment variable, then the literal "local". For example,
   * with no configuration and no HOSTNAME set, every instance gets hostname "local".
   */
  private String hostname() {
    if (cfg == null) {
      String hostname = System.getenv("HOSTNAME");
      if (hostname == null) {
        hostname = "local";
      }
      return hostname;
    }
    // Assumes the topology contains a node under Platform.instance.getNodeName() once a
    // configuration has been supplied.
    return cfg.getTopology().getNode(Platform.instance.getNodeName()).getHost();
  }

  /**
   * Each call builds a new MetricInstance around the given Metric and copies the optional
   * dimensions into it. The registry entry maps that instance to src.
   */
  private void createAndRegisterMetricInstance(Map<MetricInstance, MetricValueSource> registry, Metric metric, MetricValueSource src, Map<String, String> dimensions) {
    MetricInstance mi = new MetricInstance();
    mi.setMetric(metric);
    // A null dimensions map is allowed and means the instance gets only the hostname dimension.
    if (dimensions != null) {
      for (Entry<String, String> entry : dimensions.entrySet()) {
        mi.putDimension(entry.getKey(), entry.getValue());
      }
    }
    // Added after the caller's dimensions, so any hostname entry a caller passes is replaced by
    // hostname().
    mi.putDimension(InstanceDimension.hostname.name(), hostname());
    registry.put(mi, src);
  }

  /**
   * Shortcut for metrics whose only dimension is the hostname.
   */
  private void createAndRegisterMetricInstance(Map<MetricInstance, MetricValueSource> registry, Metric metric, MetricValueSource src) {
    createAndRegisterMetricInstance(registry, metric, src, null);
  }

  /**
   * Returns definitions that name their inputs by metric name and dimensions rather than holding
   * value sources. Each definition can only produce values if the named base metrics were
   * registered by getAvailableMetrics.
   */
  @Override
  public List<DerivedMetricDefinition> getDerivedMetrics() {
    List<DerivedMetricDefinition> derivedMetrics = new ArrayList<>();
    
    // Guards against defining metrics over missing SIGAR data. It also returns an empty list if
    // this is called before getAvailableMetrics has ever succeeded.
    if (!this.sigarLoaded) {
      return derivedMetrics;
    }
    
    // Takes the maximum of the host CPU metric across the hostname dimension, giving one value for
    // the busiest host.
    Map<String, String> params = new HashMap<>();
    params.put("sourceName", MetricNameUtils.hostCpuMetric.getName());
    params.put("dimension", InstanceDimension.hostname.name());
    // The calculator is named by class name, so the derived implementation classes are located
    // from these strings.
    DerivedMetricDefinition maxCpu = new DerivedMetricDefinition(MetricName.maxHostCpu.name(), MaxAcrossDimension.class.getName(), params);
    derivedMetrics.add(maxCpu);
    
    
    // The filesystem list is read a third time. Definitions are made for the paths present now,
    // which may differ from the paths registered earlier if mounts changed in between.
    try {
      Set<String> fileSystemDirectoryPaths = OperatingSystemInformationUtils.getLocalFileSystemDirectoryNames();
      for (String fsPath  :  fileSystemDirectoryPaths) {
        Metric template = new Metric();
        template.setName("os.filesystem.free");
        template.setDescription("The number of KB free in the filesystem");
        template.setSubsystem("Hardware");
        // The operands are passed in order, op1 os.filesystem.size and op2 os.filesystem.used, and
        // both are matched on this hostname and path.
        derivedMetrics.add(new DerivedMetricDefinition(
            template, Difference.class.getName(),
            ObjectUtils.newMap("op1Name", "os.filesystem.size", "op2Name", "os.filesystem.used"),
            ObjectUtils.newMap(InstanceDimension.hostname.name(), this.hostname(), InstanceDimension.path.name(), fsPath)));
        
        template = new Metric();
        template.setName("os.filesystem.pctUsed");
        template.setDescription("percent of disk used in the filesystem");
        template.setSubsystem("Hardware");
        // The percentage definitions put used first and size second, the reverse of the free-space
        // Difference above.
        derivedMetrics.add(new DerivedMetricDefinition(
            template, PercentOf.class.getName(),
            ObjectUtils.newMap("op1Name", "os.filesystem.used", "op2Name", "os.filesystem.size"),
            ObjectUtils.newMap(InstanceDimension.hostname.name(), this.hostname(), InstanceDimension.path.name(), fsPath)));
        
        template = new Metric();
        template.setName("os.filesystem.pctFree");
        template.setDescription("percent of fisk free in the filesystem");
        template.setSubsystem("Hardware");
        // Uses the same operand order as pctUsed, used then size, with the PercentRemaining
        // calculator.
        derivedMetrics.add(new DerivedMetricDefinition(
            template, PercentRemaining.class.getName(),
            ObjectUtils.newMap("op1Name", "os.filesystem.used", "op2Name", "os.filesystem.size"),
            ObjectUtils.newMap(InstanceDimension.hostname.name(), this.hostname(), InstanceDimension.path.name(), fsPath)));


        template = new Metric();
        template.setName(OS_IOPS);
        template.setDescription("Disk IO Operations / Second");
        template.setSubsystem("Hardware");
        template.setUnits("Read Writes Per Second");
        // Velocity is applied to the per-path disk I/O count, selected by the path dimension
        // value. The fourth argument is null, so unlike the definitions above, no output dimension
        // map is supplied.
        derivedMetrics.add(new DerivedMetricDefinition(
            template, Velocity.class.getName(),
            ObjectUtils.newMap("sourceName", OS_FILESYSTEM_DISK_IOS, "dimension", InstanceDimension.path.name(), "dimensionValue", fsPath),
            null));
      }
      
      // The memory and swap definitions come after the filesystem loop but inside the same try, so
      // a link error while listing filesystems also skips them.
      Metric template = new Metric();
      template.setName("os.memory.free");
      template.setSubsystem("Hardware");
      template.setDescription("The amount of free system memory");
      derivedMetrics.add(new DerivedMetricDefinition(
          template, Difference.class.getName(),
          ObjectUtils.newMap("op1Name", "os.memory.size", "op2Name", "os.memory.used"),
          ObjectUtils.newMap(InstanceDimension.hostname.name(), this.hostname())));

      template = new Metric();
      template.setName("os.memory.pctUsed");
      template.setSubsystem("Hardware");
      template.setDescription("percent of host memory used");
      derivedMetrics.add(new DerivedMetricDefinition(
          template, PercentOf.class.getName(),
          ObjectUtils.newMap("op1Name", "os.memory.used", "op2Name", "os.memory.size"),
          ObjectUtils.newMap(InstanceDimension.hostname.name(), this.hostname())));

      template = new Metric();
      template.setName("os.memory.pctFree");
      template.setSubsystem("Hardware");
      template.setDescription("percent of host memory free");
      derivedMetrics.add(new DerivedMetricDefinition(
          template, PercentRemaining.class.getName(),
          ObjectUtils.newMap("op1Name", "os.memory.used", "op2Name", "os.memory.size"),
          ObjectUtils.newMap(InstanceDimension.hostname.name(), this.hostname())));

      template = new Metric();
      template.setName("os.swap.free");
      template.setSubsystem("Hardware");
      template.setDescription("The amount of free swap space");
      derivedMetrics.add(new DerivedMetricDefinition(
          template, Difference.class.getName(),
          ObjectUtils.newMap("op1Name", "os.swap.size", "op2Name", "os.swap.used"),
          ObjectUtils.newMap(InstanceDimension.hostname.name(), this.hostname())));


      template = new Metric();
      template.setUnits("Megabytes Per Second");
      template.setName("os.network.sent.mbsec");
      template.setDescription("MB/sec sent on a particular network interface");
      derivedMetrics.add(new DerivedMetricDefinition(
          template, Velocity.class.getName(),
          ObjectUtils.newMap("sourceName", "os.network.sent", "dimension", InstanceDimension.hostname.name(),
              "groupBy", InstanceDimension.networkInterface.name(), "sourceDimensionsToCopy", InstanceDimension.hostname.name()),
          null));      

      template = new Metric();
      template.setUnits("Megabytes Per Second");
      template.setName("os.network.recv.mbsec");
      template.setDescription("MB/sec received on a particular network interface");
      derivedMetrics.add(new DerivedMetricDefinition(
          template, Velocity.class.getName(),
          ObjectUtils.newMap("sourceName", "os.network.recv", "dimension", InstanceDimension.hostname.name(),
              "groupBy", InstanceDimension.networkInterface.name(), "sourceDimensionsToCopy", InstanceDimension.hostname.name()),
          null));      

    }
    catch (UnsatisfiedLinkError err) {
      // On a link error, only the definitions added before the failure are kept, and the list is
      // still returned.
      log.ignoreException(err);
    }
    // Returns the maxHostCpu definition plus whichever filesystem, memory, swap and network
    // definitions were built.
    return derivedMetrics;
  }

  /**
   * Replaces the configuration used by hostname(). It affects only instances and definitions built
   * after this call.
   */
  @Override
  public void updateRuntimeConfiguration(Configuration runtimeCfg) {
    this.cfg = runtimeCfg;
  }

}
