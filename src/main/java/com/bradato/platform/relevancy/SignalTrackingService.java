/*
 * Records search signals as CSV rows in local per-type log files and periodically ships those
 * files to a shared store. The store is an HDFS handler when the platform is clustered and a local
 * "global" directory otherwise. afterAieStarted must run before anything else, because it loads
 * the settings, picks the storage handler and queues any signal files already in the local
 * directory. addSignal appends rows under the shared read lock. localFlush takes the write lock to
 * swap the open logs into a queue, uploads them, then writes newly seen model names and purges old
 * data. Every read path first calls globalFlush, which flushes this node and asks every other node
 * to flush over HTTP, so reads see signals from the whole cluster.
 */
package com.bradato.platform.relevancy;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.bradato.app.Bradato;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.bus.PsbProperties;
import com.bradato.platform.perfmon.PeriodicGlobalRunnable;
import com.bradato.platform.service.WebappLauncher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SignalTrackingApi;
import com.bradato.sdk.client.audit.CloseableIterable;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.RelevancyError;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.security.authentication.SpringSecurityUtils;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;
import com.bradato.util.HTTPUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.axis.encoding.Base64;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.springframework.beans.factory.DisposableBean;

/**
 * 
 * Manages a persistent record of signals, which can be exported for use in building a model.
 * 
 */
public class SignalTrackingService implements PeriodicGlobalRunnable, AieStartedBean, SignalTrackingApi, DisposableBean {

    /**
     * File suffixes: ".csv" marks signal logs in the store, ".tmp" files found locally at startup
     * are deleted, and ".models" files hold one relevancy model name per line.
     */
    public static final String LOG_FILE_EXTENSION = ".csv";
    public static final String TMP_FILE_EXTENSION = ".tmp";
    public static final String MODEL_FILE_EXTENSION = ".models";
    public static final String SIGNAL_DIRECTORY = "signals";
    public static final String SIGNAL_LOCAL_DIRECTORY = "local";
    public static final String SIGNAL_GLOBAL_DIRECTORY = "global";
    private static final BradatoLogger log = BradatoLogger.getLogger(SignalTrackingService.class);
    /**
     * delay and period are only handed to the periodic scheduler through getDelay and getPeriod;
     * nothing else here reads them.
     */
    private long delay;
    private long period;
    protected long purge;
    private long batchSize;
    /**
     * uiTimeout throttles the local flush done by getModelHistogram, while timeout throttles
     * unforced localFlush calls. Both are in milliseconds because they are compared with
     * currentTimeMillis.
     */
    private long uiTimeout;
    private long timeout;
    /**
     * Advanced only by a localFlush that uploaded at least one log, and reset to 0 by
     * deleteSignals so the next unforced flush is not throttled.
     */
    private long lastFlushTimestamp;
    private long lastUiFlushTimestamp;
    private GlobalSignalIOHandler ioHandler;
    /**
     * Closed logs waiting for upload; it is a plain LinkedList, so it is only touched inside the
     * synchronized afterAieStarted and localFlush.
     */
    private final LinkedList<SignalLog> flushQueue = new LinkedList<>();
    /**
     * Holds one open, writable log per signal type and TTL flag; localFlush empties it and getLog
     * refills it on demand.
     */
    private final Map<SignalLogKey, SignalLog> logs = new ConcurrentHashMap<>();
    /**
     * Model names already written to the store, seeded at startup and extended by localFlush, so
     * each name is written at most once per process.
     */
    private final Set<String> savedModelNames = new HashSet<>();
    /**
     * Used as a concurrent set (value equals key) of every model name seen by addSignal; it is
     * never cleared, and localFlush diffs it against savedModelNames.
     */
    private final ConcurrentHashMap<String, String> modelNames = new ConcurrentHashMap<>();
    /**
     * The "read" side is held by appenders so they run concurrently, while the "write" side gives
     * localFlush and destroy exclusive access when closing logs.
     */
    private final Lock readLock;
    private final Lock writeLock;

    public SignalTrackingService() {
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        this.readLock = lock.readLock();
        this.writeLock = lock.writeLock();
    }

    /**
     * Returns the signal directory inside the currently active data directory.
     * 
     * @return The root directory for signal data.
     */
    private File getRootDirectory() {
        return new File(Bradato.getInstance().getDataDirectory(), SIGNAL_DIRECTORY);
    }

    /**
     * Returns the directory used for locally logged signal data.
     * 
     * @return A directory for storing signal data on the local node.
     */
    private File getLocalDirectory() {
        return new File(getRootDirectory(), SIGNAL_LOCAL_DIRECTORY);
    }

