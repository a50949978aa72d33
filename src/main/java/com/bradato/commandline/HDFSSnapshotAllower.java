package com.bradato.commandline;

import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.configuration.features.core.Index;
import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.StoreError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.Platform;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * This is a utility tool to allow snapshots on Hadoop directories from zookeeper
 *
 */
@ConfigurationOption(description="Allow HDFS direcories used to house the content store to be snapshottable")
public class HDFSSnapshotAllower extends AbstractHadoopCommand {

  /**
   * Runs after AbstractHadoopCommand.run has loaded the ZooKeeper and property-file settings.
   */
  @Override
  public int runTest() throws BradatoException {
    // Set up the platform project name
    Platform.instance.setProjectName(super.getProjectName());
    
    // Check the command line parameters
    if (super.getProjectName() == null || super.getProjectName().length() == 0)
    {
      throw new BradatoException(ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "No project name specified");
    }
    
    // Enable snapshots on the content store directory
    try {
      // The content store directory is handled first, so it is made snapshottable even if no index
      // is found and the run then fails.
      HadoopUtils.instance.allowSnapshot(FileSystem.get(HadoopUtils.instance.getConfiguration()), HadoopUtils.instance.getContentStorePath());
    } catch (IOException e) {
      throw new BradatoException(StoreError.ALLOW_SNAPSHOT_ERROR, e, "Failed to acquire hdfs file system");
    }
    
    // Fetch all of the deployed indexes.
    Map<String, Index> afterIndexes = ZooKeeperRepository.getIndexRepository().getAll();
    Set<Map.Entry<String, Index>> indexEntries = afterIndexes.entrySet();
    
    // There's no point in attempting to do anything, if there're no configured indexes.
    if (indexEntries.isEmpty()) 
    {
      // An empty index list is treated as an error rather than a no-op, so the tool does not
      // report success with nothing done.
      throw new BradatoException(StoreError.ALLOW_SNAPSHOT_ERROR, "No Indexes found in zookeeper - indexes need to be deployed before they can be made snapshottable");
    }
    
    // Allow snapshottable directories for each index directory
    for (Map.Entry<String, Index> indexEntry: indexEntries)
    {
      // Each index directory is derived from the shared index root and that index's name.
      Path indexPath = HadoopUtils.instance.getIndexPath(HadoopUtils.instance.getIndexPath(), indexEntry.getValue().getName());
      
      // The first failure stops the loop; indexes handled earlier in map order keep their snapshot
      // setting.
      try {
        HadoopUtils.instance.allowSnapshot(FileSystem.get(HadoopUtils.instance.getConfiguration()), indexPath);
      } catch (IOException e) {
        throw new BradatoException(StoreError.ALLOW_SNAPSHOT_ERROR, e, "Failed to acquire hdfs file system");
      }
    }
    
    // Reached only when the content store and every index succeeded.
    this.log.info("Successfully allowed snapshots of the both the index and the contentStore");
    return 0;
  }

}
