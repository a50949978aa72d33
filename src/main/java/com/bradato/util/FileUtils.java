package com.bradato.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The file helpers of commons-io, plus a few of the platform's own.
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

    /**
     * Makes the directory and its missing parents.
     *
     * @throws IOException if it does not exist afterwards or a file is in the way
     */
    public static void createDirectory(File dir) throws IOException {
        if (dir.isDirectory()) {
            return;
        }
        // mkdirs also returns false when the directory was made meanwhile by someone else; the
        // second test counts that as success. A file in the way fails both tests.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir.getAbsolutePath());
        }
    }

    /**
     * @param withDot whether the extension is returned with its leading dot
     * @return the extension of the last name of the path, or "" when it has none
     */
    public static String getFileExtension(String path, boolean withDot) {
        String name = new File(path).getName();
        // Only the last name of the path is used, so "a.b/c" has no extension and ".bashrc" gives
        // "bashrc".
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return withDot ? name.substring(dot) : name.substring(dot + 1);
    }

    /** @return the file's content read as UTF-8 */
    public static String readFileAsText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Writes the text to the file as UTF-8, replacing what it held. */
    public static void writeFile(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Renames a file, replacing the target if it exists. */
    public static void renameFile(File from, File to) throws IOException {
        // Without ATOMIC_MOVE, a move between file systems may copy and then delete.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
