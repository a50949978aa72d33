/*
 * Checks MetricRegistry's data directory. Registering an instance with the same name and
 * dimensions again returns its existing id, and values added for an instance are read back by a
 * second registry opened on the same directory. A new instance there gets an id of its own.
 * ZippedDataMonitoringApi reads the same instances and last values from a zip holding the
 * instances file and one data file.
 */
package com.bradato.platform.perfmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The perfmon data directory: instances keep their ids and values across a restart, and the
 * offline readers (directory and zip) see the same data.
 */
public class MetricRegistryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MetricInstance instance(String name, String host) {
        Metric m = new Metric();
        m.setName(name);
        MetricInstance mi = new MetricInstance();
        mi.setMetric(m);
        mi.putDimension("hostname", host);
        return mi;
    }

    /**
     * The data directory must be set before afterPropertiesSet, the call that puts the registry to
     * work on it.
     */
    private static MetricRegistry open(File dir) throws Exception {
        MetricRegistry r = new MetricRegistry();
        r.setDataDirectory(dir.getAbsolutePath());
        r.afterPropertiesSet();
        return r;
    }

    @Test
    public void dataSurvivesARestartAndReadsFromAZip() throws Exception {
        File dir = tmp.newFolder("data-perfmon");
        MetricRegistry r = open(dir);
        // a and b differ only in hostname, so they get separate ids.
        long a = r.register(instance("os.memory.used", "a")).getId();
        long b = r.register(instance("os.memory.used", "b")).getId();
        assertEquals(a, r.register(instance("os.memory.used", "a")).getId());
        // Three samples for a; b never gets a value.
        r.addData(a, 1000L, 1.5);
        r.addData(a, 2000L, 2.5);
        r.addData(a, 3000L, 3.5);

        // The first registry stays open; the ids and values read here come from what it wrote to
        // the directory.
        MetricRegistry reopened = open(dir);
        assertEquals(b, reopened.register(instance("os.memory.used", "b")).getId());
        // The last two samples come back oldest first: times 2000 and 3000 with values 2.5 and
        // 3.5.
        MetricData last = reopened.getLastData(a, 2);
        assertArrayEquals(new long[] {2000L, 3000L}, last.getTimes());
        assertArrayEquals(new double[] {2.5, 3.5}, last.getValues(), 0);
        long c = reopened.register(instance("os.memory.used", "c")).getId();
        assertTrue(c != a && c != b);

        File zip = new File(tmp.getRoot(), "perfmon.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries sit under data-perfmon/, and only a's data file is copied.
            add(out, "data-perfmon/" + MetricRegistry.INSTANCES_FILE, new File(dir, MetricRegistry.INSTANCES_FILE));
            add(out, "data-perfmon/data/" + a + ".dat", new File(dir, "data/" + a + ".dat"));
        }
        MonitoringApi api = new ZippedDataMonitoringApi(zip);
        List<MetricInstance> instances = api.getMetricInstanceByName("os.memory.used");
        // Three instances, a, b and c, since c was registered before the instances file was
        // zipped.
        assertEquals(3, instances.size());
        assertEquals(3.5, api.getLastDataByMetricInstance(a, b).get(a).getValues()[0], 0);
        // b has no values: it is left out
        assertEquals(1, api.getLastDataByMetricInstance(a, b).size());
    }

    /**
     * Copies one file into one entry, closing the file before the entry.
     */
    private static void add(ZipOutputStream out, String name, File f) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            IOUtils.copy(in, out);
        }
        out.closeEntry();
    }
}
