/*
 * Places each index's Lucene files and transaction logs under a root directory on the local disk,
 * and opens Lucene directories over them. Paths are built in layers: first the root or a default
 * data directory, then "index" or "index-<name>", then the replica's partition name, then zone and
 * role. Transaction storage and the legacy-layout upgrade both reuse the replica level. When
 * memory mapping is on, opened directories send the file extensions picked by the mmap flags to an
 * MMapDirectory and all other files to a plain file-system directory on the same path. listFiles
 * walks an index directory recursively and reports size, type, owner and POSIX access for each
 * entry it can read.
 */
package com.bradato.lucene.store;

import com.bradato.admin.api.IndexEngineStatus;
import com.bradato.admin.api.IndexFileStatus;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.IndexRole;
import com.bradato.platform.engine.EngineDef;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.service.Platform;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * Index storage based on the local file system. Memory mapping is enabled by default in {@link Platform.Mode#Unclustered}.
 */
public class FileIndexStorage extends IndexStorage {
    /** The path inside the root directory where the indexes are stored. */
    private static final String INDEX_DIR = "index";

    /**
     * Null until setPath is called. In that case getRootDirectory falls back to
     * getDefaultDataDirectory, which is evaluated again on every call.
     */
    private File root;
    /**
     * Decides both the disk cache type that addStatus reports and whether openFSDirectory wraps
     * the directory in a FileSwitchDirectory. A change only affects directories opened after it.
     */
    private boolean mmap = false;
    /**
     * Handed to each MMapDirectory when it is opened. It defaults to whether Lucene reports
     * unmapping as supported.
     */
    private boolean unmap = MMapDirectory.UNMAP_SUPPORTED;

    // memory mapped configuration.
    private boolean mmapTermIndex = true;
    private boolean mmapNorms = true;
    private boolean mmapDocValues = true;
    private boolean mmapStoredFields = true;
    private boolean mmapLiveDocs = true;
    private boolean mmapTermVectors = true;

    /** Constructor that uses the default {@link Platform.Mode}. */
    public FileIndexStorage() {
        // The platform mode is read once here, so the mmap default is fixed at construction and
        // only setMmap changes it later.
        this(Platform.instance.mode());
    }

    /** Constructor that allows the {@link Platform.Mode} to be specified. */
    public FileIndexStorage(final Platform.Mode mode) {
        // Only the Unclustered mode turns mapping on; every other mode starts with plain
        // file-system directories.
        this.mmap = mode == Platform.Mode.Unclustered;
    }


    public boolean isMmapTermIndex() {
        return mmapTermIndex;
    }

    public void setMmapTermIndex(boolean value) {
        this.mmapTermIndex = value;
    }

    public boolean isMmapNorms() {
        return mmapNorms;
    }

    public void setMmapNorms(boolean value) {
        this.mmapNorms = value;
    }

    public boolean isMmapDocValues() {
        return mmapDocValues;
    }

    public void setMmapDocValues(boolean value) {
        this.mmapDocValues = value;
    }

    public boolean isMmapStoredFields() {
        return mmapStoredFields;
    }

    public void setMmapStoredFields(boolean value) {
        this.mmapStoredFields = value;
    }

    public boolean isMmapTermVectors() {
        return mmapTermVectors;
    }

    public void setMmapTermVectors(boolean value) {
        this.mmapTermVectors = value;
    }

    public boolean isMmapLiveDocs() {
        return mmapLiveDocs;
    }

    public void setMmapLiveDocs(boolean value) {
        this.mmapLiveDocs = value;
    }

    @Override
    public TransactionStorage openTransactionStorage(final EngineDef replica, final String ...path) {
        // Logs live in the replica directory, with any non-null path segments appended as
        // subfolders by FileTransactionStorage.
        return new FileTransactionStorage(getReplicaDirectory(replica), path);
    }

    @Override
    public void addStatus(final IndexEngineStatus status) {
        // Reports "mmap" or "fs" from the current flag, not from the type of any directory that is
        // already open.
        if (mmap) {
            status.setDiskCacheType("mmap");
        }
        else {
            status.setDiskCacheType("fs");
        }
    }


    /**
     * @return the root directory for all index data.
     */
    public File getPath() {
        return root;
    }

    /**
     * Sets the root directory for all index data.
     */
    public void setPath(final File value) {
        this.root = value;
    }

    public boolean isMmap() {
        return mmap;
    }

    public void setMmap(final boolean mmap) {
        this.mmap = mmap;
    }


    public boolean isUnmap() {
        return unmap;
    }

    public void setUnmap(final boolean unmap) {
        this.unmap = unmap;
    }

    private void initializeDirectory(final File path) throws IOException {
        // Runs before every open so Lucene is given an existing folder; an existing directory is
        // left untouched.
        if (!path.isDirectory()) {
            log.debug("Creating Directory: %s", path);
            FileUtils.createDirectory(path);
        }
    }

    /**
     * @return the test index directory or the project's data directory
     */
    public static File getDefaultDataDirectory() {
        //test harness can set a different path for the index data dir
        final String testIndexDir = PsbProperties.getProperty("test.index.dir", (String)null);

        // A non-null test.index.dir property wins over the project location, so a harness that
        // sets it to a temporary folder keeps all index data there.
        if (testIndexDir != null) {
            return new File(testIndexDir);
        }

        // Otherwise data goes into a "data" folder under the project path from Resources.
        final File project = new File(Resources.getProject());
        return new File(project, "data");
    }

    /**
     * @return the root directory for all index data.
     */
    public File getRootDirectory() {
        return root == null
                ? getDefaultDataDirectory()
                : root;
    }

    /**
     * Gets the directory holding the data of the given index.
     */
    private File getIndexDirectory(final String index) {
        // The default name maps to plain "index" and any other name to a suffixed folder. For
        // example, null or "index" gives <root>/index, and "orders" gives <root>/index-orders.
        if (index == null || INDEX_DIR.equals(index)) {
            return new File(getRootDirectory(), INDEX_DIR);
        }
        else {
            return new File(getRootDirectory(), INDEX_DIR + "-" + index);
        }
    }

    @Override
    public void upgrade(final EngineDef replica) {
        // Only replicas whose mode is an indexer have a legacy writer folder to move.
        if (replica.getMode().indexer) {
            upgrade(replica, "writer-0-part" + replica.getPartition());

            // Partition 0 also tries the older unpartitioned "writer-0" folder. Because upgrade
            // skips when the destination exists, "writer-0" stays in place if "writer-0-part0" was
            // already moved above.
            if (replica.getPartition() == 0) {
                upgrade(replica, "writer-0");
            }
        }
    }

    private void upgrade(final EngineDef replica, final String writerName) {
        // The move happens only when the old folder exists and the new one does not, so existing
        // data is never overwritten and a second run changes nothing. A failed rename is passed
        // over without a log entry.
        final File src = new File(getIndexDirectory(replica.getIndexName()), writerName);
        final File dest = getReplicaDirectory(replica);

        // Move old structure to new structure
        if (src.isDirectory() && !dest.exists() && src.renameTo(dest)) {
            log.info("Moved index directory [%s] -> [%s]", src, dest);
        }

    }

    public File getReplicaDirectory(final EngineDef replica) {
        // Each replica gets its own folder, named by its partition name, inside the index folder:
        // <root>/index-<name>/<partition name>.
        return new File(getIndexDirectory(replica.getIndexName()), replica.getPartitionName());
    }

    protected File getIndexDirectory(final EngineDef replica, final String zone, final IndexRole role) {
        // Builds <replica dir>/<zone>/<role path>, which is the folder openIndexDirectory creates
        // and opens.
        File path = getReplicaDirectory(replica);
        path = new File(path, zone);
        return new File(path, role.getPath());
    }

    @Override
    public Directory openIndexDirectory(final EngineDef replica, final String zone, final IndexRole role) throws BradatoIOException {
        final File path = getIndexDirectory(replica, zone, role);
        log.info("Initializing Directory: " + path);
        final Directory dir;

        try {
            initializeDirectory(path);
            // Each open gets its own SingleInstanceLockFactory, so Lucene locks are enforced only
            // among users of this one Directory instance inside this JVM.
            dir = openFSDirectory(path, new SingleInstanceLockFactory());
        }
        catch (final Exception ex) {
            // Any failure, whether from creating the folder or from Lucene, is rethrown as
            // OPEN_FAILED with the path and Lucene's message.
            throw new BradatoIOException(IndexEngineError.OPEN_FAILED, ex, "Failed to open directory at %s: %s", path, LuceneUtils.getMessage(ex));
        }

        return dir;
    }

    public Set<String> mmapExtensions() {
        // A new set is built from the current flags on every call, so toggling a flag later does
        // not change directories that are already open. With every flag on, the set holds 14
        // extensions.
        final Set<String> ext = new HashSet<>();

        if (mmapTermIndex) {
            ext.add("tim");
            ext.add("tip");
            ext.add("doc");
            ext.add("pos");
            ext.add("pay");
        }

        if (mmapNorms) {
            ext.add("nvd");
            ext.add("nvm");
        }

        if (mmapDocValues) {
            ext.add("dvd");
            ext.add("dvm");
        }

        if (mmapStoredFields) {
            ext.add("fdx");
            ext.add("fdt");
        }

        if (mmapTermVectors) {
            ext.add("tvx");
            ext.add("tvd");
        }

        if (mmapLiveDocs) {
            ext.add("liv");
        }

        return ext;
    }

    protected Directory openFSDirectory(final File path, final LockFactory lockFactory) throws IOException {
        if (mmap) {
            // Both delegates are opened on the same path with the same lock factory, so the switch
            // only decides which class reads or writes each file. Files whose extension is outside
            // mmapExtensions go to openDefaultDirectory.
            final Directory mmapDir = openMmapDirectory(path, lockFactory);
            final Directory defaultDir = openDefaultDirectory(path, lockFactory);
            return new FileSwitchDirectory(mmapDir, defaultDir, mmapExtensions());
        } else {
            return openDefaultDirectory(path, lockFactory);
        }
    }

    protected Directory openMmapDirectory(final File path, final LockFactory lockFactory) throws IOException {
        final MMapDirectory d = new MMapDirectory(path.toPath(), lockFactory);
        // Whether Lucene releases mapped buffers when inputs close follows the unmap flag.
        d.setUseUnmap(unmap);
        return d;
    }

    /**
     * Subclasses can override this to change the non-mapped delegate. By default it uses the
     * OS-dependent choice in openDirectory.
     */
    protected Directory openDefaultDirectory(final File path, final LockFactory lockFactory) throws IOException {
        return openDirectory(path, lockFactory);
    }

    /** Utility method to return the default open file directory. */
    public static Directory openDirectory(final File path) throws IOException {
        return openDirectory(path, new SingleInstanceLockFactory());
    }

    public static Directory openDirectory(final File path, final LockFactory lockFactory) throws IOException {
        // SimpleFSDirectory on windows, NIOFSDirectory on other OSes
        if (IOUtils.getOSFamily().equals("windows")) {
            return new SimpleFSDirectory(path.toPath(), lockFactory);
        } else {
            return new NIOFSDirectory(path.toPath(), lockFactory);
        }
    }

    @Override
    public IndexFileStatus[] listFiles(final String indexName) {
        final ArrayList<IndexFileStatus> out = new ArrayList<>();
        // A missing index folder yields an empty array. Otherwise the folder itself comes first,
        // followed by its contents in depth-first order.
        listFiles(out, getIndexDirectory(indexName).toPath());
        return out.toArray(IndexFileStatus.EMPTY_ARRAY);
    }

    private void listFiles(final List<IndexFileStatus> out, final Path path) {
        // An IOException while reading this path's size or attributes drops the entry. One thrown
        // while listing its children keeps the entry but skips its contents. In both cases the
        // caller's walk goes on with the next sibling.
        try {
            // Paths that vanished or never existed add nothing.
            if (Files.exists(path)) {
                final IndexFileStatus s = new IndexFileStatus();
                s.setPath(path.toUri().toString());

                // If size or type cannot be read, the code falls back to size 0 and to treating
                // the entry as a file.
                try {
                    s.setSize(Files.size(path));
                }
                catch (final UnsupportedOperationException e) {
                    s.setSize(0);
                }

                try {
                    s.setDirectory(Files.isDirectory(path));
                }
                catch (final UnsupportedOperationException e) {
                    s.setDirectory(false);
                }

                try {
                    // On file systems without POSIX attributes this throws
                    // UnsupportedOperationException. The owner, group and access fields then stay
                    // unset, but the entry is still added.
                    final PosixFileAttributes a = Files.readAttributes(path, PosixFileAttributes.class);
                    s.setUser(a.owner().getName());
                    s.setGroup(a.group().getName());
                    s.setUserAccess(getPermission(a
                                                  , PosixFilePermission.OWNER_READ
                                                  , PosixFilePermission.OWNER_WRITE
                                                  , PosixFilePermission.OWNER_EXECUTE));
                    s.setGroupAccess(getPermission(a
                                                  , PosixFilePermission.GROUP_READ
                                                  , PosixFilePermission.GROUP_WRITE
                                                  , PosixFilePermission.GROUP_EXECUTE));
                    s.setOtherAccess(getPermission(a
                                                  , PosixFilePermission.OTHERS_READ
                                                  , PosixFilePermission.OTHERS_WRITE
                                                  , PosixFilePermission.OTHERS_EXECUTE));
                }
                catch (final UnsupportedOperationException e) {
                    // ignore...
                }


                out.add(s);

                // Children go through this same method, so each nested file or folder is added
                // after its parent.
                if (s.isDirectory()) {
                    // try-with-resources closes the directory stream even if the loop throws.
                    try (final Stream<Path> children = Files.list(path)) {
                        final Iterator<Path> iter = children.iterator();
                        while (iter.hasNext()) {
                            listFiles(out, iter.next());
                        }
                    }
                }
            }
        }
        catch (final IOException e) {
            // ignore
        }

    }

    private IndexFileStatus.Permission getPermission(final PosixFileAttributes a, final PosixFilePermission read, final PosixFilePermission write, final PosixFilePermission execute) {
        // Each of the three flags is tested on its own, and their combination picks the enum
        // value. For example, rw- gives RW and -wx gives WX.
        final boolean r = a.permissions().contains(read);
        final boolean w = a.permissions().contains(write);
        final boolean x = a.permissions().contains(execute);

        if (r && w && x) {
            return IndexFileStatus.Permission.RWX;
        }
        else if (r && w) {
            return IndexFileStatus.Permission.RW;
        }
        else if (r && x) {
            return IndexFileStatus.Permission.RX;
        }
        else if (w && x) {
            return IndexFileStatus.Permission.WX;
        }
        else if (r) {
            return IndexFileStatus.Permission.R;
        }
        else if (w) {
            return IndexFileStatus.Permission.W;
        }
        else if (x) {
            return IndexFileStatus.Permission.X;
        }

        // When that class has no permission at all, the result is null rather than an enum value.
        return null;
    }

}
