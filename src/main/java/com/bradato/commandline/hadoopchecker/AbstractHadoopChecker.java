/*
 * Base for command-line checkers that run a check sequence and turn its outcome into an exit code.
 * runTest calls the subclass's internalRun and maps any exception to 1. testHDFS checks a Hadoop
 * filesystem step by step in a uniquely named scratch directory: directory create, file create
 * with a requested replication, append, replication check, read-back comparison, then delete and a
 * check that the file is gone. When printMsgs is set, each step prints a coloured OK line; an
 * IOException in a step prints FAILED for that step and every later printed step. The scratch
 * directory is removed in a finally block whatever the outcome.
 */
package com.bradato.commandline.hadoopchecker;

import com.bradato.commandline.AbstractHadoopCommand;
import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.HadoopCheckerError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.fusesource.jansi.Ansi;

public abstract class AbstractHadoopChecker extends AbstractHadoopCommand {
    /** The logger for this class */
    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    public Map<String, String> msgsMap = new LinkedHashMap<>();

    /**
     * Labels padded with tabs so the status lines up in one column; each ends in "[" which the
     * print methods close with the status and "]".
     */
    protected static final String hdfsMsg = "Checking HDFS .............";
    protected static final String connectHdfsMsg = "Checking HDFS connection   \t\t[";
    protected static final String hdfsDirMsg = "Checking HDFS directory create\t\t[";
    protected static final String createFileMsg = "Checking HDFS file create\t   \t[";
    protected static final String appendFileMsg = "Checking HDFS file append\t   \t[";
    protected static final String replicationMsg = "Checking HDFS replication\t   \t[";
    protected static final String readFileMsg = "Checking HDFS file read\t   \t\t[";

    protected static final String hbaseMsg = "Checking HBase .............";

    protected static final String namespaceMsg = "Checking HBase Namespace create  \t[";
    protected static final String tableMsg = "Checking HBase Table create   \t\t[";

    public static final String sliderMsg = "Checking Slider .............";
    public static final String sliderDirMsg = "Checking Slider directory create   \t\t[";
    public static final String sliderListMsg = "Checking Slider list   \t\t\t[";
    public static final String sliderUserMsg = "Checking Slider validate user \t\t[";
    public static final String sliderHdfsMsg = "Checking Slider read and write to HDFS  [";

    public static final String successMsg = "OK";
    public static final String failedMsg = "FAILED";

    protected static final String endMsg = "]";

    /**
     * Returns 0 only when internalRun finishes normally; a BradatoException is logged as is, and
     * anything else, Errors included, is logged as an unknown error, both giving 1.
     */
    @Override
    public int runTest() {
        try {
            internalRun();
        } catch (final BradatoException e) {
            log.error(e);
            return 1;
        } catch (final Throwable e) {
            log.error(HadoopCheckerError.UNKNOWN_ERROR, e, "Unexpected error encountered");
            return 1;
        }

        return 0;
    }

    protected abstract void internalRun() throws BradatoException;

