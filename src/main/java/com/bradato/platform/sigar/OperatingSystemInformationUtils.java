package com.bradato.platform.sigar;

import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.NetFlags;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Host and process information read through SIGAR. SIGAR needs its native library at run time:
 * where it can not be loaded, every method throws {@link UnsatisfiedLinkError}, which callers
 * catch to go without these metrics. A value SIGAR can not read at the moment, or does not
 * implement on this platform, is NaN. Sizes are in megabytes unless the method says otherwise.
 */
public final class OperatingSystemInformationUtils {

    private static final BradatoLogger log = BradatoLogger.getLogger(OperatingSystemInformationUtils.class);

    /**
     * Bytes per megabyte: 524,288,000 bytes gives 500.0.
     */
    private static final double MB = 1024.0 * 1024.0;

    /**
     * Created on first use and kept for the life of the process; only touched under the class
     * lock.
     */
    private static Sigar sigar;

    private OperatingSystemInformationUtils() {
    }

    /**
     * A single SIGAR query; read maps its failures and negative results to NaN.
     */
    private interface Reading {
        double read(Sigar sigar) throws SigarException;
    }

    /** One SIGAR instance serves every call; SIGAR is not safe for concurrent use. */
    private static synchronized double read(String what, Reading reading) {
        try {
            // The lambda runs under the class lock, so no other thread uses the shared Sigar
            // meanwhile.
            double v = reading.read(sigar());
            // SIGAR reports fields it does not implement on this platform as -1
            return v < 0 ? Double.NaN : v;
        } catch (SigarException e) {
            log.debug("Could not read %s: %s", what, e.getMessage());
            return Double.NaN;
        }
    }

    private static synchronized Sigar sigar() {
        if (sigar == null) {
            sigar = new Sigar();
        }
        return sigar;
    }

    /** @return the mount directories of the local disk file systems, empty when they can not be listed */
    public static synchronized Set<String> getLocalFileSystemDirectoryNames() {
        // Sorted and free of duplicates; if the listing fails it stays empty.
        Set<String> res = new TreeSet<String>();
        try {
            for (FileSystem fs : sigar().getFileSystemList()) {
                if (fs.getType() == FileSystem.TYPE_LOCAL_DISK) {
                    res.add(fs.getDirName());
                }
            }
        } catch (SigarException e) {
            // Warned rather than thrown, so a caller simply sees no file systems.
            log.warn(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, e, "Could not list the file systems");
        }
        return res;
    }

    /** @return the network interfaces that are up, except loopback ones; empty when they can not be listed */
    public static synchronized List<NetInterfaceConfig> getNetworkInterfaces() {
        List<NetInterfaceConfig> res = new ArrayList<NetInterfaceConfig>();
        try {
            for (String name : sigar().getNetInterfaceList()) {
                // A failure on one interface ends the whole listing, returning the interfaces
                // gathered so far.
                NetInterfaceConfig cfg = sigar().getNetInterfaceConfig(name);
                // Both bits are tested: the interface must be up and must not be loopback.
                if ((cfg.getFlags() & NetFlags.IFF_UP) != 0 && (cfg.getFlags() & NetFlags.IFF_LOOPBACK) == 0) {
                    res.add(cfg);
                }
            }
        } catch (SigarException e) {
            log.warn(PlatformError.PERFORMANCE_MONITOR_METRIC_GATHERING_ERROR, e, "Could not list the network interfaces");
        }
        return res;
    }

    public static double getNetworkReceivedMegabytes(final String interfaceName) {
        // An unimplemented -1 divided by MB is still negative, so read still turns it into NaN.
        return read("received bytes of " + interfaceName, s -> s.getNetInterfaceStat(interfaceName).getRxBytes() / MB);
    }

    public static double getNetworkSentMegabytes(final String interfaceName) {
        return read("sent bytes of " + interfaceName, s -> s.getNetInterfaceStat(interfaceName).getTxBytes() / MB);
    }

    /** @return the size of the file system, in kilobytes */
    public static double getFileSystemTotalCapacity(final String path) {
        // Unlike the megabyte methods, this value is not divided by MB.
        return read("size of " + path, s -> s.getFileSystemUsage(path).getTotal());
    }

