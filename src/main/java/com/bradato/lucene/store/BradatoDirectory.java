/*
 * Wraps the Lucene directory that the core's index storage opens for one zone and role, sometimes
 * behind an in-memory NRT cache, and forwards every Directory call to that wrapped instance.
 * Besides forwarding, it fsyncs files while leaving out those still cached, reports index size,
 * finds the latest or a matching commit version from segments files, and logs corruption when
 * creating a writer fails. The wrapped directory is fixed in the constructor and closed only by
 * close().
 */
package com.bradato.lucene.store;

import com.bradato.lucene.index.BradatoIndexCommit;
import com.bradato.lucene.index.CommitVersion;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.IndexRole;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.util.BradatoLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.BradatoIndexWriter;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.NRTCachingDirectory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Accountable;

public final class BradatoDirectory extends Directory {
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoDirectory.class);
    private final IndexCore core;
    private final ZoneConfig config;
    private final IndexRole role;
    private final Directory source;

    public BradatoDirectory(ZoneConfig config, IndexCore core, IndexRole role) throws BradatoIOException {
        log.debug("Initializing Index Directory %s/%s/", new Object[]{config.fqn(), role});
        this.core = core;
        this.config = config;
        this.role = role;
        // The opened directory goes through applyCache once, so source is either the raw storage
        // directory or a CacheDirectory around it for the life of this object.
        this.source = applyCache(core.getIndexStorage().openIndexDirectory(core.getEngineDef(), config.fqn(), role), config, role);
    }

    public void warm(Collection<String> names) throws IOException {
        if (this.source instanceof BradatoDirectory.CacheDirectory) {
            BradatoDirectory.CacheDirectory d = (BradatoDirectory.CacheDirectory)this.source;
            Set<String> sync = new HashSet<>(names);
            // Files still held in the cache are not synced to the delegate.
            for (String name : d.listCachedFiles()) {
                sync.remove(name);
            }

            // When every requested name is still cached, for example names {a, b} with both
            // cached, the set ends up empty and the delegate is not synced at all.
            if (sync.size() != 0) {
                sync(d.getDelegate(), sync);
            }
        } else {
            // Without a cache layer every requested name is synced directly on the source.
            sync(this.source, names);
        }

    }

    /**
     * Checks run in order: a RAMDirectory is never wrapped, the REALTIME_FIELDS role and FIELD
     * update granularity always request a cache, and otherwise only a positive flush interval
     * does; with interval 0 and neither condition, dir is returned unchanged.
     */
    private static Directory applyCache(Directory dir, ZoneConfig config, IndexRole role) {
        if (dir instanceof RAMDirectory) {
            return dir;
        } else if (role == IndexRole.REALTIME_FIELDS) {
            return newCacheDirectory(dir, config);
        } else if (config.getUpdateGranularity() == ZoneConfig.UpdateGranularity.FIELD) {
            return newCacheDirectory(dir, config);
        } else {
            return config.getFlushInterval() > 0L ? newCacheDirectory(dir, config) : dir;
        }
    }

    private static Directory newCacheDirectory(Directory dir, ZoneConfig config) {
        int flushCacheSize = config.getFlushCacheSize();
        // Even when a cache was requested, a flush cache size of zero or less returns dir
        // unwrapped; the max segment size becomes the merge-size threshold and the cache size the
        // total cached limit, both in MB.
        return (Directory)(flushCacheSize > 0 ? new BradatoDirectory.CacheDirectory(dir, config.getFlushCacheMaxSegmentSize(), flushCacheSize) : dir);
    }

    public IndexSchema getSchema() {
        return this.core.getSchema();
    }

    /**
     * Accountable directories report their own byte count, and CacheDirectory overrides that to
     * include its delegate; other directories sum file lengths, counting a file that cannot be
     * measured as 0, and any outer failure yields 0 rather than an exception.
     */
    private static long indexSize(Directory dir) {
        try {
            if (dir instanceof Accountable) {
                return ((Accountable)dir).ramBytesUsed();
            } else {
                long size = 0L;
                String[] files = dir.listAll();

                if (files != null) {
                    for (String name : files) {
                        try {
                            size += dir.fileLength(name);
                        } catch (Throwable e) {
                            size += 0L;
                        }
                    }
                }

                return size;
            }
        } catch (Throwable e) {
            return 0L;
        }
    }

    public long indexSize() {
        return indexSize(this.source);
    }

    /**
     * If the latest commit cannot be read, the default version is reported in its place, so
     * callers always get a value.
     */
    public CommitVersion getVersion() {
        try {
            return new CommitVersion(BradatoIndexCommit.getLatest(this));
        } catch (IOException e) {
            return CommitVersion.getDefault();
        }
    }

    /**
     * Every readable segments file is parsed and compared to the given version, and files that
     * disappear between listing and reading are skipped.
     */
    public boolean containsVersion(CommitVersion version) {
        try {
            int count = 0;
            String[] files = this.listAll();

            for (String fileName : files) {
                if (fileName.startsWith("segments")) {
                    try {
                        CommitVersion infos = new CommitVersion(this, fileName);
                        ++count;
                        if (version.compareTo(infos) == 0) {
                            return true;
                        }
                    } catch (FileNotFoundException e) {
                        // segments file vanished; skip it
                    }
                }
            }

            // count only includes segments files that parsed, so a directory with none, such as an
            // empty index, matches exactly the default version.
            if (count == 0) {
                return version.compareTo(CommitVersion.getDefault()) == 0;
            } else {
                return false;
            }
        } catch (IOException e) {
            // A failure listing or reading the directory is reported as not containing the version
            // instead of being thrown.
            return false;
        }
    }

    public String getEngineName() {
        return this.core.getEngineName();
    }

    public ZoneConfig getZone() {
        return this.config;
    }

    public String getZoneName() {
        return this.config.fqn();
    }

    public IndexRole getIndexRole() {
        return this.role;
    }

    public Directory getSource() {
        return this.source;
    }

    public Lock makeLock(String name) {
        return this.source.makeLock(name);
    }

    public boolean isEmpty() throws IOException {
        String[] files = this.source.listAll();
        return files.length == 0;
    }

    public long fileLength(String name) throws IOException {
        return this.source.fileLength(name);
    }

    public String[] listAll() throws IOException {
        return this.source.listAll();
    }

    public void sync(Collection<String> value) throws IOException {
        sync(this.source, value);
    }

    private static void sync(Directory d, Collection<String> value) throws IOException {
        long startTime = System.currentTimeMillis();
        d.sync(value);
        long syncTime = System.currentTimeMillis() - startTime;
        log.debug("FSYNC time: %dms", new Object[]{syncTime});
    }

    public void renameFile(String source, String dest) throws IOException {
        this.source.renameFile(source, dest);
    }

    public IndexInput openInput(String name, IOContext context) throws IOException {
        return this.source.openInput(name, context);
    }

    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        return this.source.createOutput(name, context);
    }

    public void deleteFile(String name) throws IOException {
        this.source.deleteFile(name);
    }

    /**
     * Only a CorruptIndexException is logged as corruption before being rethrown; other
     * IOExceptions pass through without logging.
     */
    public BradatoIndexWriter newIndexWriter(IndexWriterConfig iwc) throws IOException {
        try {
            return new BradatoIndexWriter(this, iwc, this.config);
        } catch (CorruptIndexException e) {
            this.corrupt();
            throw e;
        }
    }

    public void corrupt() {
        log.error(IndexEngineError.CORRUPT_INDEX, "Index at '%s' is corrupt. Use 'aie-exec check' command line tool to check/fix index", new Object[]{this.source});
    }

    /**
     * A failure while closing is logged and swallowed, so callers of close never see an
     * IOException.
     */
    public synchronized void close() {
        try {
            this.source.close();
        } catch (IOException e) {
            log.warn(IndexEngineError.CLOSE_FAILED, e, "Failed to close directory '%s': %s", new Object[]{this.source, e});
        }

    }

    /**
     * Produces the same zone/role/ text as the constructor's log line.
     */
    public String toString() {
        return String.format("%s/%s/", new Object[]{this.getZoneName(), this.role});
    }

    /**
     * NRTCachingDirectory holding small files in memory until they are synced; the int MB limits
     * are widened to the double values its constructor takes.
     */
    private static class CacheDirectory extends NRTCachingDirectory {
        public CacheDirectory(Directory delegate, int maxMergeSizeMB, int maxCachedMB) {
            super(delegate, (double)maxMergeSizeMB, (double)maxCachedMB);
        }

        /**
         * Builds the union of cached and delegate names in a set, so a file present in both places
         * is listed once.
         */
        public String[] listAll() throws IOException {
            Set<String> names = new HashSet<>();
            for (String name : this.listCachedFiles()) {
                names.add(name);
            }

            for (String name : this.getDelegate().listAll()) {
                names.add(name);
            }

            return names.toArray(new String[names.size()]);
        }

        /**
         * Adds the delegate's measured size to the cache's RAM usage, so indexSize on a cached
         * directory covers both memory and the files underneath.
         */
        public long ramBytesUsed() {
            return super.ramBytesUsed() + BradatoDirectory.indexSize(this.getDelegate());
        }
    }
}