    /**
     * Each step runs only after the previous one succeeded, and the first failure is thrown as a
     * BradatoException. File deletion has no printed label.
     */
    protected void testHDFS(final FileSystem fs, final int replication, final boolean printMsgs) throws BradatoException {
        log.info("Testing filesystem with replication factor %d", replication);
        // Two random UUIDs make the contents unique per run, so only data written and appended now
        // can pass the read comparison.
        final String firstContents = String.format("This is a test file. Random UUID: %s", UUID.randomUUID().toString());
        final String appendContents = String.format(" This is appended. %s <- Second random UUID.", UUID.randomUUID().toString());
        final String finalContents = firstContents + appendContents;
        // Create a directory in the bradato home
        final Path root = new Path(HadoopUtils.instance.getBradatoHome(), "HdfsChecker-" + UUID.randomUUID().toString());
        try {
            log.info("Initializing test directory: %s", root);
            try {
                HadoopUtils.instance.mkdirs(fs, root);
            } catch (final BradatoException ex) {
                // mkdirs reports failure as a BradatoException, so this step and every later
                // printed step are marked FAILED before rethrowing.
                if (printMsgs) {
                    printFailureMsg(hdfsDirMsg, createFileMsg, appendFileMsg, replicationMsg, readFileMsg);
                }
                throw ex;
            }
            log.info("Successfully created directory: %s", root);
            if (printMsgs) {
                printSuccessMsg(hdfsDirMsg);
            }

            // Write to a file
            final Path testFile = new Path(root, "testfile.txt");
            log.info("Creating file: %s", testFile);
            try {
                // The file is created with the requested replication, which the replication step
                // reads back.
                final OutputStream out = fs.create(testFile, (short) replication);
                try {
                    IOUtils.write(firstContents, out);
                } finally {
                    // Closed in finally so the stream is released even when the write fails; an
                    // IOException from either is handled by the catch below.
                    out.close();
                }
            } catch (final IOException e) {
                if (printMsgs) {
                    // This step and all later ones are marked FAILED so every printed label gets a
                    // status.
                    printFailureMsg(createFileMsg, appendFileMsg, replicationMsg, readFileMsg);
                }
                throw new BradatoException(HadoopCheckerError.IO_ERROR, e, "Failed to create file: %s", testFile);
            }
            log.info("Successfully created file");
            if (printMsgs) {
                printSuccessMsg(createFileMsg);
            }

            // Append to the file
            log.info("Testing file append: %s", testFile);
            try {
                // Fails with an IOException when the filesystem refuses the append, which marks
                // append and the later steps FAILED.
                final OutputStream out = fs.append(testFile);
                try {
                    IOUtils.write(appendContents, out);
                } finally {
                    out.close();
                }
            } catch (final IOException e) {
                if (printMsgs) {
                    printFailureMsg(appendFileMsg, replicationMsg, readFileMsg);
                }
                throw new BradatoException(HadoopCheckerError.IO_ERROR, e, "Failed to append to file: %s", testFile);
            }
            log.info("Successfully appended to file");
            if (printMsgs) {
                printSuccessMsg(appendFileMsg);
            }
            // Check the replication settings
            log.info("Testing replication factor: %s", testFile);
            // An BradatoException from a replication mismatch is not an IOException, so it passes
            // through without printing FAILED lines.
            try {
                final short actualReplication = fs.getFileStatus(testFile).getReplication();
                // Example: requested 3 but the status reports 1, so an ASSERTION_ERROR names both
                // values.
                if (actualReplication != replication) {
                    throw new BradatoException(HadoopCheckerError.ASSERTION_ERROR, "Replication on %s was not set to %s. Actual replication was %s",
                            testFile, replication, actualReplication);
                }
            } catch (final IOException e) {
                if (printMsgs) {
                    printFailureMsg(replicationMsg, readFileMsg);
                }
                throw new BradatoException(HadoopCheckerError.IO_ERROR, e, "Failed to get status for file: %s", testFile);
            }
            log.info("Successfully tested replication factor of %d", replication);
            if (printMsgs) {
                printSuccessMsg(replicationMsg);
            }

            // Read the file contents
            log.info("Testing file read: %s", testFile);
            try {
                final InputStream in = fs.open(testFile);
                try {
                    final String contents = IOUtils.readAsText(in);
                    // The expected text is first contents plus appended contents, so a lost or
                    // reordered append fails here. A mismatch is not an IOException and prints no
                    // FAILED lines.
                    if (!contents.equals(finalContents)) {
                        throw new BradatoException(HadoopCheckerError.ASSERTION_ERROR, "File contents [%s] did not match expected contents [%s]",
                                contents, finalContents);
                    }

                } finally {
                    in.close();
                }
            } catch (final IOException e) {
                if (printMsgs) {
                    printFailureMsg(readFileMsg);
                }
                throw new BradatoException(HadoopCheckerError.IO_ERROR, e, "Failed to read file from %s", testFile);
            }
            log.info("Successfully read file");
            if (printMsgs) {
                printSuccessMsg(readFileMsg);
            }

            // Delete the file
            log.info("Testing file delete: %s", testFile);
            try {
                // Non-recursive delete of a single file; a false result counts as failure.
                if (!fs.delete(testFile, false)) {
                    throw new BradatoException(HadoopCheckerError.ASSERTION_ERROR, "File %s was reported as not deleted", testFile);
                }

                // Check to ensure it's gone
                try {
                    // Hadoop throws FileNotFoundException for a missing path, which is the
                    // expected outcome; the inner catch must precede the outer IOException catch
                    // because FileNotFoundException is an IOException.
                    fs.getFileStatus(testFile);
                    throw new BradatoException(HadoopCheckerError.ASSERTION_ERROR, "File exists after being reported deleted: %s", testFile);
                } catch (final FileNotFoundException e) {
                    // Success!
                    log.info("Successfully deleted %s", testFile);
                }
            } catch (final IOException e) {
                throw new BradatoException(HadoopCheckerError.IO_ERROR, e, "Failed to delete file: %s", testFile);
            }
        } finally {
            // Runs after success or any failure; problems here are only logged, so they never
            // replace the exception that ended the steps.
            try {
                log.info("Deleting test directory: %s", root);
                // Recursive delete removes the directory along with anything a failed step left in
                // it.
                if (fs.delete(root, true)) {
                    log.info("Successfully deleted test directory: %s", root);
                } else {
                    log.error(HadoopCheckerError.IO_ERROR, "Failed to delete test directory: %s", root);
                }
            } catch (final FileNotFoundException e) {
                // Nothing to do. The directory no longer exists.
            } catch (final IOException e) {
                log.error(HadoopCheckerError.IO_ERROR, e, "Failed to delete test directory: %s", root);
            }
        }
    }

    protected void printHeader(final String msg) {
        // Prints a blank line, then the label with terminal attributes reset.
        System.out.println("");
        System.out.println(Ansi.ansi().a(msg).reset());
    }

    protected void printSuccessMsg(final String... msgs) {
        for (final String msg : msgs) {
            // Prints the label, then OK in green, then resets the colour so the closing bracket
            // uses the default colour, giving "label [OK]".
            System.out.println(Ansi.ansi().a(msg).fg(Ansi.Color.GREEN).a(successMsg).reset().a(endMsg));
        }
    }

    protected void printFailureMsg(final String... msgs) {
        for (final String msg : msgs) {
            // Same layout as printSuccessMsg, with FAILED in red.
            System.out.println(Ansi.ansi().a(msg).fg(Ansi.Color.RED).a(failedMsg).reset().a(endMsg));
        }
    }
}
