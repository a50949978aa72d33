package com.bradato.commandline;

import com.bradato.app.config.zookeeper.AbstractConfigServerTool;
import com.bradato.app.config.zookeeper.ZooProperties;
import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.HadoopCheckerError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationUtils;

/**
 * Abstract base class for HDFS checking tools
 *
 */
public abstract class AbstractHadoopCommand extends AbstractConfigServerTool {

  /**
   * Null or blank means no extra file is read and only the properties loaded from ZooKeeper apply.
   */
  public String propertyFile = null;
  
  /**
   * Gets the property file from the command line to load Hadoop properies from
   */
  @ConfigurationOption(
      shortOpt="p", 
      longOpt="propertyFile", 
      optionLevel=ConfigurationOption.OptionLevel.Basic, 
      description="The property file for Hadoop configuration options needed for Kerberos or other advanced Hadoop settings")
  public String getPropertyFile() {
    return this.propertyFile;
  }
  
  /**
   * Sets the property file from the command line to load Hadoop properies from
   * @param value The property file for Hadoop configuration options needed for Kerberos or other advanced Hadoop settings
   */
  public void setPropertyFile(String value) {
    this.propertyFile = value;
  }
  
  /* (non-Javadoc)
   * @see com.bradato.app.config.zookeeper.AbstractConfigServerTool#run()
   */
  @SuppressWarnings("resource")
  @Override
  public int run() throws BradatoException 
  {
    // Set up the platform project name
    Platform.instance.setProjectName("HadoopChecker"); 
    
    // Check the command line parameters
    String zoo = this.getZooKeeper();
    // A null or empty ZooKeeper string stops the run before the global state client is set up.
    if (zoo == null || zoo.length() == 0)
    {
      throw new BradatoException(ConfigurationError.MISSING_COMMAND_LINE_PARAMETER, "No zookeeper specified");
    }

    // Load the global state client configuration and the properties stored in zookeeper,
    // then any additional properties from the given property file.
    super.initGlobalStateClient();
    // The property file is read after the ZooKeeper properties, so its values are applied last.
    try {
      ZooProperties.loadBradatoProperties();
      if (propertyFile != null && propertyFile.trim().length() > 0) {
        // locate returns null when the name cannot be resolved; that is reported as a
        // configuration error, not as an IOException.
        URL propUrl = ConfigurationUtils.locate(propertyFile);
        if (propUrl == null) {
            throw new BradatoException(HadoopCheckerError.CONFIGURATION_ERROR, "Could not find propertyFile %s", propertyFile);
        }
        InputStream i = propUrl.openStream();
        try {
            PsbProperties.readProperties(i);
        } finally {
            // The stream is closed even when readProperties throws.
            i.close();
        }
      }
    } catch (IOException E) {
      // Read failures become exit code 1, and runTest is then never called.
      log.error(HadoopCheckerError.CONFIGURATION_ERROR, E, "Failed to load properties from [%s]", propertyFile);
      return 1;
    }

    // Reached only once all properties are loaded; the subclass result becomes the exit code.
    return this.runTest();
  }
  
  /**
   * This abstract method must be implemented for the command line class to return the run result
   * @return the run result
   * @throws BradatoException on failure
   */
  public abstract int runTest() throws BradatoException;
}
