package com.bradato.platform.perfmon;

import com.bradato.platform.perfmon.model.MetricData;
import com.bradato.platform.perfmon.model.MetricInstance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

/**
 * The metric instances known to the performance monitor and their recorded values, kept in a
 * data directory:
 * <ul>
 * <li><code>instances.ser</code>: the registered instances with their ids (a serialized list);</li>
 * <li><code>data/ID.dat</code>: the values of one instance, appended as they are recorded, each as
 * its time in milliseconds (8 bytes) and value (8 bytes), big-endian.</li>
 * </ul>
 */
public class MetricRegistry implements InitializingBean {

    static final String INSTANCES_FILE = "instances.ser";
    static final String DATA_DIR = "data";
    /**
     * One record is an 8-byte time followed by an 8-byte double value.
     */
    private static final int RECORD_SIZE = 16;
    /** Values kept in memory per instance, enough to work out rates. */
    private static final int CACHED_VALUES = 2;

    private String dataDirectory;
    private File dir;
    private File dataDir;

    /**
     * Maps each instance to itself so that an equal instance passed in (same name and dimensions)
     * finds the stored one. Insertion order gives the registration order used by lookups and by
     * the saved file.
     */
    private final Map<MetricInstance, MetricInstance> instances = new LinkedHashMap<MetricInstance, MetricInstance>();
    private final Map<Long, MetricInstance> byId = new HashMap<Long, MetricInstance>();
    /**
     * Up to CACHED_VALUES latest values per instance id, filled on first read and extended by
     * addData.
     */
    private final Map<Long, MetricData> latest = new HashMap<Long, MetricData>();
    private long nextId = 1L;

