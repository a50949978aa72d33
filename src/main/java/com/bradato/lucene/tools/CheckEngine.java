/*
 * Command-line tool that runs Lucene's CheckIndex over a primary index and, if present, an "rtf"
 * real-time field index under a data directory, and can repair them. Options are filled in through
 * annotated getter and setter pairs before run is called. run checks each index unless it is
 * skipped and returns 0 only when every check passes. check opens the directory, logs overall and
 * per-segment status, adds sub-part details under verbose, and when fixing is on, drops corrupt
 * segments with exorciseIndex.
 */
package com.bradato.lucene.tools;

import com.bradato.commandline.BradatoRunnable;
import com.bradato.commandline.ExtendedHelp;
import com.bradato.platform.util.StringBuilderWriter;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.util.BradatoLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.store.SimpleFSDirectory;

@ConfigurationOption(description="Check and recover indexes")
public class CheckEngine implements BradatoRunnable, ExtendedHelp {

    private final BradatoLogger log = BradatoLogger.getLogger(getClass());
    private String dataDirectory = null;
    /**
     * When null, the primary index is looked for in "index" under the data directory.
     */
    private String indexPath = null;
    private boolean skipPrimary = false;
    private boolean skipRealTime = false;
    /**
     * Set by --fix, --fix-index or --fix-realtime.
     */
    private boolean fixPrimary = false;
    private boolean fixRealTime = false;
    private boolean verbose = false;

    public CheckEngine() {
        super();
    }

    @ConfigurationOption(shortOpt="v", longOpt="verbose", description="Display verbose information about engine",
            switchValue="true")
    public boolean isVerbose() {
        return verbose;
    }
    public void setVerbose(boolean value) {
        this.verbose = value;
    }

    @ConfigurationOption(longOpt="data-directory", description="Data directory for BradatoEngine",
            required=true)
    public String getDataDirectory() {
        return dataDirectory;
    }
    public void setDataDirectory(String value) {
        this.dataDirectory = value;
    }

    @ConfigurationOption(longOpt="index-directory", description="Data directory for primary index")
    public String getIndexDirectory() {
        return indexPath;
    }
    public void setIndexDirectory(String value) {
        this.indexPath = value;
    }

    @ConfigurationOption(longOpt="skip-index", description="Skip the primary index when checking",
            switchValue="true")
    public boolean isSkipIndex() {
        return skipPrimary;
    }
    public void setSkipIndex(boolean value) {
        this.skipPrimary = value;
    }

    @ConfigurationOption(longOpt="skip-realtime", description="Skip real time fields when checking",
            switchValue="true")
    public boolean isSkipRealTime() {
        return skipRealTime;
    }
    public void setSkipRealTime(boolean value) {
        this.skipRealTime = value;
    }

    @ConfigurationOption(longOpt="fix", description="Fix all broken indexes",
            switchValue="true")
    public boolean isFix() {
        // True only when both fix flags are set, so it reports false when only one of the specific
        // fix options was given.
        return this.fixPrimary && this.fixRealTime;
    }
    public void setFix(boolean value) {
        // Passing false leaves both flags unchanged, so it cannot clear a fix flag set by the
        // other options.
        if(value) {
            this.fixPrimary = true;
            this.fixRealTime = true;
        }
    }

    @ConfigurationOption(longOpt="fix-index", description="Fix the primary index (if broken)",
            switchValue="true")
    public boolean isFixIndex() {
        return this.fixPrimary;
    }
    public void setFixIndex(boolean value) {
        this.fixPrimary = value;
    }

    @ConfigurationOption(longOpt="fix-realtime", description="Fix the real time field index (if broken)",
            switchValue="true")
    public boolean isFixRealTime() {
        return this.fixRealTime;
    }
    public void setFixRealTime(boolean value) {
        this.fixRealTime = value;
    }

    @Override
    public String createExtendedHelp(String alias) {
        StringBuilderWriter buffer = new StringBuilderWriter();
        PrintWriter out = new PrintWriter(buffer);
        try {
            out.println("This tool provides the ability to check that the indexes for an BradatoEngine");
            out.println("have not been corrupted. An exit code of 0 will be returned if all indexes are valid.");
            out.println("Log messages will indicate which indexes are corrupted. To get a full dump of all");
            out.println("index status, use --verbose.");
            out.println("");
            out.println("WARNING: This tool can be destructive if using one of the --fix options.");
            out.println("If using one of these options, it is suggested that you back up your data");
            out.println("directory prior to running this tool.");
            out.println("");
            out.println("Example: aie-exec "+alias+" --data-directory data/index/index-engine");
            out.println("");
        }
        finally {
            // Closing the PrintWriter flushes the text into the buffer before toString reads it.
            out.close();
        }
        return buffer.toString();
    }


    @Override
    public int run() {
        File root = new File(this.dataDirectory);
        boolean success = true;
        if(!skipPrimary) {
            // The check call comes before && success, so it always runs and a failure earlier does
            // not skip a later check.
            success = checkPrimaryIndex(root, fixPrimary) && success;
        }
        else {
            log.info("Not checking primary index");
        }
        if(!skipRealTime) {
            success = checkRealTimeFields(root, fixRealTime) && success;
        }
        else {
            log.info("Not checking real time fields");
        }
        // For example, a clean primary index and an absent rtf directory give 0; a corrupt index
        // that is not repaired gives 1.
        return success ? 0 : 1;
    }