    @Override
    public synchronized void afterAieStarted() throws BradatoException {
        // Defaults: timeout 3600000 ms is one hour between unforced flushes, and uiTimeout 60000
        // ms is one minute between histogram-driven flushes.
        delay = PsbProperties.getProperty("signal.flush.delay", 86400L);
        period = PsbProperties.getProperty("signal.flush.period", 86400L);
        batchSize = PsbProperties.getProperty("signal.flush.batch.size", 10000L);
        timeout = PsbProperties.getProperty("signal.flush.timeout", 3600000L);
        uiTimeout = PsbProperties.getProperty("signal.flush.ui.timeout", 60000L);
        purge = PsbProperties.getProperty("signal.purge.period", 3888000000L);
        try {
            if(Platform.Mode.Clustered == Platform.instance.mode()) {
                ioHandler = new HdfsSignalIOHandler();
            } else {
                ioHandler = new LocalSignalIOHandler(new File(getRootDirectory(), SIGNAL_GLOBAL_DIRECTORY));
            }
            File writeDir = getLocalDirectory();
            // On a first start the directory is created. Otherwise its leftover files are
            // inspected so that signals written before the last shutdown still get uploaded.
            if(!writeDir.exists()) {
                FileUtils.createDirectory(writeDir);
            } else {
                File[] signalFiles = writeDir.listFiles();
                if(signalFiles != null) {
                    for(File input : signalFiles) {
                        String name = input.getName();
                        try {
                            // getSignalType yields null for names that are not signal logs. Those
                            // files are deleted only if they end in ".tmp" and are otherwise left
                            // alone. A failure on one file is logged so the rest still register.
                            String signalType = SignalLog.getSignalType(name);
                            if(signalType != null) {
                                boolean ttl = SignalLog.isEphemeral(name);
                                flushQueue.add(new SignalLog(signalType, ttl, input));
                            } else if(name.endsWith(TMP_FILE_EXTENSION)) {
                                input.delete();
                            }
                        } catch(Exception e) {
                            log.warn(RelevancyError.SIGNAL_ERROR, e, "Failed to register signals: %s", new Object[]{ input });
                        }
                    }
                }
            }
            // Seeding from the store stops localFlush from writing names that some earlier
            // ".models" file already holds.
            savedModelNames.addAll(readModelNames());
        } catch(BradatoException e) {
            // BradatoException passes through unchanged, and any other failure, including
            // IOException, is wrapped unchecked.
            throw e;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<String> getAllRelevancyModelNames() {
        globalFlush();
        return readModelNames();
    }

    public List<String> getSignalTypes() throws BradatoException {
        try {
            globalFlush();
            // A set is used because one type usually spans many files (several flushes, TTL and
            // non-TTL), and the list should name each type once.
            Set<String> types = new HashSet<>();
            List<String> names = ioHandler.list();
            for(String name : names) {
                if(name.endsWith(LOG_FILE_EXTENSION)) {
                    types.add(SignalLog.getSignalType(name));
                }
            }
            return new ArrayList<>(types);
        } catch(IOException e) {
            throw new BradatoException(RelevancyError.SIGNAL_ERROR, e, "Failed to retrieve available signal types");
        }
    }

    @Override
    public void deleteSignals(String signalType) throws BradatoException {
        try {
            if(signalType != null) {
                globalFlush();
                for(String name : ioHandler.list()) {
                    if(name.endsWith(LOG_FILE_EXTENSION) && signalType.equals(SignalLog.getSignalType(name))) {
                        ioHandler.delete(name);
                    }
                }
                // Clearing the timestamp makes the next unforced localFlush run at once instead of
                // waiting out the timeout.
                lastFlushTimestamp = 0L;
            }
        } catch(IOException e) {
            throw new BradatoException(RelevancyError.SIGNAL_ERROR, e, "Failed to delete signals for type: %s", signalType);
        }
    }

    /**
     * Returns the union of lines across every ".models" file in the store, with duplicates
     * collapsed. Any read failure surfaces as a RuntimeException.
     */
    private List<String> readModelNames() {
        try {
            Set<String> relevancyModelNames = new HashSet<>();
            List<String> names = ioHandler.list();
            for(String name : names) {
                if(name.endsWith(MODEL_FILE_EXTENSION)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(ioHandler.openInput(name), StandardCharsets.UTF_8));
                    try {
                        String line = reader.readLine();
                        while(line != null) {
                            relevancyModelNames.add(line);
                            line = reader.readLine();
                        }
                    } finally {
                        reader.close();
                    }
                }
            }
            return new ArrayList<>(relevancyModelNames);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static final class SignalLogKey {

        private final String signalType;
        private final boolean ttl;

        public SignalLogKey(String signalType, boolean ttl) {
            this.signalType = signalType;
            this.ttl = ttl;
        }

        @Override
        public int hashCode() {
            // Combines the type hash with the flag hash, so "click" with and without TTL land in
            // different buckets; equals compares both fields the same way.
            return signalType.hashCode() ^ Boolean.hashCode(ttl);
        }

        @Override
        public boolean equals(Object other) {
            if(other instanceof SignalLogKey) {
                SignalLogKey o = (SignalLogKey)other;
                return ttl == o.ttl && signalType.equals(o.signalType);
            } else {
                return false;
            }
        }
    }

    /**
     * Double-checked creation. The fast path is a lock-free ConcurrentHashMap read. The second
     * lookup inside synchronized(logs) makes sure only one file and writer are ever created per
     * key.
     */
    private SignalLog getLog(String signalType, boolean ttl) throws IOException {
        // The writer opened here stays open until localFlush or destroy closes the log and removes
        // it from logs.
        SignalLogKey key = new SignalLogKey(signalType, ttl);
        SignalLog l = logs.get(key);
        if(l == null) {
            synchronized(logs) {
                l = logs.get(key);
                if(l == null) {
                    String name = SignalLog.newFileName(signalType, ttl);
                    File path = new File(getLocalDirectory(), name);
                    CSVWriter writer = new CSVWriter(new BufferedWriter(new FileWriter(path)));
                    l = new SignalLog(signalType, ttl, path, writer);
                    logs.put(key, l);
                }
            }
        }
        return l;
    }

    @Override
    public void addSignal(Signal signal) throws BradatoException {
        if(signal.isValid()) {
            try {
                // Encoding happens before taking the lock, which keeps the time the read lock is
                // held short.
                String[] row = SignalLog.encode(signal);
                // While localFlush holds the write lock this blocks. That way no row reaches a log
                // that has already been closed and queued; the next getLog creates a fresh file.
                readLock.lock();
                try {
                    if(signal.getRelevancyModelNames() != null) {
                        for(String modelName : signal.getRelevancyModelNames()) {
                            // Names are only remembered here; they reach the store at the next
                            // localFlush.
                            modelNames.putIfAbsent(modelName, modelName);
                        }
                    }
                    getLog(signal.getType(), signal.isTTL()).add(row);
                } finally {
                    readLock.unlock();
                }
            } catch(IOException e) {
                throw new BradatoException(RelevancyError.SIGNAL_ERROR, e, "Failed to save signal");
            }
        } else {
            // An invalid signal raises an unchecked exception, not BradatoException, so callers
            // catching only the latter will not see it.
            throw new IllegalArgumentException("Not enough information to add a signal, make sure your signal contains the fields signalType, query, principal, and docId");
        }
    }

    public void importSignals(Iterable<Signal> signals) throws BradatoException {
        // Stops at the first failing signal; those before it stay recorded.
        for(Signal signal : signals) {
            addSignal(signal);
        }
    }

    public Map<Long, Long> getModelHistogram(String relevancyModelName, long relevancyModelVersion) {
        // Runs at most one forced local flush per uiTimeout window (other nodes are not asked to
        // flush here), and the timestamp advances even when the flush failed.
        if(System.currentTimeMillis() > this.lastUiFlushTimestamp + this.uiTimeout) {
            try {
                this.localFlush(true);
            } catch(IOException e) {
                log.error(RelevancyError.SIGNAL_ERROR, e, "Failed to flush signals");
            }
            this.lastUiFlushTimestamp = System.currentTimeMillis();
        }
        Map<Long, Long> histogram = new HashMap<Long, Long>();
        // getSignals narrows by model name only; version and name are checked again per signal.
        // For example, matching signals with ordinals 3, 3 and 7 give {3=2, 7=1}.
        try (CloseableIterable<Signal> modelSignals = this.getSignals(relevancyModelName, null, null, null)) {
            for(Signal signal : modelSignals) {
                if(signal.getRelevancyModelVersion() == relevancyModelVersion && signal.getRelevancyModelName().equals(relevancyModelName)) {
                    if(histogram.containsKey(signal.getDocOrdinal())) {
                        histogram.put(signal.getDocOrdinal(), (histogram.get(signal.getDocOrdinal()) + 1));
                    } else {
                        histogram.put(signal.getDocOrdinal(), 1L);
                    }
                }
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        }

        return histogram;
    }

    @Override
    public CloseableIterable<Signal> getSignals(String modelName, Date startTime, Date endTime, Set<String> signalTypes) {
        // Flushes every node first, so files written since the last upload anywhere in the cluster
        // are included.
        globalFlush();
        List<CSVReader> readers = new ArrayList<>();
        try {
            List<String> names = ioHandler.list();
            for(String name : names) {
                if(name.endsWith(LOG_FILE_EXTENSION)) {
                    String signalType = SignalLog.getSignalType(name);

                    /*
                     * If signalTypes was specified, skip files not referenced by it.
                     */
                    if(signalTypes == null || signalTypes.size() == 0 || signalTypes.contains(signalType)) {
                        // Each reader stays open; the returned SignalIterable receives all of
                        // them, so the caller must close it to release the streams.
                        readers.add(new CSVReader(new InputStreamReader(ioHandler.openInput(name), StandardCharsets.UTF_8)));
                    }
                }
            }
            return new SignalIterable(readers, modelName, startTime, endTime);
        } catch(Throwable e) {
            // Readers opened before the failure are closed here, because no iterable exists yet to
            // own them.
            for(CSVReader reader : readers) {
                try {
                    reader.close();
                } catch(IOException ioe) {
                    log.error(new BradatoException(PlatformError.RESOURCE_CLOSE_ERROR, ioe, "Could not close reader the reader of a signal csv file"));
                }
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Read in an entire signal CSV file and convert it into a
     * list of signal objects.
     * 
     * @param csvPath
     * @return
     * @throws IOException 
     */
    public static List<Signal> fromCsvFile(String csvPath) throws IOException {
        // Integer.MAX_VALUE acts as "no limit", so the whole file is read.
        return fromCsvFile(csvPath, Integer.MAX_VALUE);
    }

    /**
     * Read in up to {@code numSignals} from a signal CSV file, or if it is shorter, the entire 
     * signal CSV file and convert it into a list of Signal objects.
     * @param csvPath
     * @return
     * @throws IOException 
     */
    public static List<Signal> fromCsvFile(String csvPath, int numSignals) throws IOException {
        List<Signal> signals = new ArrayList<>();
        FileReader fileReader = new FileReader(csvPath);
        CSVReader csvReader = new CSVReader(fileReader);
        try {
            String[] fields;
            // A numSignals of zero or less yields an empty list, although one row is still read
            // before the count check ends the loop.
            for(int i = 0; (fields = csvReader.readNext()) != null && i < numSignals; i++) {
                signals.add(SignalLog.decode(fields));
            }
        } finally {
            // Closing the CSVReader also closes the wrapped FileReader.
            csvReader.close();
        }
        return signals;
    }

    public void localFlush() throws IOException {
        localFlush(false);
    }

    public synchronized void localFlush(boolean force) throws IOException {
        // Unforced calls return early until timeout ms after the last successful upload. For
        // example, after a flush at T with timeout 3600000, calls up to T+3600000 do nothing.
        if(!force && System.currentTimeMillis() <= lastFlushTimestamp + timeout) {
            return;
        }
        // The write lock waits for in-flight addSignal calls to finish. Then each open log is
        // closed and queued, so later signals start new files.
        writeLock.lock();
        try {
            Iterator<SignalLog> iter = logs.values().iterator();
            while(iter.hasNext()) {
                SignalLog l = iter.next();
                l.close();
                flushQueue.add(l);
                iter.remove();
            }
        } finally {
            writeLock.unlock();
        }

        int flushCount = 0;
        while(flushQueue.size() != 0) {
            // peek is used, and removal waits until after the upload, so a log whose flush throws
            // stays queued for the next attempt. The exception then skips the model-name write and
            // the purge.
            SignalLog l = flushQueue.peek();
            l.flush(ioHandler, batchSize);
            flushQueue.remove(l);
            flushCount += 1;
        }

        Set<String> newModelNames = new HashSet<>();
        for(String modelName : modelNames.keySet()) {
            if(!savedModelNames.contains(modelName)) {
                newModelNames.add(modelName);
                savedModelNames.add(modelName);
            }
        }
        if(newModelNames.size() != 0) {
            // Each flush writes only its new names into a fresh UUID-named file, so existing
            // ".models" files are never rewritten; readModelNames unions them all.
            OutputStream out = ioHandler.createOutput(UUID.randomUUID().toString() + MODEL_FILE_EXTENSION);
            try {
                for(String name : newModelNames) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                    out.write('\n');
                }
            } finally {
                out.close();
            }
        }

        ioHandler.purge(purge);
        // When there was nothing to upload, the timestamp stays put so the next unforced flush is
        // not delayed.
        if(flushCount != 0) {
            this.lastFlushTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Overridable source of the cluster topology that globalFlush contacts.
     */
    protected Iterable<Node> getNodes() {
        return Bradato.getInstance().getConfiguration().getTopology().getNodes();
    }

    public void globalFlush() {
        // A local flush failure is only logged, and remote nodes are still asked to flush.
        try {
            localFlush();
        } catch(IOException e) {
            log.error(RelevancyError.SIGNAL_ERROR, e, "Failed to flush signals");
        }
        List<Callable<HttpResponse>> tasks = new ArrayList<>();
        for(Node node : getNodes()) {
            // Nodes are matched by name, so this node flushes locally and is not called over HTTP.
            if(!node.getName().equals(Platform.instance.getNodeName())) {
                tasks.add(new FlushTask(node));
            }
        }
        if(!tasks.isEmpty()) {
            // One thread per remote node lets all requests run at once; invokeAll blocks until
            // every task finishes, and the pool is shut down afterwards.
            ExecutorService executor = Executors.newFixedThreadPool(tasks.size());
            try {
                executor.invokeAll(tasks);
            } catch(InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                executor.shutdown();
            }
        }
    }

    /**
     * Posts to a remote node's flush endpoint, using the same protocol as this webapp. It forwards
     * the current principal's name and password as Basic credentials, which are empty when there
     * is no principal.
     */
    private final class FlushTask implements Callable<HttpResponse> {

        private Node node;

        public FlushTask(Node node) {
            this.node = node;
        }

        @Override
        public HttpResponse call() throws Exception {
            String remoteNodeBaseUri = node.getHost() + ":" + node.getBasePort();
            String auth = "";
            if(SpringSecurityUtils.getCurrentPrincipal() != null) {
                auth = SpringSecurityUtils.getCurrentPrincipal().getName() + ":" + SpringSecurityUtils.getCurrentPrincipal().getPassword();
            }
            String protocol = WebappLauncher.webappUsesSsl() ? "https" : "http";
            HttpPost post = new HttpPost(String.format("%s://%s/rest/signals/flush", protocol, remoteNodeBaseUri));
            post.addHeader("Authorization", "Basic " + Base64.encode(auth.getBytes(StandardCharsets.ISO_8859_1)));
            try {
                HttpResponse resp = HTTPUtils.execute(post);
                // A non-200 status is only logged, and the response is still returned to
                // invokeAll.
                if(resp.getStatusLine().getStatusCode() != 200) {
                    log.error(
                            PlatformError.UNHANDLED_EXCEPTION,
                            "Local flush of signal data on node %s with host %s and port %s failed",
                            node.getName(), node.getHost(), node.getBasePort());
                }
                return resp;
            } catch(BradatoException e) {
                log.error(e.getErrorCode(), "Error while comminicating with node %s.  See stack trace below:\n%s", node.getName(), ExceptionUtils.getStackTrace(e));
                // A BradatoException from the request is logged and yields null instead of failing
                // the whole globalFlush.
                return null;
            }
        }
    }

    @Override
    public void run() {
        try {
            localFlush();
        } catch(IOException e) {
            log.error(RelevancyError.SIGNAL_ERROR, e, "Failed to flush signals");
        }
    }

    @Override
    public long getDelay() {
        return this.delay;
    }

    @Override
    public long getPeriod() {
        return this.period;
    }

    /**
     * getCleanup and setCleanup expose the purge setting that localFlush passes to the storage
     * handler.
     */
    public long getCleanup() {
        return purge;
    }

    public void setCleanup(long value) {
        purge = value;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(long value) {
        batchSize = value;
    }

    public void setDelay(long value) {
        delay = value;
    }

    public void setPeriod(long value) {
        period = value;
    }

    /**
     * The minimum time after the last flush before an unforced flush is performed again
     * 
     * @return the flush delay in milliseconds
     */
    public long getFlushDelay() {
        return timeout;
    }

    /**
     * Set the minimum time after the last flush before an unforced flush is performed again
     * 
     * @param forceFlushDelay the flush delay in milliseconds
     */
    public void setFlushDelay(long forceFlushDelay) {
        this.timeout = forceFlushDelay;
    }

    /**
     * Closes every open log without queuing or uploading it. The files stay in the local
     * directory, where afterAieStarted finds and queues them at the next start.
     */
    public synchronized void destroy() throws Exception {
        writeLock.lock();
        try {
            Iterator<SignalLog> iter = logs.values().iterator();
            while(iter.hasNext()) {
                iter.next().close();
                iter.remove();
            }
        } finally {
            writeLock.unlock();
        }
    }
}