    public void setDataDirectory(String dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    /** Creates the data directory if needed and reads the instances registered before. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized void afterPropertiesSet() throws Exception {
        if (dataDirectory == null) {
            throw new IllegalStateException("dataDirectory is required");
        }
        dir = new File(dataDirectory);
        dataDir = new File(dir, DATA_DIR);
        // The isDirectory check comes first, so an existing directory is not taken as a failure of
        // mkdirs.
        if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
            throw new IOException("Could not create perfmon data directory " + dataDir);
        }
        File f = new File(dir, INSTANCES_FILE);
        if (f.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Only array-of-primitive classes and classes of java.lang, java.util and the
                    // perfmon packages may be read from the file.
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not allowed in " + INSTANCES_FILE);
                    }
                    return super.resolveClass(desc);
                }
            }) {
                for (MetricInstance mi : (List<MetricInstance>) in.readObject()) {
                    instances.put(mi, mi);
                    byId.put(mi.getId(), mi);
                    // New ids continue above the highest saved one, so a restart never hands out
                    // an id already on disk.
                    nextId = Math.max(nextId, mi.getId() + 1);
                }
            }
        }
    }

    /**
     * @return the registered instance equal to the given one (same metric name and dimensions),
     *         registering a copy with a new id if there is none; the stored metric is replaced by
     *         the given one
     * @throws IOException when the instances can not be saved
     */
    public synchronized MetricInstance register(MetricInstance mi) throws IOException {
        MetricInstance known = instances.get(mi);
        if (known != null) {
            // A changed metric definition replaces the stored one and rewrites the file. An equal
            // one causes no write.
            if (!known.getMetric().equals(mi.getMetric())) {
                known.setMetric(mi.getMetric().clone());
                save();
            }
            return known;
        }
        // The registry keeps its own copy of the metric and dimensions, so later changes to the
        // caller's object do not reach it.
        MetricInstance copy = new MetricInstance();
        copy.setMetric(mi.getMetric().clone());
        for (Map.Entry<String, String> e : mi.getDimensions().entrySet()) {
            copy.putDimension(e.getKey(), e.getValue());
        }
        copy.setConstantValue(mi.getConstantValue());
        copy.setId(nextId++);
        instances.put(copy, copy);
        byId.put(copy.getId(), copy);
        // If saving fails, the new instance stays registered in memory with its id and only the
        // file lacks it.
        save();
        return copy;
    }

    private static boolean isAllowedClass(String name) {
        // Strips array brackets and the object marker. For example, "[Ljava.lang.String;" becomes
        // "java.lang.String" and "[J" becomes "J". A one-letter rest after a bracket is a
        // primitive array.
        String n = name.replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
        if (n.length() == 1 && name.startsWith("[")) {
            return true;
        }
        int dot = n.lastIndexOf('.');
        // Classes in the default package are refused.
        if (dot < 0) {
            return false;
        }
        String pkg = n.substring(0, dot);
        return pkg.equals("java.lang") || pkg.equals("java.util")
                || pkg.equals("com.bradato.platform.perfmon") || pkg.startsWith("com.bradato.platform.perfmon.");
    }

    private void save() throws IOException {
        // Writing to a temporary file and moving it over means a write that fails midway leaves
        // the previous instances.ser as it was.
        File tmp = new File(dir, INSTANCES_FILE + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeObject(new ArrayList<MetricInstance>(instances.values()));
        }
        Files.move(tmp.toPath(), new File(dir, INSTANCES_FILE).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** @return the instances of the metric, in the order they were registered */
    public synchronized List<MetricInstance> getInstancesByName(String name) {
        List<MetricInstance> res = new ArrayList<MetricInstance>();
        for (MetricInstance mi : instances.values()) {
            // The name must not be null. A null name throws NullPointerException.
            if (name.equals(mi.getMetric().getName())) {
                res.add(mi);
            }
        }
        return res;
    }

    /** @return the instance with the id, or null */
    public synchronized MetricInstance getInstance(long id) {
        return byId.get(id);
    }

    /**
     * Records a value of an instance.
     *
     * @throws IOException when it can not be written
     */
    public synchronized void addData(long id, long time, double value) throws IOException {
        if (!byId.containsKey(id)) {
            throw new IllegalArgumentException("Unknown metric instance " + id);
        }
        // Takes the last CACHED_VALUES - 1 values so that, with the new one, the cache again holds
        // CACHED_VALUES. For example, cache [t1, t2] plus t3 gives [t2, t3].
        MetricData last = getLastData(id, CACHED_VALUES - 1);
        // Append mode. The data file is created with the first value.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile(id), true)))) {
            out.writeLong(time);
            out.writeDouble(value);
        }
        int n = last.getValues().length;
        long[] times = Arrays.copyOf(last.getTimes(), n + 1);
        double[] values = Arrays.copyOf(last.getValues(), n + 1);
        times[n] = time;
        values[n] = value;
        // The cache is updated only after the write succeeded, so a failed write leaves it as it
        // was.
        latest.put(id, new MetricData(times, values));
    }

    private File dataFile(long id) {
        return new File(dataDir, id + ".dat");
    }

    /**
     * @param count how many values, at most
     * @return the latest values of the instance, oldest first; none when it has no data
     * @throws IOException when the data can not be read
     */
    public synchronized MetricData getLastData(long id, int count) throws IOException {
        // Counts above the cache size read the file every time. The count must not be negative, or
        // copyOfRange below throws.
        if (count > CACHED_VALUES) {
            return readLast(id, count);
        }
        MetricData cached = latest.get(id);
        if (cached == null) {
            cached = readLast(id, CACHED_VALUES);
            // An instance with no data file caches empty data, which addData then extends.
            latest.put(id, cached);
        }
        int n = Math.min(count, cached.getValues().length);
        int from = cached.getValues().length - n;
        return new MetricData(Arrays.copyOfRange(cached.getTimes(), from, from + n), Arrays.copyOfRange(cached.getValues(), from, from + n));
    }

    private MetricData readLast(long id, int count) throws IOException {
        File f = dataFile(id);
        if (!f.exists()) {
            return new MetricData(new long[0], new double[0]);
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // Integer division drops a trailing partial record. For example, 40 bytes count as 2
            // records.
            long records = raf.length() / RECORD_SIZE;
            // n is at most count, so the cast to int cannot overflow.
            int n = (int) Math.min(count, records);
            long[] times = new long[n];
            double[] values = new double[n];
            // For example, with 5 records and count 2 this seeks to byte 48 and reads records 4
            // and 5.
            raf.seek((records - n) * RECORD_SIZE);
            for (int i = 0; i < n; i++) {
                times[i] = raf.readLong();
                values[i] = raf.readDouble();
            }
            return new MetricData(times, values);
        }
    }
}
