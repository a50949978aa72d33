/*
 * Unpacks a zip of the monitor's data directory into a fresh temporary directory, then builds a
 * MetricRegistry over the folder that holds instances.ser and hands it to the parent class. All
 * reads then work as they do on a local directory. Every failure is turned into a BradatoException
 * whose error code tells creating the directory, unpacking, a missing instances.ser and reading
 * the registry apart.
 */
package com.bradato.platform.perfmon;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Reads what the performance monitor recorded from a zip of its data directory. The zip is
 * unpacked into a temporary directory, removed when the JVM exits; the data directory is where
 * the zip holds <code>instances.ser</code>, at its top or in a folder.
 */
public class ZippedDataMonitoringApi extends LocalDiskMonitoringApi {

    public ZippedDataMonitoringApi(File zip) throws BradatoException {
        File dir;
        try {
            dir = Files.createTempDirectory("perfmon-data").toFile();
            // This is registered at once so the directory is scheduled for removal even when
            // unpacking fails.
            FileUtils.forceDeleteOnExit(dir);
        } catch (IOException e) {
            throw new BradatoException(PlatformError.FAILED_WRITE, e, "Could not create a directory to unpack %s", zip);
        }
        String prefix = null;
        try (ZipFile zf = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
                ZipEntry entry = en.nextElement();
                File target = new File(dir, entry.getName()).getCanonicalFile();
                // Canonical paths resolve entries such as "../x", which would land outside the
                // temporary directory. Such an entry stops the unpacking, and the catch below
                // reports it as FAILED_READ.
                if (!target.toPath().startsWith(dir.getCanonicalFile().toPath())) {
                    throw new IOException("Entry " + entry.getName() + " lies outside the data directory");
                }
                if (entry.isDirectory()) {
                    // Folders are created on demand by the mkdirs below when a file inside them is
                    // written.
                    continue;
                }
                if (entry.getName().equals(MetricRegistry.INSTANCES_FILE) || entry.getName().endsWith("/" + MetricRegistry.INSTANCES_FILE)) {
                    // "backup/instances.ser" gives the prefix "backup/", and a top-level
                    // "instances.ser" gives "". If the zip holds several, the last one read wins.
                    prefix = entry.getName().substring(0, entry.getName().length() - MetricRegistry.INSTANCES_FILE.length());
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    IOUtils.copy(in, out);
                }
            }
        } catch (IOException e) {
            throw new BradatoException(PlatformError.FAILED_READ, e, "Could not unpack perfmon data %s", zip);
        } finally {
            try {
                // This runs again now that the files exist, so the unpacked contents are scheduled
                // for removal too.
                FileUtils.forceDeleteOnExit(dir);
            } catch (IOException ignored) {
                // the directory stays on disk
            }
        }
        if (prefix == null) {
            throw new BradatoException(PlatformError.FILE_NOT_FOUND, "%s holds no perfmon data (no %s)", zip, MetricRegistry.INSTANCES_FILE);
        }
        MetricRegistry registry = new MetricRegistry();
        // An empty prefix makes the data directory the temporary directory itself.
        registry.setDataDirectory(new File(dir, prefix).getAbsolutePath());
        try {
            // This reads instances.ser and creates the data subfolder if the zip had none.
            registry.afterPropertiesSet();
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_READ, e, "Could not read perfmon data %s", zip);
        }
        setMetricRegistry(registry);
    }
}
