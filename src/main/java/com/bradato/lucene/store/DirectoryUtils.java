/*
 * Static helpers over Lucene directories: deleting every file, moving a file between directories,
 * computing a file's MD5 as lowercase hex, and copying a file through a reusable byte buffer. A
 * move first tries a filesystem rename when both sides are FSDirectory and otherwise, or on
 * failure, copies then deletes the source. Reads and copies proceed in chunks of at most the
 * buffer length.
 */
package com.bradato.lucene.store;

import com.bradato.sdk.error.ReplicationError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * Utility methods related to working with Lucene Index.
 */
public final class DirectoryUtils {
    /**
     * Logs under the BradatoDirectory logger, not under this class.
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoDirectory.class);
    /**
     * Chunk size used for MD5 reads and for the default copy buffer.
     */
    public static final int BUFFER_SIZE = 1024;
    /**
     * Lookup from a 4-bit nibble value 0 to 15 to its lowercase hex digit.
     */
    private static final char[] HEX = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private DirectoryUtils() {
    }

    /**
     * Deletes each listed name in turn; a failed delete stops the loop and leaves later files in
     * place.
     */
    public static void clear(Directory source) throws IOException {
        for (String name : source.listAll()) {
            source.deleteFile(name);
        }

    }

    public static void move(Directory source, Directory dest, String sourceName, String destName) throws IOException {
        if (source instanceof FSDirectory && dest instanceof FSDirectory) {
            Path sourceFile = ((FSDirectory)source).getDirectory().resolve(sourceName);
            Path destFile = ((FSDirectory)dest).getDirectory().resolve(destName);

            try {
                // A successful rename replaces any existing destination file and skips the copy
                // fallback.
                Files.move(sourceFile, destFile, StandardCopyOption.REPLACE_EXISTING);
                return;
            } catch (IOException e) {
                log.warn(ReplicationError.COMMIT_ERROR, e, "Failed to move %s to %s, will attempt block copy...", new Object[]{sourceFile, destFile});
            }
        }

        // Fallback path: the copy must succeed before the source is deleted, so a failed copy
        // leaves the source file intact.
        dest.copyFrom(source, sourceName, destName, IOContext.READONCE);
        source.deleteFile(sourceName);
    }

    public static String md5(Directory source, String name) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            IndexInput input = source.openInput(name, IOContext.READONCE);

            try {
                byte[] buffer = new byte[BUFFER_SIZE];

                int amount;
                // Reads at most buffer.length bytes per pass; for a 2500-byte file the passes read
                // 1024, 1024 and 452 bytes.
                for(long remaining = input.length(); remaining > 0L; remaining -= amount) {
                    amount = (int)Math.min(remaining, buffer.length);
                    input.readBytes(buffer, 0, amount, false);
                    digest.update(buffer, 0, amount);
                }
            } finally {
                input.close();
            }

            byte[] d = digest.digest();
            StringBuilder s = new StringBuilder(d.length * 2);

            for(int i = 0; i < d.length; ++i) {
                // The mask removes the sign extension from the shift; byte 0xA3 is -93, -93 >> 4
                // is -6, and -6 & 15 is 10, giving 'a', then 0xA3 & 15 gives '3'.
                s.append(HEX[d[i] >> 4 & 15]);
                s.append(HEX[d[i] & 15]);
            }

            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("MD5 not available", e);
        }
    }

    public static void copy(Directory source, Directory dest, String name) throws IOException {
        copy(source, dest, name, new byte[BUFFER_SIZE]);
    }

    /**
     * The destination file takes the same name as the source; the output is closed before the
     * input, and both are closed even when a read or write fails.
     */
    public static void copy(Directory source, Directory dest, String name, byte[] buffer) throws IOException {
        IndexInput input = source.openInput(name, IOContext.READONCE);

        try {
            IndexOutput output = dest.createOutput(name, IOContext.DEFAULT);

            try {
                long length = input.length();

                int amount;
                for(long bytes = 0L; bytes < length; bytes += (long)amount) {
                    // The last chunk is cut to the bytes remaining, so a file of exactly 0 bytes
                    // writes nothing and a 1024-byte file writes one full chunk.
                    amount = bytes + (long)buffer.length > length ? (int)(length - bytes) : buffer.length;
                    input.readBytes(buffer, 0, amount);
                    output.writeBytes(buffer, amount);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }

    }
}
