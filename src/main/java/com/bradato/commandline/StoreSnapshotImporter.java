/*
 * Restores a store from a directory laid out the way the exporter writes it: a .hbase-snapshot
 * directory and a directory named after the content store. The options and both required paths are
 * checked first. The snapshot names are listed before anything is copied, and the snapshot
 * directory is then copied with distcp into the HBase root dir. Each listed name with exactly
 * three "_sep_" parts then restores one table, which is disabled before the restore and re-enabled
 * afterwards. Last, the content store is copied over with distcp using -delete and -overwrite.
 */
package com.bradato.commandline;

import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.StoreError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.Platform;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * A command line tool to restore a store from a snapshot
 */
public class StoreSnapshotImporter extends AbstractHadoopCommand {
    /**
     * Source directory, set through the "s" option.
     */
    private String source;

    @Override
    public int runTest() throws BradatoException {
        UserGroupInformation ugi;
        FileSystem fs;

        if (getProjectName() == null || getProjectName().length() == 0) {
            throw new BradatoException(ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "No project name specified");
        }

        Platform.instance.setProjectName(getProjectName());

        String sourcePathString = getSource();
        Path sourcePath = new Path(sourcePathString);
        // Destination of the HBase snapshot copy, which is the configured hbase.rootdir.
        Path targetPath = new Path(HadoopUtils.instance.getConfiguration().get(HadoopUtils.PName.HBASE_DIR.pname()));
        // Both required paths mirror the exporter's layout: the HBase export writes
        // .hbase-snapshot, and the content store copy goes into a directory named after the
        // content store.
        Path requiredHbaseSnapshotPath = new Path(sourcePath, ".hbase-snapshot");
        Path requiredBigDataPath = new Path(sourcePath, HadoopUtils.instance.getContentStorePath().getName());

        try {
            ugi = UserGroupInformation.getCurrentUser();
            // ugi and fs are definitely assigned past this block because every catch rethrows.
            fs = HadoopUtils.instance.getFileSystem(ugi);

            if (getProjectName() == null || getProjectName().length() == 0) {
                throw new BradatoException(ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "No project name specified");
            }

            if (StringUtils.isBlank(HadoopUtils.instance.getConfiguration().get(HadoopUtils.PName.HBASE_DIR.pname()))) {
                throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, "invalid hbase.rootdir property");
            }

            if(!HadoopUtils.instance.getFileSystem().exists(requiredHbaseSnapshotPath)) {
                throw new BradatoException(StoreError.IMPORT_SNAPSHOT_ERROR, "Required path %s does not exist",
                        requiredHbaseSnapshotPath.toString());
            }
            if(!HadoopUtils.instance.getFileSystem().exists(requiredBigDataPath)) {
                throw new BradatoException(StoreError.IMPORT_SNAPSHOT_ERROR, "Required path %s does not exist",
                        requiredBigDataPath.toString());
            }
        } catch (IOException e) {
            throw new BradatoException(StoreError.IMPORT_SNAPSHOT_ERROR, e, "Error importing snapshot");
        }

        FileStatus[] snapStatus;
        try{
            // get the list of snapshot names to be restored
            snapStatus = fs.listStatus(requiredHbaseSnapshotPath);
        } catch (IOException e) {
            throw new BradatoException(StoreError.IMPORT_SNAPSHOT_ERROR, e, "Error importing snapshot");
        }
        // begin copying the snapshot data
        log.info("Copying snapshot data from %s to %s",  sourcePathString,
                HadoopUtils.instance.getConfiguration().get(HadoopUtils.PName.HBASE_DIR.pname()));
        // The copy must finish before the restores, because restoreSnapshot looks the snapshots up
        // in the HBase root dir.
        HadoopUtils.instance.runDistCp(requiredHbaseSnapshotPath, targetPath, ugi, sourcePath.toString(), targetPath.toString());

        // after the data is copied restore each individual hbase snapshot
        // each snapshot name has three parts separated by "_sep_", the first two being namespace and table qualifier
        log.info("Invoking restoreSnapshot for each table");
        for(FileStatus status : snapStatus) {
            String fullSnapName = status.getPath().getName();
            // For example, "ns_sep_orders_sep_nightly" splits into ["ns", "orders", "nightly"] and
            // restores table ns:orders. Names with any other part count are skipped without a log
            // entry.
            String[] parts = fullSnapName.split("_sep_");
            // only restore if each name has 3 parts
            if (parts.length == 3){
                String namespace = parts[0];
                String qualifier = parts[1];

                log.info("Invoking restoreSnapshot for table %s:%s", namespace, qualifier);
                Connection conn = HadoopUtils.instance.getConnection(ugi);

                // disable tables prior to restore
                try(Admin admin = conn.getAdmin()) {
                    try {
                        admin.disableTable(TableName.valueOf(namespace, qualifier));
                        admin.restoreSnapshot(fullSnapName);
                    } catch (IOException e) {
                        // A failed disable or restore is only logged, so the loop goes on with the
                        // next table.
                        log.error(StoreError.IMPORT_SNAPSHOT_ERROR, e, "Error importing snapshot");
                    } finally {
                        // Runs whether or not the restore succeeded, so the table is brought back
                        // online either way.
                        admin.enableTable(TableName.valueOf(namespace, qualifier));
                    }

                } catch (IOException e) {
                    // An error from getAdmin, enableTable or closing the Admin aborts the whole
                    // import, and later tables are not restored.
                    throw new BradatoException(StoreError.IMPORT_SNAPSHOT_ERROR, e, "Error importing snapshot");
                }

            }
        }
        // begin restoring the bradato store data
        // target is now the content store file system
        targetPath = HadoopUtils.instance.getContentStorePath();
        log.info("Copying big file data from %s to %s",  requiredBigDataPath.toString(), targetPath);
        try {
            // With distcp, -overwrite replaces existing files and -delete removes target files
            // absent from the source, so the content store ends up matching the snapshot copy.
            HadoopUtils.instance.runDistCp(sourcePath, targetPath, ugi, "-delete", "-overwrite", requiredBigDataPath.toString(),  targetPath.toString());
        } catch (Exception e) {
            throw new BradatoException(StoreError.IMPORT_SNAPSHOT_ERROR, e, "Error importing snapshot");
        }

        log.info("Successfully restored store from snapshot %s", sourcePathString);

        return 0;
    }

    /**
     * @return the source path
     */
    @ConfigurationOption(shortOpt = "s", description = "The source path to import the snapshot from")
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