    /** @return the space in use on the file system, in kilobytes */
    public static double getFileSystemUsedKilobytes(final String path) {
        return read("used space of " + path, s -> s.getFileSystemUsage(path).getUsed());
    }

    public static double getFileSystemDiskReadMegabytes(final String path) {
        return read("bytes read from " + path, s -> s.getFileSystemUsage(path).getDiskReadBytes() / MB);
    }

    public static double getFileSystemDiskWrittenMegabytes(final String path) {
        return read("bytes written to " + path, s -> s.getFileSystemUsage(path).getDiskWriteBytes() / MB);
    }

    public static double getFileSystemDiskReads(final String path) {
        return read("reads from " + path, s -> s.getFileSystemUsage(path).getDiskReads());
    }

    public static double getFileSystemDiskWrites(final String path) {
        return read("writes to " + path, s -> s.getFileSystemUsage(path).getDiskWrites());
    }

    /** @return the physical reads and writes of the file system */
    public static double getFileSystemDiskInputOutputOperations(final String path) {
        return read("reads and writes of " + path, s -> {
            long reads = s.getFileSystemUsage(path).getDiskReads();
            long writes = s.getFileSystemUsage(path).getDiskWrites();
            // Either count missing makes the sum meaningless, so -1 is returned and read gives
            // NaN; 120 reads and 30 writes give 150.
            return reads < 0 || writes < 0 ? -1 : reads + writes;
        });
    }

    public static double getTotalSystemMemoryInMegabytes() {
        return read("memory size", s -> s.getMem().getTotal() / MB);
    }

    /** @return the memory in use by processes, not counting the operating system's buffers and caches */
    public static double getUsedSystemMemoryInMegabytes() {
        return read("memory in use", s -> s.getMem().getActualUsed() / MB);
    }

    public static double getTotalSystemSwapInMegabytes() {
        return read("swap size", s -> s.getSwap().getTotal() / MB);
    }

    public static double getUsedSystemSwapInMegabytes() {
        return read("swap in use", s -> s.getSwap().getUsed() / MB);
    }

    public static double getNumPagesSwappedIn() {
        return read("pages swapped in", s -> s.getSwap().getPageIn());
    }

    public static double getNumPagesSwappedOut() {
        return read("pages swapped out", s -> s.getSwap().getPageOut());
    }

    /** @return the threads of all processes of the host */
    public static double getTotalNumberOfThreads() {
        return read("threads of the host", s -> s.getProcStat().getThreads());
    }

    /** @return the CPU times of the host since it started; callers compare two of them */
    public static synchronized Cpu getCpu() throws SigarException {
        // Unlike the other readers this one throws SigarException; it takes the class lock because
        // it uses the one shared Sigar.
        return sigar().getCpu();
    }

    public static double getProcessPageFaults() {
        // All process readings use this JVM's own pid.
        return read("page faults of this process", s -> s.getProcMem(s.getPid()).getPageFaults());
    }

    public static double getProcessVirtualMemoryInMegabytes() {
        return read("virtual memory of this process", s -> s.getProcMem(s.getPid()).getSize() / MB);
    }

    public static double getProcessResidentMemoryInMegabytes() {
        return read("resident memory of this process", s -> s.getProcMem(s.getPid()).getResident() / MB);
    }

    public static double getProcessSharedMemoryInMegabytes() {
        return read("shared memory of this process", s -> s.getProcMem(s.getPid()).getShare() / MB);
    }

    public static double getProcessNumberOfActiveThreads() {
        return read("threads of this process", s -> s.getProcState(s.getPid()).getThreads());
    }

    public static double getProcessNumberOfOpenFileDescriptors() {
        return read("open files of this process", s -> s.getProcFd(s.getPid()).getTotal());
    }

    /**
     * @return the percent of all the host's CPUs this process used since the previous call (since
     *         it started, on the first call)
     */
    public static double getProcessPercentCpuUsage() {
        // Scaled to the whole host: 2.0 on 8 processors gives 2.0 * 100 / 8 = 25.0.
        return read("CPU of this process", s -> s.getProcCpu(s.getPid()).getPercent() * 100.0 / Runtime.getRuntime().availableProcessors());
    }
}
