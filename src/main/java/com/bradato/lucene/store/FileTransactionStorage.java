/*
 * Stores transaction logs as plain files in a single folder, built from a base path plus optional
 * subfolders. Logs are written through a buffered output that counts its position and is opened
 * for create or append. They are read back with random access through a read-only
 * RandomAccessFile. list returns the name and length of each file whose name starts with a prefix.
 * The folder is created on the first create or append, so list, exists and ramBytesUsed report
 * nothing while it is missing.
 */
package com.bradato.lucene.store;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Transaction log storage based on the local file system.
 */
public class FileTransactionStorage extends TransactionStorage {
    private final File basePath;

    /**
     * Open storage for the given data directory.
     */
    public FileTransactionStorage(final String basePath) {
        this(new File(basePath));
    }

    /**
     * Open storage for the given data directory.
     */
    public FileTransactionStorage(final File basePath) {
        super();
        this.basePath = basePath;
    }

    /**
     * Open storage for the given data directory and sub path.
     */
    public FileTransactionStorage(final File basePath, final String ...path) {
        super();
        this.basePath = join(basePath, path);
    }

    @Override
    public long ramBytesUsed() {
        // Sums the on-disk lengths of the entries directly in the folder. A missing folder makes
        // listFiles return null, and the result is then 0.
        long size = 0;
        final File[] logs = basePath.listFiles();

        if (logs != null) {
            for (final File log : logs) {
                size += log.length();
            }
        }

        return size;
    }

    private static File join(final File root, final String ...path) {
        File result = root;

        // Null segments are skipped, so join(root, "a", null, "b") gives root/a/b and an empty
        // array gives root itself.
        for (final String p : path) {
            result = p != null
                     ? new File(result, p)
                     : result;
        }

        return result;
    }

    @Override
    public Checkpoint[] list(final String prefix) throws IOException {
        if (basePath.isDirectory()) {
            // A null prefix passes a null filter, and listFiles then returns every entry.
            final LogFilter filter = prefix != null ? new LogFilter(prefix) : null;
            final File[] logs = basePath.listFiles(filter);

            // Checkpoints keep the order listFiles returns, which this code does not sort.
            if (logs != null && logs.length != 0) {
                final Checkpoint[] result = new Checkpoint[logs.length];

                for (int i = 0; i < logs.length; i++) {
                    result[i] = new Checkpoint(logs[i].getName(), logs[i].length());
                }

                return result;
            }
        }

        return new Checkpoint[0];
    }

    @Override
    public void remove(final String name) throws IOException {
        final File path = new File(basePath, name);

        // Deleting a file that is already absent is not an error; only a failed delete of a file
        // that still exists throws.
        if (path.delete()) {
            return;
        }

        if (path.exists()) {
            throw new IOException("Failed to delete: " + path);
        }
    }



    @Override
    public FileOutput create(final String name) throws IOException {
        // The folder is made on demand. Opening the stream then creates or truncates the file,
        // whereas append opens it at its end.
        basePath.mkdirs();
        return new FileOutput(new File(basePath, name), false);
    }

    @Override
    public FileOutput append(final String name) throws IOException {
        basePath.mkdirs();
        return new FileOutput(new File(basePath, name), true);
    }

    /**
     * {@link TransactionOutput} implementation for {@link FileTransactionStorage}.
     */
    protected static class FileOutput extends TransactionOutput {
        private final OutputStream out;
        private long pos = 0;

        public FileOutput(final File path, final boolean append) throws IOException {
            out = new BufferedOutputStream(new FileOutputStream(path, append));
            // In append mode the position starts at the existing length, so getPos reports offsets
            // within the whole file. For example, appending 10 bytes to a 100-byte log leaves
            // getPos at 110.
            pos = append
                  ? path.length()
                  : 0;
        }

        @Override
        public void sync() throws IOException {
            // Pushes the buffered bytes down to the file stream.
            out.flush();
        }

        @Override
        public long getPos() {
            return pos;
        }

        @Override
        public void write(final int value) throws IOException {
            out.write(value);
            // pos counts bytes handed to the buffer, whether or not they have reached the file
            // yet.
            pos += 1;
        }

        @Override
        public void write(final byte[] buffer, final int offset, final int length) throws IOException {
            out.write(buffer, offset, length);
            pos += length;
        }

        @Override
        public void close() throws IOException {
            out.close();
        }
    }


    @Override
    public FileInput open(final String name) throws IOException {
        return new FileInput(new File(basePath, name));
    }

    @Override
    public boolean exists(String name) throws IOException {
        return new File(basePath, name).exists();
    }

    /**
     * {@link TransactionInput} implementation for {@link FileTransactionStorage}.
     */
    protected class FileInput extends TransactionInput {
        private final File path;
        private final RandomAccessFile raf;

        public FileInput(final File path) throws IOException {
            super();
            this.path = path;
            // Opened read-only, so a missing file fails here with an exception.
            this.raf = new RandomAccessFile(path, "r");
        }

        @Override
        public long getPos() throws IOException {
            return raf.getFilePointer();
        }

        @Override
        protected void seekInternal(final long pos) throws IOException {
            raf.seek(pos);
        }

        @Override
        protected void readBytes(final byte[] buffer, final int offset, final int length) throws IOException {
            // readFully blocks until length bytes are read and throws EOFException if the file
            // ends first.
            raf.readFully(buffer, offset, length);
        }

        @Override
        protected int readUnsignedShort() throws IOException {
            // RandomAccessFile reads multi-byte values in big-endian order.
            return raf.readUnsignedShort();
        }

        @Override
        protected int readInt() throws IOException {
            return raf.readInt();
        }

        @Override
        protected byte readByte() throws IOException {
            return raf.readByte();
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }

        @Override
        public String toString() {
            return path.toURI().toString();
        }
    }

    private static final class LogFilter implements FileFilter {
        private final String baseName;

        public LogFilter(final String baseName) {
            this.baseName = baseName;
        }

        @Override
        public boolean accept(final File path) {
            // A plain prefix match on the file name, so the prefix "tx" accepts both "tx-1" and
            // "txn".
            return path.getName().startsWith(baseName);
        }
    }

}