    public boolean checkPrimaryIndex(File root, boolean fix) {
        // An explicit index directory is resolved on its own, not against the data directory.
        File indexRoot = indexPath == null ? new File(root, "index") : new File(indexPath);
        log.info("Checking Primary Index at: %s", indexRoot);
        if(indexRoot.isDirectory()) {
            return check("Primary Index", indexRoot, fix);
        }
        // A missing primary index counts as a failure, unlike a missing rtf directory.
        log.warn(IndexEngineError.CHECK_FAILED, "Index directory does not exist: %s", indexRoot);
        return false;
    }

    public boolean checkRealTimeFields(File root, boolean fix) {
        File realTimeRoot = new File(root, "rtf");
        if(realTimeRoot.isDirectory()) {
            log.info("Checking Real Time Field Index at: %s", realTimeRoot);
            return check("Real Time Field Index", realTimeRoot, fix);
        }
        // Real-time fields are optional, so their absence counts as success.
        log.info("No real time fields found");
        return true;
    }
    
    private Directory open(File root) throws IOException {
        // Locks requested through this directory use NoLockFactory, so they neither create nor
        // check lock files.
        return new SimpleFSDirectory(root.toPath(), NoLockFactory.INSTANCE);
    }

    public boolean check(String name, File root, boolean fix) {
        try {
            Directory dir = open(root);
            CheckIndex check = new CheckIndex(dir);
            CheckIndex.Status status = check.checkIndex();
            // For example, "Primary Index (commit=segments_5, segments=3)".
            String info = String.format("%s (commit=%s, segments=%d)", name, status.segmentsFileName, status.numSegments);
            if(status.clean) {
                log.info("%s is OK", info);
            }
            else {
                // The counts come from CheckIndex: segments it could not read and the documents
                // they hold.
                log.warn(IndexEngineError.CORRUPT_INDEX, "%s is CORRUPT: %d broken segments (containing %d documents)", info, status.numBadSegments, status.totLoseDocCount);
            }

            // Each segment's summary line is logged every time; the per-part lines below appear
            // only with verbose and only for parts CheckIndex reported.
            for(CheckIndex.Status.SegmentInfoStatus segment : status.segmentInfos) {
                log.info("  Segment Info: %s, compound=%s, files=%d, documents=%d, size=%.3fMB", segment.name, segment.compound, segment.numFiles, segment.maxDoc, segment.sizeMB);
                if(verbose) {
                    if(segment.fieldNormStatus != null) {
                        if(segment.fieldNormStatus.error == null) {
                            log.info("      Field Norms: OK, fields=%d", segment.fieldNormStatus.totFields);
                        }
                        else {
                            // The part's error is passed to the logger together with the message.
                            log.warn(IndexEngineError.CORRUPT_INDEX, segment.fieldNormStatus.error, "      Field Norms: ERROR");
                        }
                    }
                    if(segment.termIndexStatus != null) {
                        if(segment.termIndexStatus.error == null) {
                            log.info("      Term Index: OK, terms=%d, frequency=%d, positions=%d", segment.termIndexStatus.termCount, segment.termIndexStatus.totFreq, segment.termIndexStatus.totPos);
                        }
                        else {
                            log.warn(IndexEngineError.CORRUPT_INDEX, segment.termIndexStatus.error, "      Term Index: ERROR");
                        }
                    }
                    if(segment.storedFieldStatus != null) {
                        if(segment.storedFieldStatus.error == null) {
                            log.info("      Stored Fields: OK, docs=%d, fields=%d", segment.storedFieldStatus.docCount, segment.storedFieldStatus.totFields);
                        }
                        else {
                            log.warn(IndexEngineError.CORRUPT_INDEX, segment.storedFieldStatus.error, "      Stored Fields: ERROR");
                        }
                    }
                    if(segment.termVectorStatus != null) {
                        if(segment.termVectorStatus.error == null) {
                            log.info("      Term Vectors: OK, docs=%d, vectors=%d", segment.termVectorStatus.docCount, segment.termVectorStatus.totVectors);
                        }
                        else {
                            log.warn(IndexEngineError.CORRUPT_INDEX, segment.termVectorStatus.error, "      Term Vectors: ERROR");
                        }
                    }
                }
            }

            // The cases are tried in order: clean passes; a result with no segments and no bad
            // segments fails even with fix on, since there is nothing to repair; otherwise fix
            // decides.
            if(status.clean) {
                return true;
            }
            else if(status.numSegments == 0 && status.numBadSegments == 0) {
                log.warn(IndexEngineError.CHECK_FAILED, "No recoverable index found at: %s", root);
                return false;
            }
            else if(!fix) {
                return false;
            }
            
            // Fix the index!
            log.warn(IndexEngineError.REPAIR_INDEX, "Repairing %s: %d corrupted segments will be removed, losing %d documents", name, status.numBadSegments, status.totLoseDocCount);
            // exorciseIndex writes a new commit without the bad segments, so their documents are
            // lost.
            check.exorciseIndex(status);
            // Rolling back a fresh writer clears the write.lock
            IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(null));
            writer.rollback();
            // A repaired index counts as success without being checked again.
            return true;
        }
        catch(IOException e) {
            // An IOException from opening, checking or repairing is logged and counts as failure;
            // other exceptions propagate to the caller.
            log.warn(IndexEngineError.CHECK_FAILED, e, "Failed to check index: %s", root);
            return false;
        }
    }
}
