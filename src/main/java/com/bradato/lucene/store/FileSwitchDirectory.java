/*
 * Routes each file of a Lucene directory to one of two delegates by its extension. Names whose
 * extension is in the given set go to the mmap delegate, and all others go to the base delegate.
 * Locking and sync always go to the mmap delegate, listing always goes to the base delegate, and
 * close closes both.
 */
package com.bradato.lucene.store;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;

/**
 * Same as {@link org.apache.lucene.store.FileSwitchDirectory}, but first delegate is mmap
 */
public class FileSwitchDirectory extends Directory {
    final Directory simple;
    final Directory mmap;
    final Set<String> mmapExt;

    /** Utility method to return a file's extension. */
    public static String getExtension(String name) {
        // Only the last dot counts. For example, "_0.tim" gives "tim", and a name with no dot such
        // as "segments_1" gives "", which is sent to the base delegate unless "" is in the set.
        int i = name.lastIndexOf('.');
        if (i == -1) {
            return "";
        }
        return name.substring(i+1, name.length());
    }

    /** Creates a directory that sends files with the given extensions to the mmap directory
     * and all other files to the base directory.
     */
    public FileSwitchDirectory(Directory mmap, Directory base, Set<String> mmapExt) throws IOException {
        super();
        this.mmap = mmap;
        this.simple = base;
        this.mmapExt = mmapExt;
    }

    protected final void ensureOpen() throws AlreadyClosedException {
        // open state is left to the delegates
    }

    @Override
    public Lock makeLock(String name) {
        // When FileIndexStorage opens the switch, both delegates share one path and one lock
        // factory.
        return mmap.makeLock(name);
    }

    @Override
    public void sync(Collection<String> names) throws IOException {
        // Every name is synced through the mmap delegate, whichever delegate wrote the file.
        mmap.sync(names);
    }

    private Directory getDirectory(String name) {
        String ext = getExtension(name);
        if (mmapExt.contains(ext)) {
            return mmap;
        } else {
            return simple;
        }
    }

    @Override
    public String[] listAll() throws IOException {
        // Only the base delegate is listed. When both delegates sit on one path, as
        // FileIndexStorage opens them, this listing still holds files written by either one.
        return simple.listAll();
    }

    @Override
    public IndexInput openInput(String name, IOContext context) throws IOException {
        return getDirectory(name).openInput(name, context);
    }

    @Override
    public IndexOutput createOutput(String name, IOContext context) throws IOException {
        return getDirectory(name).createOutput(name, context);
    }

    @Override
    public void renameFile(String source, String dest) throws IOException {
        Directory sd = getDirectory(source);
        final Directory dd = getDirectory(dest);
        // A rename must stay within one delegate. For example, "_0.tmp" to "_0.tim" with "tim"
        // mapped crosses delegates and is refused rather than moved.
        if (sd == dd) {
            sd.renameFile(source, dest);
        } else {
            throw new AtomicMoveNotSupportedException(source, dest, "source and dest are in different directories");
        }
    }

    @Override
    public void deleteFile(String name) throws IOException {
        getDirectory(name).deleteFile(name);
    }

    @Override
    public long fileLength(String name) throws IOException {
        return getDirectory(name).fileLength(name);
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally makes sure the base delegate is closed even if closing the mmap delegate
            // throws.
            mmap.close();
        } finally {
            simple.close();
        }
    }
}
