package com.bradato.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stream, zip, URI, host and operating-system helpers.
 */
public final class IOUtils {

    private static final BradatoLogger log = BradatoLogger.getLogger(IOUtils.class);

    /** A scheme of two or more letters; a single letter is a Windows drive, not a scheme. */
    private static final Pattern URI_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]+:.*");

    private static final int BUFFER_SIZE = 8192;

    private IOUtils() {
    }

    /**
     * Writes content to a stream that it is given.
     */
    public interface OutputStreamConsumer {
        void write(OutputStream out) throws IOException;
    }

    /** Closes quietly; a null is ignored and a failure is logged at debug level. */
    public static void close(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // Close failures are swallowed so that cleanup in finally blocks never hides the
                // first exception.
                log.debug(e, "Close failed: %s", c);
            }
        }
    }

    /** Closes; a null is ignored and a failure is logged as a warning naming the object. */
    public static void close(AutoCloseable c, BradatoLogger logger, String name) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                logger.warn(com.bradato.sdk.error.PlatformError.RESOURCE_CLOSE_ERROR, e, "Failed to close %s", name);
            }
        }
    }

    /** Copies the input to the output and closes neither. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return copyStream(in, out, false);
    }

    /**
     * @param close whether to close both streams when done
     * @return the number of bytes copied
     */
    public static long copyStream(InputStream in, OutputStream out, boolean close) throws IOException {
        // Reads until end of stream. The total is a long, so more than 2 GB can be counted.
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
            }
            // Flushing makes a buffered output hold everything before the method returns or closes
            // it.
            out.flush();
            return total;
        } finally {
            // With close set, both streams are closed even when the copy throws.
            if (close) {
                close(in);
                close(out);
            }
        }
    }

    /**
     * The whole stream is held in memory. The stream is not closed.
     */
    public static byte[] readAsBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out, false);
        return out.toByteArray();
    }

    /** Reads the stream to its end as UTF-8 text. */
    public static String readAsText(InputStream in) throws IOException {
        // The stream is left open. Malformed UTF-8 bytes become replacement characters rather than
        // an error.
        return readAsText(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static String readAsText(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[BUFFER_SIZE];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /** @return the text as UTF-8 bytes */
    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** @return the UTF-8 bytes as text */
    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Writes the text to the stream as UTF-8, leaving the stream open. */
    public static void write(String text, OutputStream out) throws IOException {
        out.write(getBytes(text));
        out.flush();
    }

    /**
     * @return a stream of what the consumer writes
     */
    public static InputStream toInputStream(OutputStreamConsumer consumer) throws IOException {
        // The consumer runs to its end and all its output is held in memory before the stream is
        // returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        consumer.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** Opens a reader on a URI; a URI without a scheme is a local file path. */
    public static Reader openReader(URI uri, String charset) throws IOException {
        // A relative URI's path is opened as a file relative to the working directory. The caller
        // closes the reader, which closes the stream.
        InputStream in = uri.isAbsolute() ? uri.toURL().openStream() : new FileInputStream(uri.getPath());
        return new InputStreamReader(in, charset);
    }

    /**
     * Turns a location into a URI: a text with a scheme (file:, http:, zoo: ...) is taken as a
     * URI, anything else as a file path, made absolute.
     */
    public static URI toUri(String location) {
        if (URI_SCHEME.matcher(location).matches()) {
            // Backslashes and blanks are rewritten so Windows-style locations such as file:C:\my
            // dir parse. Any other illegal character makes URI.create throw
            // IllegalArgumentException.
            return URI.create(location.replace('\\', '/').replace(" ", "%20"));
        }
        // A relative path is resolved against the working directory.
        return new File(location).getAbsoluteFile().toURI();
    }

    /**
     * @return an output stream onto a new entry dir/name of the zip; closing it closes the entry,
     *         not the zip
     */
    public static OutputStream getZipOutputStream(final ZipOutputStream zip, String dir, String name) throws IOException {
        // Starting an entry closes any entry still open in the zip, so only one of these streams
        // can be written at a time.
        zip.putNextEntry(new ZipEntry(entryName(dir, name)));
        return new FilterOutputStream(zip) {
            private boolean closed;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Passes whole arrays through; FilterOutputStream would otherwise write them one
                // byte at a time.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // A second close is a no-op, so it cannot close a later entry. super.close is not
                // called, because that would close the zip itself.
                if (!closed) {
                    closed = true;
                    flush();
                    zip.closeEntry();
                }
            }
        };
    }

    /**
     * @return a UTF-8 writer onto a new entry dir/name of the zip; closing it closes the entry,
     *         not the zip
     */
    public static Writer getZipWriter(ZipOutputStream zip, String dir, String name) throws IOException {
        return new OutputStreamWriter(getZipOutputStream(zip, dir, name), StandardCharsets.UTF_8);
    }

    /**
     * Adds the files under a directory that the filter accepts to the zip, below the given path;
     * sub-directories are always walked.
     */
    public static void zipDir(ZipOutputStream zip, String path, File dir, FileFilter filter) throws IOException {
        // A null listing, for a non-directory or an I/O error, adds nothing and raises nothing.
        // Entry order follows listFiles and is unspecified.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = entryName(path, f.getName());
            // Directories get no entry of their own, so an empty directory leaves no trace in the
            // zip.
            if (f.isDirectory()) {
                zipDir(zip, name, f, filter);
            } else if (filter == null || filter.accept(f)) {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(f)) {
                    // The zip must stay open for later entries. The entry is closed even when the
                    // copy fails.
                    copyStream(in, zip, false);
                } finally {
                    zip.closeEntry();
                }
            }
        }
    }

    private static String entryName(String dir, String name) {
        if (dir == null || dir.isEmpty()) {
            return name;
        }
        // ("a", "b") and ("a/", "b") both give "a/b". A null or empty dir gives "b".
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    /**
     * @param tries how many times to try binding the port, a second apart
     * @return true if the port could not be bound on any try
     */
    public static boolean isPortInUse(int port, int tries) {
        // With tries of zero or less no bind is tried, and the port is reported as in use.
        for (int i = 0; i < tries; i++) {
            try (ServerSocket socket = new ServerSocket()) {
                // Reuse must be set before binding so that a port left in TIME_WAIT does not count
                // as in use.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
                return false;
            } catch (IOException e) {
                log.debug("Port %d is in use (try %d of %d)", port, i + 1, tries);
            }
            if (i + 1 < tries) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored. Retrying stops, and the port is reported as
                    // in use.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return true;
    }

    /** @return the IP address of this host, or 127.0.0.1 when it can not be resolved */
    public static String getIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * @return the host name, or this machine's name when the host is null, blank or localhost
     */
    public static String localizedHost(String host) {
        if (host != null && !host.trim().isEmpty() && !host.equalsIgnoreCase("localhost")) {
            return host;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /** @return the id of this process */
    public static int getPID() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        try {
            // Takes the digits before '@' in a name such as 1234@host. Returns -1 when they are
            // not a number.
            return Integer.parseInt(at > 0 ? name.substring(0, at) : name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** @return windows, mac, linux, solaris or unix */
    public static String getOSFamily() {
        // A missing os.name reads as empty and gives "unix".
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        } else if (os.contains("mac") || os.contains("darwin")) {
            return "mac";
        } else if (os.contains("linux")) {
            return "linux";
        } else if (os.contains("sunos") || os.contains("solaris")) {
            return "solaris";
        }
        return "unix";
    }

    /** @return the file extension of executables on this system: .exe on Windows, else none */
    public static String getBinaryExtension() {
        return "windows".equals(getOSFamily()) ? ".exe" : "";
    }
}
