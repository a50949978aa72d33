/*
 * Base class for perfmon reports. It builds a MonitoringApi and hands it to subclasses through
 * processMetrics. run first applies the ZooKeeper connection, the project name and the
 * environment. It then picks a data source: a zip archive, a local perfmon data directory wrapped
 * in a MetricRegistry, or the live monitoring service found through ServiceFactory. Subclasses
 * implement only processMetrics and get the same API type whichever source was chosen.
 */
package com.bradato.commandline;

import com.bradato.bus.Resources;
import com.bradato.platform.perfmon.LocalDiskMonitoringApi;
import com.bradato.platform.perfmon.MetricRegistry;
import com.bradato.platform.perfmon.ZippedDataMonitoringApi;
import com.bradato.platform.perfmon.api.MonitoringApi;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.io.File;

public abstract class OfflinePerfmonRunnable implements BradatoRunnable
{

  protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

  protected String zookeeper;

  protected String project;

  /**
   * Always applied to the platform, even when reading from a directory. Defaults to "default".
   */
  protected String projectEnvironment = "default";

  /**
   * When this is null, the live service is used, and both zookeeper and project must be set.
   */
  protected String fromDirectory = null;

  /**
   * Directory to print stats from. Instead of contacting the monitoring service, the data will be read from
   * the given directory. The directory is assumed to be a perfmon data directory and must be laid out in the manner
   * expected by {@link MetricRegistry}
   */
  @ConfigurationOption(shortOpt = "f", description =
          "Data directory.  The report is calculated directly from a perfmon data directory.")
  public String getFromDirectory()
  {
    return fromDirectory;
  }

  public void setFromDirectory(String fromDirectory)
  {
    this.fromDirectory = fromDirectory;
  }

  @ConfigurationOption(shortOpt = "e", description = "Project environment name",
          addDefaultValue = true)
  public String getProjectEnvironment()
  {
    return projectEnvironment;
  }

  public void setProjectEnvironment(String projectEnvironment)
  {
    this.projectEnvironment = projectEnvironment;
  }

  @ConfigurationOption(shortOpt = "n", description = "Project name")
  public String getProject()
  {
    return project;
  }

  public void setProject(String project)
  {
    this.project = project;
  }

  @ConfigurationOption(shortOpt = "z", description = "ZooKeeper connection string for system")
  public String getZookeeper()
  {
    return zookeeper;
  }

  public void setZookeeper(String zookeeper)
  {
    this.zookeeper = zookeeper;
  }

  /*
   *
   * @see com.bradato.commandline.BradatoRunnable#run() 
   */
  @Override
  @SuppressWarnings(
          {"DM_EXIT", "unused"})
  public int run() throws BradatoException
  {
    // Without -f, the service lookup needs both ZooKeeper and a project, so a missing value fails
    // before any connection is made.
    if (fromDirectory == null)
    {
      if (zookeeper == null || project == null)
      {
        throw new IllegalStateException("Zookeeper and project name required unless -f option is used");
      }
    }

    // Values that are given are applied even in -f mode, where they are optional.
    if (zookeeper != null)
      CuratorHelper.setConnectionInfo(zookeeper);

    if (project != null)
      Platform.instance.setProjectName(project);

    Platform.instance.setProjectEnvironment(projectEnvironment);

    Resources.getHome();

    MonitoringApi monitoringApi;

    if (fromDirectory != null)
    {
      // The choice is made by suffix alone. "stats.zip" is read as a zipped archive, while any
      // other path, such as "perfdata", is treated as an unpacked data directory.
      if (fromDirectory.endsWith(".zip"))
      {
        monitoringApi = new ZippedDataMonitoringApi(new File(fromDirectory));
      }
      else
      {
        MetricRegistry registry = new MetricRegistry();
        registry.setDataDirectory(fromDirectory);
        try
        {
          // The registry must finish its setup before the local API uses it. Any failure here is
          // wrapped as a BradatoException.
          registry.afterPropertiesSet();
        }
        catch (Exception ex)
        {
          throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, ex,
                  "Could not set up disk-based perfmon api");
        }
        LocalDiskMonitoringApi api = new LocalDiskMonitoringApi();
        api.setMetricRegistry(registry);
        monitoringApi = api;
      }
    }
    else
    {

      monitoringApi = ServiceFactory.getService(MonitoringApi.class, 20000);
    }

    return processMetrics(monitoringApi);
  }

  /**
   * Receives the chosen API. Its return value becomes the result of run.
   */
  protected abstract int processMetrics(MonitoringApi monitoringApi) throws BradatoException;

}
