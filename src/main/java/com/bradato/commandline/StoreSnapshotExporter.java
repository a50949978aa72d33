/*
 * Validates the options, then exports a store snapshot to a destination directory in two steps:
 * first the HBase snapshots, then the HDFS snapshot of the content store. Every HBase snapshot
 * found for the given name is copied into destination/snapshot by the export job. After that, the
 * content store's .snapshot entry of the same name is copied with distcp into a subdirectory of
 * that path named after the content store directory. The setters fill the fields before runTest
 * reads them, and the map memory setter also records its value as a property.
 */
package com.bradato.commandline;

import com.bradato.bus.PsbProperties;
import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.StoreError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.Platform;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * A command line tool to export a store to another location
 */
public class StoreSnapshotExporter extends AbstractHadoopCommand {
    /**
     * Snapshot name. It is used both to look up the HBase snapshots and as the HDFS snapshot
     * directory name under the content store's .snapshot.
     */
    private String snapshot;
    private String destination;
    /**
     * Zero unless set, since setMapMemory is the only writer.
     */
    private int mapMemory;

    @Override
    public int runTest() throws BradatoException {
        if (getProjectName() == null || getProjectName().length() == 0) {
            throw new BradatoException(ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "No project name specified");
        }
        if (StringUtils.isBlank(getSnapshot())) {
            throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, "invalid snapshot name");
        }
        if(StringUtils.isBlank(getDestination())) {
            throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, "invalid target path");
        }

        // An empty hbase.rootdir fails here, before the project is set or any job runs.
        if (StringUtils.isBlank(HadoopUtils.instance.getConfiguration().get(HadoopUtils.PName.HBASE_DIR.pname()))) {
            throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, "invalid hbase.rootdir property");
        }

        Platform.instance.setProjectName(getProjectName());

        String snapshot = getSnapshot();
        // For example, destination "/backups" and snapshot "nightly" give "/backups/nightly",
        // which receives every HBase snapshot export.
        Path targetPath = new Path(getDestination(), snapshot);
        // Initialized to null only so it is definitely assigned after the try. If getCurrentUser
        // throws, the catch rethrows, so later uses see the assigned user.
        UserGroupInformation ugi = null;
        try {
            ugi = UserGroupInformation.getCurrentUser();
            Connection conn = HadoopUtils.instance.getConnection(ugi);
            // get full names of hbase snapshots to export
            List<String> fullSnapNames = HadoopUtils.instance.getFullHBaseSnapshotNames(snapshot, conn.getAdmin());
            // for each hbase snapshot, copy to destination path
            for (String fullSnapName : fullSnapNames) {
                HadoopUtils.instance.runExportSnapshot(fullSnapName, targetPath, ugi);
            }
        } catch (IOException e) {
            throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, e, "Error exporting snapshot");
        }

        // With snapshot "nightly" this is <contentStore>/.snapshot/nightly. If the content store
        // directory is named "store", the target is "/backups/nightly/store".
        Path sourcePath = new Path(new Path(HadoopUtils.instance.getContentStorePath(), ".snapshot"), snapshot);
        Path contentStoreTargetPath = new Path(targetPath, HadoopUtils.instance.getContentStorePath().getName());

        try {
            // check for the hdfs store snapshot before attempting distcp
            if(StringUtils.isBlank(getHdfsSnapshotPath(snapshot))) {
                // A missing HDFS snapshot is only logged. The HBase exports already written stay
                // in place and the method still returns 0.
                log.warn(new BradatoException(StoreError.RESTORE_SNAPSHOT_ERROR, "HDFS snapshot does not exist and cannot be exported"));
            }
            else {
                HadoopUtils.instance.runDistCp(sourcePath, contentStoreTargetPath, ugi, sourcePath.toString(), contentStoreTargetPath.toString());
            }
        } catch (Exception e) {
            try {
                // Removes the partial content store copy so no half-written export is left. A
                // failure here is only logged, so the original distcp error is still the one
                // thrown.
                HadoopUtils.instance.deletePathAs(contentStoreTargetPath, ugi);
            } catch (BradatoException e1) {
                log.error(StoreError.EXPORT_SNAPSHOT_ERROR, e1, "Failed to delete corrupt snapshot export after distcp error.");
            }

            throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, e, "Error exporting snapshot");
        }

        log.info("Successfully exported snapshot %s to destination %s", snapshot, getDestination());

        return 0;
    }

    /**
     * Builds the same path as sourcePath in runTest and returns it as a string if it exists on the
     * default file system. Otherwise it returns an empty string, which the caller treats as
     * absent.
     */
    private String getHdfsSnapshotPath(String snapshotName) throws IOException, BradatoException {
        Path hdfsSnapshotPath = new Path(new Path(HadoopUtils.instance.getContentStorePath(), ".snapshot"), snapshotName);
        if(HadoopUtils.instance.getFileSystem().exists(hdfsSnapshotPath)){
            return hdfsSnapshotPath.toString();
        }
        else {
            return "";
        }
    }

    /**
     *
     * @return snapshot name
     */
    @ConfigurationOption(shortOpt = "s", description = "The name of the store snapshot to export")
    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * @return destination path
     */
    @ConfigurationOption(shortOpt = "d", description = "The destination path to export the snapshot to")
    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * @return map memory
     */
    @ConfigurationOption(shortOpt = "m", description = "The amount of memory to allocate to the mapping process of the mapreduce job to export the hbase snapshots")
    public int getMapMemory() {
        return mapMemory;
    }

    public void setMapMemory(int mapMemory) {
        this.mapMemory = mapMemory;
        // Stores the value under the map memory property name as a decimal string, so 4096 becomes
        // "4096".
        PsbProperties.setProperty(HadoopUtils.PName.MAPREDUCE_MEMORY_MAP_MB.pname(), String.valueOf(this.mapMemory));
    }
}
