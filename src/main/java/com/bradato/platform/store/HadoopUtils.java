package com.bradato.platform.store;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.StoreError;
import com.bradato.service.Platform;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos.SnapshotDescription;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.tools.DistCp;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Access to the Hadoop cluster the project keeps its indexes and stores on: the configuration
 * (from {@code hadoop-config.xml} on the class path and the platform properties), the file system,
 * the project's directories, HDFS snapshots, HBase connections and the copy tools.
 * <p>
 * Directories: the Bradato home ({@link #HOME_PROPERTY}, by default {@code /bradato}) holds a
 * directory per project, which holds the {@code index} and {@code store} directories.
 */
public final class HadoopUtils {

  /** The one instance. */
  public static final HadoopUtils instance = new HadoopUtils();

  /** Property: the Bradato home directory on the file system. */
  public static final String HOME_PROPERTY = "bradato.hdfs.home";
  /** Property: the principal index processes run as on a secure cluster. */
  public static final String SLIDER_PRINCIPAL_PROPERTY = "bradato.slider.principal";
  /** Property: the keytab of that principal. */
  public static final String SLIDER_KEYTAB_PROPERTY = "bradato.slider.keytab";
  /** The class of HBase's snapshot export tool. */
  static final String EXPORT_SNAPSHOT_TOOL = "org.apache.hadoop.hbase.snapshot.ExportSnapshot";

  /** Hadoop and HBase properties the platform reads. */
  public enum PName {
    /**
     * A null default means value() returns null when neither the platform nor Hadoop sets the
     * property.
     */
    HBASE_DIR("hbase.rootdir", null),
    HBASE_NAMESPACE("bradato.hbase.namespace", "bradato"),
    MAPREDUCE_MEMORY_MAP_MB("mapreduce.map.memory.mb", null);

    private final String pname;
    private final String defaultValue;

    PName(String pname, String defaultValue) {
      this.pname = pname;
      this.defaultValue = defaultValue;
    }

    /** @return the name of the property */
    public String pname() {
      return pname;
    }

    /** @return the value of the property: the platform property, else the Hadoop setting, else the default */
    public String value() {
      // Platform properties win over the Hadoop configuration, which wins over the default.
      String v = PsbProperties.getProperty(pname);
      if (v == null) {
        // Builds the shared configuration on first use.
        v = instance.getConfiguration().get(pname);
      }
      return v == null ? defaultValue : v;
    }
  }

  private Configuration configuration = null;

  private HadoopUtils() {
  }

  /**
   * @return the Hadoop configuration: {@code hadoop-config.xml} from the class path, when there,
   *         with the platform properties put over it (those of the installation and the project,
   *         and those a tool reads from its property file, such as {@code fs.defaultFS},
   *         {@code hbase.zookeeper.quorum} or the Kerberos settings)
   */
  public synchronized Configuration getConfiguration() {
    // Built once and cached; properties changed afterwards are not seen by it.
    if (configuration == null) {
      Configuration conf = HBaseConfiguration.create();
      // Optional: without the file, the Hadoop and HBase defaults stand.
      URL url = HadoopUtils.class.getClassLoader().getResource("hadoop-config.xml");
      if (url != null) {
        conf.addResource(url);
      }
      // Each system property name is copied in with its platform value, overriding what the file
      // set for the same name.
      for (String name : System.getProperties().stringPropertyNames()) {
        conf.set(name, PsbProperties.getProperty(name));
      }
      configuration = conf;
    }
    return configuration;
  }

  /** @return the URI of a path as text */
  public static String getUri(Path path) {
    return path.toUri().toString();
  }

  public FileSystem getFileSystem() throws BradatoException {
    try {
      // FileSystem.get hands out an instance cached across the process; closing it closes it for
      // every other holder.
      return FileSystem.get(getConfiguration());
    } catch (IOException e) {
      throw new BradatoException(StoreError.READ_ERROR, e, "Could not reach the file system");
    }
  }

  /** @return the file system as seen by the given user */
  public FileSystem getFileSystem(UserGroupInformation ugi) throws BradatoException {
    try {
      return ugi.doAs(new PrivilegedExceptionAction<FileSystem>() {
        @Override
        public FileSystem run() throws IOException {
          // Hadoop's file system cache is keyed by user too, so this user gets its own instance.
          return FileSystem.get(getConfiguration());
        }
      });
    } catch (IOException | InterruptedException e) {
      throw new BradatoException(StoreError.READ_ERROR, e, "Could not reach the file system as %s", ugi.getUserName());
    }
  }

  /** @return the Bradato home directory */
  public Path getBradatoHome() {
    // Falls back to /bradato when the property is unset.
    return new Path(PsbProperties.getProperty(HOME_PROPERTY, "/bradato"));
  }

  /** @return the named directory of the current project */
  public Path getPath(String name) {
    // With home /bradato, project p1 and name "index", this gives /bradato/p1/index.
    return new Path(new Path(getBradatoHome(), Platform.instance.getProjectName()), name);
  }

  /** @return the directory of the project's indexes */
  public Path getIndexPath() {
    return getPath("index");
  }

  /** @return the directory of an index under the given index directory */
  public Path getIndexPath(Path indexRoot, String index) {
    return new Path(indexRoot, index);
  }

  /** @return the directory of the project's content store */
  public Path getContentStorePath() {
    return getPath("store");
  }

  /** Creates a directory of the current project, with its parents. */
  public void mkdirs(FileSystem fs, String name) throws BradatoException {
    mkdirs(fs, getPath(name));
  }

  /** Creates a directory, with its parents. */
  public void mkdirs(FileSystem fs, Path path) throws BradatoException {
    try {
      // An existing directory is accepted; mkdirs returning false for a missing one is an error.
      if (!fs.exists(path) && !fs.mkdirs(path)) {
        throw new BradatoException(PlatformError.FAILED_MKDIR, "Could not create %s", path);
      }
    } catch (IOException e) {
      throw new BradatoException(PlatformError.FAILED_MKDIR, e, "Could not create %s", path);
    }
  }

  /** Makes a directory snapshottable. */
  public void allowSnapshot(FileSystem fs, Path path) throws BradatoException {
    // Snapshots exist only on HDFS; any other file system is refused before the call.
    if (!(fs instanceof DistributedFileSystem)) {
      throw new BradatoException(StoreError.ALLOW_SNAPSHOT_ERROR, "File system %s has no snapshots", fs.getUri());
    }
    try {
      ((DistributedFileSystem) fs).allowSnapshot(path);
    } catch (IOException e) {
      throw new BradatoException(StoreError.ALLOW_SNAPSHOT_ERROR, e, "Could not allow snapshots of %s", path);
    }
  }

  public void createSnapshot(FileSystem fs, Path path, String snapshotName) throws BradatoException {
    try {
      // File systems without snapshot support throw UnsupportedOperationException, which is
      // wrapped like an I/O failure.
      fs.createSnapshot(path, snapshotName);
    } catch (IOException | UnsupportedOperationException e) {
      throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, e, "Could not create snapshot %s of %s", snapshotName, path);
    }
  }

  public void deleteSnapshot(FileSystem fs, Path path, String snapshotName) throws BradatoException {
    try {
      fs.deleteSnapshot(path, snapshotName);
    } catch (IOException | UnsupportedOperationException e) {
      throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, e, "Could not delete snapshot %s of %s", snapshotName, path);
    }
  }

  /** Deletes a path, with what it holds, as the given user. */
  public void deletePathAs(final Path path, UserGroupInformation ugi) throws BradatoException {
    try {
      ugi.doAs(new PrivilegedExceptionAction<Boolean>() {
        @Override
        public Boolean run() throws IOException {
          // Recursive: a directory is removed with everything under it.
          return FileSystem.get(getConfiguration()).delete(path, true);
        }
      });
    } catch (IOException | InterruptedException e) {
      throw new BradatoException(PlatformError.DELETE_FILE_FAILED, e, "Could not delete %s", path);
    }
  }

  // -------------------------------------------------------------------------------------------
  // security

  public String getSliderPrincipal() {
    return PsbProperties.getProperty(SLIDER_PRINCIPAL_PROPERTY);
  }

  public String getSliderKeytab() {
    return PsbProperties.getProperty(SLIDER_KEYTAB_PROPERTY);
  }

  /**
   * @return the user logged in from the keytab, or the current user when no principal is given
   */
  public UserGroupInformation login(String principal, String keytab) throws BradatoException {
    try {
      // Set before either branch so the Kerberos settings apply to the current user as well.
      UserGroupInformation.setConfiguration(getConfiguration());
      // A missing principal or keytab falls back to the process's current user, with no keytab
      // login.
      if (principal == null || keytab == null) {
        return UserGroupInformation.getCurrentUser();
      }
      // Returns a separate user; the process-wide login user is left unchanged.
      return UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytab);
    } catch (IOException e) {
      throw new BradatoException(PlatformError.AUTHENTICATION_FAILURE, e, "Could not log in as %s", principal);
    }
  }

  // -------------------------------------------------------------------------------------------
  // HBase

  /** @return the HBase namespace of the project's tables */
  public String getHBaseNamespace() {
    return PName.HBASE_NAMESPACE.value();
  }

  public Connection getConnection() throws BradatoException {
    try {
      // Each call opens a new HBase connection, which the caller owns and must close.
      return ConnectionFactory.createConnection(getConfiguration());
    } catch (IOException e) {
      throw new BradatoException(StoreError.READ_ERROR, e, "Could not connect to HBase");
    }
  }

  /** @return a connection to HBase as the given user */
  public Connection getConnection(UserGroupInformation ugi) throws BradatoException {
    try {
      return ugi.doAs(new PrivilegedExceptionAction<Connection>() {
        @Override
        public Connection run() throws IOException {
          return ConnectionFactory.createConnection(getConfiguration());
        }
      });
    } catch (IOException | InterruptedException e) {
      throw new BradatoException(StoreError.READ_ERROR, e, "Could not connect to HBase as %s", ugi.getUserName());
    }
  }

  /**
   * @return the names of the HBase snapshots taken under a store snapshot name: one per table,
   *         named {@code <table>-<snapshot>} with the table's namespace separator replaced
   */
  public List<String> getFullHBaseSnapshotNames(String snapshot, Admin admin) throws IOException {
    List<String> res = new ArrayList<String>();
    for (SnapshotDescription d : admin.listSnapshots()) {
      // Suffix match: for snapshot "daily", a table snapshot named "t1-daily" matches.
      if (d.getName().endsWith("-" + snapshot)) {
        res.add(d.getName());
      }
    }
    return res;
  }

  /**
   * Copies an HBase snapshot to a directory with HBase's export tool.
   */
  public void runExportSnapshot(String snapshotName, Path target, UserGroupInformation ugi) throws BradatoException {
    Tool tool;
    try {
      // Loaded by name so that a missing tool surfaces as EXPORT_SNAPSHOT_ERROR; LinkageError
      // covers a class that is present but can not be linked.
      tool = (Tool) Class.forName(EXPORT_SNAPSHOT_TOOL).newInstance();
    } catch (ReflectiveOperationException | LinkageError e) {
      throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, e, "HBase's snapshot export tool is not available");
    }
    runTool(tool, ugi, "-snapshot", snapshotName, "-copy-to", target.toString());
  }

  /**
   * Copies files with DistCp as the given user.
   *
   * @param args the DistCp arguments: options, then sources and target
   */
  public void runDistCp(Path source, Path target, UserGroupInformation ugi, String... args) throws BradatoException {
    try {
      // DistCp runs with the given args only; every option, source and target must be in them.
      runTool(new DistCp(getConfiguration(), null), ugi, args);
    } catch (BradatoException e) {
      // Rethrown unchanged to keep runTool's codes and messages; other exceptions, such as from
      // building DistCp, are wrapped below.
      throw e;
    } catch (Exception e) {
      throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, e, "Could not copy %s to %s", source, target);
    }
  }

  private void runTool(final Tool tool, UserGroupInformation ugi, final String... args) throws BradatoException {
    int rc;
    try {
      rc = ugi.doAs(new PrivilegedExceptionAction<Integer>() {
        @Override
        public Integer run() throws Exception {
          // A copy of the configuration, so options the tool parses into it do not leak into the
          // cached shared one.
          return ToolRunner.run(new Configuration(getConfiguration()), tool, args);
        }
      });
    } catch (IOException | InterruptedException e) {
      throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, e, "%s failed", tool.getClass().getSimpleName());
    }
    // A non-zero exit code counts as failure even when no exception was thrown.
    if (rc != 0) {
      throw new BradatoException(StoreError.EXPORT_SNAPSHOT_ERROR, "%s failed with exit code %d", tool.getClass().getSimpleName(), rc);
    }
  }
}
